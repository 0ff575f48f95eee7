/*
 * Checks that a phrase spoken on the simulator reaches an app's listener as an intent built from
 * that app's grammar. The test configures and starts the SRManager singleton and gets the manager
 * and simulator interfaces from WLSRManager_Private. It registers a listener for the group
 * "weather", activates the simulator, then adds and activates a grammar for that group. Finally it
 * plays the simulator's "weather in Rome" phrase. The finally block undoes the grammar, activation
 * and simulator, so other tests in the process find the shared singletons as before.
 */
package com.solrelio.weblinkmultilaser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrelio.srmanager.SRManager;
import com.solrelio.srmanager.SRManagerConfig;
import com.solrelio.srmanager.SpeechPhrase;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private;
import com.solrelio.wlsrmanager.interfaces.IWLSpeechRecognitionListenerService;
import com.solrelio.wlsrmanager.interfaces.WLSpeechGrammar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WLSRManagerPrivateTest {

	@Test
	public void appGrammarPhraseOnSimulatorReachesTheAppsListener() throws Exception {
		SRManager.getInstance().configure(new SRManagerConfig(RuntimeEnvironment.getApplication()));
		// The manager is a process-wide singleton that an earlier test may already have started,
		// so it is started only when it reports stopped.
		if (SRManager.getInstance().isStopped()) {
			SRManager.getInstance().start();
		}
		IWLSRManager srManager = IWLSRManager.Stub.asInterface(WLSRManager_Private.getInstance());
		IWLSRManager_Private simulator = IWLSRManager_Private.Stub.asInterface(WLSRManager_Private.getSimulator());
		final List<SpeechIntent> intents = new ArrayList<SpeechIntent>();
		// The listener is registered under the same group name that the grammar and activate use
		// below; the intent reaches it through that group.
		srManager.registerRecognizedNotification(new IWLSpeechRecognitionListenerService.Stub() {
			@Override
			public void onIntentRecognized(SpeechIntent intent, double confidence) {
				intents.add(intent);
			}

			@Override
			public void OnFreeSpeechRecognized(String text) {
			}
		}, "weather");
		simulator.activateSimulator();
		try {
			WLSpeechGrammar grammar = new WLSpeechGrammar();
			grammar.setContent("<grammar root=\"main\" tag-format=\"semantics/1.0-literals\"><rule id=\"main\" scope=\"public\">"
					+ "weather in<one-of><item>Paris<tag>city</tag></item><item>Rome<tag>city</tag></item></one-of></rule></grammar>");
			srManager.addGrammar(grammar, "weather");
			assertTrue(srManager.activate("weather"));

			SpeechPhrase rome = null;
			// The match is by exact text, and the last matching phrase is kept. If no phrase
			// matches, rome stays null and is passed on as null.
			for (SpeechPhrase phrase : simulator.getSimulatorPhrases()) {
				if (phrase.getPhraseText().equals("weather in Rome")) {
					rome = phrase;
				}
			}
			simulator.activatePhrase(rome);

			// These checks come straight after activatePhrase with no waiting, so the intent must
			// reach the listener before activatePhrase returns.
			assertEquals(1, intents.size());
			assertEquals("main", intents.get(0).getRuleName());
			assertEquals("weather", intents.get(0).getGroupName());
			assertEquals("Rome", intents.get(0).getParameters().getValue());
		} finally {
			// Clean-up runs in reverse order of set-up, and it also runs when an assertion fails.
			srManager.deactivate("weather");
			srManager.clearGrammar("weather");
			simulator.deactivateSimulator();
		}
	}
}
