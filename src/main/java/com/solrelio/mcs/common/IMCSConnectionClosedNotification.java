package com.solrelio.mcs.common;

/**
 * Told when a data layer has closed.
 */
public interface IMCSConnectionClosedNotification {
	void onConnectionClosed(IMCSDataLayer layer);
}
