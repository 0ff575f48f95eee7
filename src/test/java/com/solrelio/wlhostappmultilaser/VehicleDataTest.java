/*
 * Plays back a CSV drive file through the vehicle data playback screen while web apps run. Each
 * row must reach the current app's page as a JavaScript _setValue call for vehicleSpeed. Switching
 * apps during playback sends the later samples to the new app. The file is chosen by answering the
 * Browse chooser with its URI, and playback begins with the Start button.
 */
package com.solrelio.wlhostappmultilaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLWebviewManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VehicleDataTest extends HostAppTestBase {
	@Rule
	public TemporaryFolder m_files = new TemporaryFolder();

	@Test
	public void aCsvFilePlayedBackReachesTheWebAppsVehicleDataPlugin() throws Exception {
		startBackend(SAMPLE_APPS, ATC_KEY);
		launch();
		acceptEula();
		connectHeadUnit("ATC");
		waitFor(() -> WLHost.getInstance().getAppManager().areAppsAvaialble());
		WLWebviewManager webviews = WLHost.getInstance().getWebviewManager();
		webviews.switchToApp("com.example.weather", null);
		waitFor(() -> "com.example.weather".equals(webviews.getCurrentWebview().getAppID()));
		File drive = m_files.newFile("drive.csv");
		// Two rows follow the header, with speeds 42.5 and 50; they reach the pages as '42.5' and
		// '50.0'.
		Files.write(drive.toPath(), "Speed,Latitude,Longitude\n42.5,47.6,-122.3\n50,47.7,-122.4\n".getBytes(StandardCharsets.UTF_8));

		// the playback screen, which the given settings keep hidden, opened directly
		m_activity.getFragmentManager().beginTransaction().replace(R.id.fragment_container, m_activity.m_vehicleDataPlaybackFragment).commit();
		HostAppStart.run(100);
		click(R.id.tvBrowse);
		// Browse starts a chooser for a result, which is answered with the file's URI as the
		// chosen item.
		Intent chooser = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		shadowOf(m_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(drive)));
		click(R.id.btnStart);

		WebView page = webviews.getCurrentWebview().getWebView();
		// String.valueOf turns a null last URL, before any load, into the text "null" instead of
		// throwing.
		waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("_setValue('vehicleSpeed', 'speed', '42.5')"));
		// another app during playback: the weather app's view is released, and its plugin gets no more samples
		webviews.switchToApp("com.example.notes", null);
		WebView next = webviews.getCurrentWebview().getWebView();
		waitFor(() -> String.valueOf(shadowOf(next).getLastLoadedUrl()).contains("_setValue('vehicleSpeed', 'speed', '50.0')"));
		// Once both rows have been sent, progress reads the currently-playing text followed by 2
		// of 2.
		waitFor(() -> text(R.id.textViewProgress).equals(m_activity.getString(R.string.currently_playing) + "2 of 2"));
	}
}
