package com.solrelio.srmanager.grammar;

/**
 * A grammar that SRManager can load: local (expanded into phrases) or cloud.
 */
public interface ISpeechGrammar {
	EGrammarType getGrammarType();
}
