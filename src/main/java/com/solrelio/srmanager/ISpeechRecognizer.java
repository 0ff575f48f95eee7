/*
 * Base contract that the phrase, cloud-grammar and wake-up-word recognizers extend: identity and
 * capabilities, speech contexts, result listeners, availability and stopListening.
 */
package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechContext;

import java.util.Set;

/**
 * A speech recognition engine registered with RecognizerManager.
 */
public interface ISpeechRecognizer {
	int getRecognizerID();

	String getRecognizerName();

	Set<ERecognizerCapability> getCapability();

	void addContext(SpeechContext context);

	void removeContext(SpeechContext context);

	void clearContext();

	void registerSpeechRecognizerNotification(ISpeechRecognizerNotification listener);

	void unregisterSpeechRecognizerNotification(ISpeechRecognizerNotification listener);

	boolean isRecognizerAvailable();

	void stopListening();
}
