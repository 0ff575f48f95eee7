/*
 * Protocols a detector can report, with EDPT_Unknown when none matched.
 */
package com.solrelio.mcs.protocoldetector;

public enum EDetectedProtocolType {
	EDPT_Unknown, EDPT_MTP
}
