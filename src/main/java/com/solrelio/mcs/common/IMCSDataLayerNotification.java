package com.solrelio.mcs.common;

/**
 * Told when a data layer has bytes to read (the listener then calls readData until it returns 0)
 * and when it closes.
 */
public interface IMCSDataLayerNotification extends IMCSConnectionClosedNotification {
	void onDataReceived(IMCSDataLayer layer);
}
