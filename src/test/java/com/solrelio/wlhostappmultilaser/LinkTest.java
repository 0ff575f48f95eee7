/*
 * Checks that a home-scheme VIEW link with a launchApp parameter makes the web view manager show
 * that app. The link is sent to the running MainActivity as a new intent, after a head unit has
 * connected and the backend's apps have loaded.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.solrelio.wlhostlib.WLHost;

import org.junit.Test;

public class LinkTest extends HostAppTestBase {
	@Test
	public void aHomeSchemeLinkWithLaunchAppSwitchesToThatApp() throws Exception {
		startBackend(SAMPLE_APPS, ATC_KEY);
		launch();
		acceptEula();
		connectHeadUnit("ATC");
		waitFor(() -> WLHost.getInstance().getAppManager().areAppsAvaialble());

		String link = m_activity.getString(R.string.home_scheme) + "://start?launchApp=com.example.weather";
		// The link reaches the existing activity as a new intent rather than as a fresh launch.
		m_controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		waitFor(() -> "com.example.weather".equals(WLHost.getInstance().getWebviewManager().getCurrentWebview().getAppID()));
	}
}
