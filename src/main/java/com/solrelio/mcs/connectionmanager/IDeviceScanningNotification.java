package com.solrelio.mcs.connectionmanager;

/**
 * Told by a connection method while it scans. The boolean answers are true to keep scanning.
 */
public interface IDeviceScanningNotification {
	boolean onDeviceScanningBegin(String connMethodID);

	boolean onDeviceFound(PeerDevice device);

	void onDeviceLost(PeerDevice device);

	void onDeviceScanningEnd(String connMethodID);
}
