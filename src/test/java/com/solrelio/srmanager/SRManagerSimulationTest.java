/*
 * Drives the speech-recognition manager through its simulator: grammars are parsed from SRGS-style
 * XML strings and added under a group name, and the simulator's phrase recognizer lists the
 * phrases expanded from the active grammars. Activating a phrase by its text must deliver exactly
 * one intent to the registered listener, carrying the text, rule name, group and parameters.
 * Manager and simulator are singletons, so setUp and tearDown start, register, deactivate, clear
 * grammars and unregister to keep each test independent of the others.
 */
package com.solrelio.srmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrelio.srmanager.grammar.GrammarParser;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.srmanager.simulation.RecognizerManager_Simulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SRManagerSimulationTest {
	private final SRManager m_srManager = SRManager.getInstance();
	private final RecognizerManager_Simulator m_simulator = RecognizerManager_Simulator.getInstance();
	private final List<SpeechIntent> m_intents = new ArrayList<SpeechIntent>();
	private final ISpeechRecognizedNotification m_listener = new ISpeechRecognizedNotification() {
		@Override
		public void onIntentRecognized(SpeechIntent intent, double confidence) {
			m_intents.add(intent);
		}

		@Override
		public void onWakeupWordRecognized(double confidence) {
		}

		@Override
		public void onFreeSpeechRecognized(String speechData) {
		}
	};

	@Before
	public void setUp() {
		m_srManager.configure(new SRManagerConfig(RuntimeEnvironment.getApplication()));
		// The singleton may still be running from an earlier test, so start is called only when it
		// is stopped.
		if (m_srManager.isStopped()) {
			m_srManager.start();
		}
		m_srManager.registerRecognizedNotifications(m_listener);
		m_simulator.activateSimulation();
	}

	@After
	public void tearDown() {
		// Deactivates only when active, since a test may already have left it inactive.
		if (m_srManager.isActive()) {
			m_srManager.deactivate();
		}
		m_srManager.clearGrammars();
		m_srManager.unregisterRecognizedNotifications(m_listener);
		m_simulator.deactivateSimulation();
	}

	/**
	 * Wraps the body in a grammar whose single public rule "main" is the root, so every intent
	 * reports "main" as its rule name.
	 */
	private static String grammar(String ruleBody) {
		return "<grammar root=\"main\" tag-format=\"semantics/1.0-literals\"><rule id=\"main\" scope=\"public\">"
				+ ruleBody + "</rule></grammar>";
	}

	private int addGrammar(String xml, String appId) throws Exception {
		return m_srManager.addGrammar(GrammarParser.parseGrammar(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), appId));
	}

	/**
	 * Finds the expanded phrase with exactly this text, clears earlier intents and activates it;
	 * the listener must have been called once by the time activatePhrase returns. Throws when no
	 * phrase matches, for instance when a grammar's phrases were not published to the simulator.
	 */
	private SpeechIntent say(String text) {
		for (SpeechPhrase phrase : m_simulator.getPhraseRecognizer().getPhrases()) {
			if (phrase.getPhraseText().equals(text)) {
				m_intents.clear();
				m_simulator.getPhraseRecognizer().activatePhrase(phrase);
				assertEquals(1, m_intents.size());
				return m_intents.get(0);
			}
		}
		throw new AssertionError("no phrase " + text);
	}

	@Test
	public void grammarPhraseActivatedOnSimulatorDeliversIntent() throws Exception {
		// The one-of expands to two phrases, "call mom" and "call dad", with tokens joined by a
		// space; both items carry the tag "contact".
		addGrammar(grammar("call<one-of><item>mom<tag>contact</tag></item><item>dad<tag>contact</tag></item></one-of>"), "app1");
		assertTrue(m_srManager.activate());

		SpeechIntent intent = say("call dad");
		assertEquals("call dad", intent.getRecognizedText());
		assertEquals("main", intent.getRuleName());
		assertEquals("app1", intent.getGroupName());
		// The parameter's name is the item's tag and its value is the matched word.
		assertEquals("contact", intent.getParameters().getName());
		assertEquals("dad", intent.getParameters().getValue());
	}

	@Test
	public void phrasesAddedAfterReactivationKeepTheirOwnGrammar() throws Exception {
		// g1 is added before a deactivate and activate cycle and g2 after it; the phrase "two"
		// must still report g2, not a group from before reactivation.
		addGrammar(grammar("<item>one</item>"), "g1");
		m_srManager.activate();
		m_srManager.deactivate();
		m_srManager.activate();
		addGrammar(grammar("<item>two</item>"), "g2");

		SpeechIntent intent = say("two");
		assertEquals("two", intent.getRecognizedText());
		assertEquals("g2", intent.getGroupName());

		// and after the grammars are cleared
		m_srManager.deactivate();
		// Same check after clearing: a grammar added while inactive must report its own group once
		// activated.
		m_srManager.clearGrammars();
		addGrammar(grammar("<item>three</item>"), "g3");
		m_srManager.activate();
		intent = say("three");
		assertEquals("three", intent.getRecognizedText());
		assertEquals("g3", intent.getGroupName());
	}

	@Test
	public void expandedPhrasesDoNotShareParameters() throws Exception {
		// Three fixed items and a two-way one-of give two phrases, "a b c d" and "a b c e", both
		// ending in the same tag w.
		addGrammar(grammar("<item>a<tag>x</tag></item><item>b<tag>y</tag></item><item>c<tag>z</tag></item>"
				+ "<one-of><item>d<tag>w</tag></item><item>e<tag>w</tag></item></one-of>"), "app");
		m_srManager.activate();

		List<SpeechParameter> params = say("a b c e").getParameters().getSubParameters();
		assertEquals(4, params.size());
		// A fourth sub-parameter with value "e" shows "a b c e" has its own parameter list, not
		// one shared with "a b c d" through their common first three items.
		assertEquals("e", params.get(3).getValue());
	}
}
