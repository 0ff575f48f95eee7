package com.solrelio.srmanager;

/**
 * Errors that a recognizer reports.
 */
public enum ERecognizerErrorCode {
	RE_Unknown
}
