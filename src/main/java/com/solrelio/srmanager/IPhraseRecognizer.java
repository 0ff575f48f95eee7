package com.solrelio.srmanager;

import java.util.List;

/**
 * A recognizer that listens for a fixed set of phrases, each known by its ID.
 */
public interface IPhraseRecognizer extends ISpeechRecognizer {
	boolean isPhraseRecongizerAvailable();

	boolean addPhrase(SpeechPhrase phrase);

	boolean addPhrases(List<SpeechPhrase> phrases);

	boolean removePhrase(int phraseId);

	boolean removePhrases(List<Integer> phraseIds);

	void clearAllPhrases();

	void startPhraseListening();

	void stopPhraseListening();

	boolean isPhraseListening();

	int getPhraseChangeCount();

	void setPhraseChangeCount(int count);
}
