/*
 * Contract every transport follows: start listening with properties and a receiver, then stop.
 */
package com.solrelio.weblinkmultilaser.connections;

import com.solrelio.mcs.common.IConnectionReceiver;

import java.util.Map;

public interface IConnectionMethod {
	boolean startListening(Map<String, String> connectionProperties, IConnectionReceiver receiver);

	void stopListening();
}
