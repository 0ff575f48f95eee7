package com.solrelio.srmanager;

/**
 * List of recognizer's capabilities.
 */
public enum ERecognizerCapability {
	/**
	 * Recognizer supports wake-up word
	 */
	RC_WakeupWord(1),
	
	/**
	 * Recognizer supports local grammar or phrases
	 */	RC_Phrases(2),
	
	/**
	 * Recognizer supports free speech recognition
	 */
	RC_FreeSpeech(4),
	
	/**
	 * Recognizer supports cloud grammars
	 */
	RC_CloudGrammar(8);
	
	/**
	 * Each value is a distinct bit, so capabilities can be combined into one mask, e.g. 1 | 4 = 5.
	 */
	private int m_value;
	
	private ERecognizerCapability(int value) {
		m_value = value;
	}

	int getValue() {
		return m_value;
	}
}
