/*
 * One callback for each kind of result: free text, a matched grammar rule, a phrase ID or the
 * wake-up word, the last three with a probability, plus errors with a code and a message.
 */
package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechGrammarRule;

/**
 * What a recognizer reports to RecognizerManager and SRManager.
 */
public interface ISpeechRecognizerNotification {
	void onFreeSpeechRecognized(String speechData);

	void onRuleRecognized(SpeechGrammarRule rule, double probability);

	void onPhraseRecognized(int phraseID, double probability);

	void onWakeupWordRecognized(double probability);

	void onRecognizerError(ERecognizerErrorCode errorCode, String message);
}
