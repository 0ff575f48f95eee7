/*
 * Callback that receives the protocol type a detector reports.
 */
package com.solrelio.mcs.protocoldetector;

public interface IProtocolDetectedNotification {
	void OnProtocolDetected(EDetectedProtocolType protocolType);
}
