package com.solrelio.srmanager;

/**
 * A recognizer that listens for the wake-up word that activates speech recognition.
 */
public interface IWakeUpWordRecognizer extends ISpeechRecognizer {
	void setWakeupWord(String wakeupWord);

	void startWakeupWordListening();
}
