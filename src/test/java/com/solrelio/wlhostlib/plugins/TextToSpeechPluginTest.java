/*
 * Checks the text-to-speech bridge that a page reaches as WebLinkHostTTS, under Robolectric.
 * WebApps starts the host with no plugins of the test's own, and the weather app is opened. The
 * test then tells the shadow engine that it is ready. After that it calls the bridge as the page's
 * script would, and reads back what the engine spoke and the scripts the host ran in the page.
 */
package com.solrelio.wlhostlib.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextToSpeechPluginTest {
	private WebApps m_apps;

	@Before
	public void start() throws Exception {
		m_apps = new WebApps(0);
	}

	@After
	public void stop() {
		m_apps.stop();
	}

	@Test(timeout = 60000)
	public void speechFiresStartAndEndAndResumeSpeaksAgain() throws Exception {
		WLWebViewWrapper page = m_apps.open(WebApps.WEATHER);
		// the page's engine has started
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Reports success to the init listener the engine was given, as a real engine does once it
		// is ready, before the page asks for any speech.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

		// Drops the scripts run while the page loaded, so the check below sees only the events of
		// this one utterance.
		WebApps.scripts(page).clear();
		WebApps.call(page, "WebLinkHostTTS", "ttsSpeak", " Turn left ");
		// The padded text reaches the engine trimmed, so this checks that ttsSpeak strips the
		// surrounding spaces.
		assertEquals("Turn left", engine.getLastSpokenText());
		// the engine reports the utterance's start and end
		WebApps.idle();
		assertEquals(Arrays.asList("javascript: WebLink.tts.onTTSEvent('onstart');", "javascript: WebLink.tts.onTTSEvent('onend');"),
				WebApps.scripts(page));

		WebApps.call(page, "WebLinkHostTTS", "ttsSpeak", "Then right");
		WebApps.call(page, "WebLinkHostTTS", "ttsPause");
		WebApps.call(page, "WebLinkHostTTS", "ttsResume");
		// "Then right" is expected twice: resuming after a pause speaks the paused utterance again
		// from its start, so the engine's list records it a second time.
		assertEquals(Arrays.asList("Turn left", "Then right", "Then right"), engine.getSpokenTextList());
	}
}
