package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechGrammarCloud;

/**
 * A recognizer that matches speech against a grammar on a server.
 */
public interface ICloudGrammarRecognizer extends ISpeechRecognizer {
	void clearGrammar();

	boolean isCloudGrammarRecognizerAvailable();

	void startCloudGrammarListening();

	void stopCloudGrammarListening();

	boolean isCloudGrammarListening();

	void setGrammar(SpeechGrammarCloud grammar);

	int getCloudGrammarChangeCount();

	void setCloudGrammarChangeCount(int changeCount);
}
