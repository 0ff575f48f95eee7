/*
 * Checks that a minimum version above the app's own, served as min_version.json, shows the
 * outdated notice. On a later start with the backend gone, the minimum stored earlier keeps the
 * notice shown.
 */
package com.solrelio.wlhostappmultilaser;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MinVersionTest extends HostAppTestBase {
	@Rule
	public TemporaryFolder m_files = new TemporaryFolder();

	@Test
	public void aMinimumVersionAboveOursShowsTheOutdatedNoticeAlsoOffline() throws Exception {
		File server = m_files.newFolder();
		Files.write(new File(server, "min_version.json").toPath(),
				"{\"Android\": {\"multilaser\": {\"minimumAppVersion\": \"1.0.11\"}}}".getBytes(StandardCharsets.UTF_8));
		startBackend(server, "key");
		launch();
		waitFor(() -> view(R.id.tvOutdatedApp).getVisibility() == View.VISIBLE);
		// The received 1.0.11 is stored with a fourth part, as 1.0.11.0.
		assertEquals("1.0.11.0", prefs().getString(MainActivity.KEY_MIN_VERSION_LAST_RECEIVED, null));

		// a new start without the server: the minimum received before still counts
		stopBackend();
		// The static outdated flag is cleared so the second launch has to decide again from the
		// stored minimum alone.
		MainActivity.m_isHostAppOutdated = false;
		launch();
		waitFor(() -> view(R.id.tvOutdatedApp).getVisibility() == View.VISIBLE);
	}
}
