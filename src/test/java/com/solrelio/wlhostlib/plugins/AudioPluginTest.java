/*
 * Plays a registered clip through the bound audio service from the weather page and checks the
 * order of the events the host injects into that page.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaFormat;

import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioPluginTest {
	private WebApps m_apps;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(0);
		m_apps.bindAudioService();
		// a short clip on the phone
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
		// KEY_DURATION is in microseconds, so 2500000 becomes the 2.5 seconds the page is told.
		format.setLong(MediaFormat.KEY_DURATION, 2500000);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource("/music/clip.wav"), format, new byte[4410 * 4]);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void clipPlaysThroughTheServiceAndThePageHearsItsEvents() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// Clearing drops the scripts from opening the page, so only this clip's events are
		// collected.
		WebApps.scripts(page).clear();
		WebApps.call(page, "WebLinkHostAudio", "audioPlay", "/music/clip.wav");
		// Waiting for the end means every earlier event is already recorded before the list is
		// read.
		WebApps.awaitScript(page, "WebLink.onAudioEvent('ended');");
		List<String> events = new ArrayList<String>();
		for (String script : WebApps.scripts(page)) {
			// the position timer ticks on its own thread, so its updates may come before "play"
			if (script.startsWith("javascript: WebLink.") && !script.contains("_currentTime") && !script.contains("'timeupdate'")) {
				events.add(script.substring("javascript: WebLink.".length()));
			}
		}
		// Once the timer updates are filtered out, the first four events must come in this order.
		assertEquals("[currentAudio.duration=2.5;, onAudioEvent('durationchange');, onAudioEvent('play');, onAudioEvent('playing');]",
				events.subList(0, 4).toString());
	}
}
