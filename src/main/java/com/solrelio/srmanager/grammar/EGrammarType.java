/*
 * Whether a grammar is local or a cloud grammar matched on a server.
 */
package com.solrelio.srmanager.grammar;

public enum EGrammarType {
	GT_LocalGrammar, GT_CloudGrammar
}
