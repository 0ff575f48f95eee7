package com.solrelio.srmanager.grammar;

/**
 * The tag format of an SRGS grammar (its tag-format attribute).
 */
public enum ESemanticInterpretType {
	ESI_Literals, ESI_EcmaScript
}
