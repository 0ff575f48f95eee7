package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Told by a connection method about its connections.
 */
public interface IConnectionMethodNotification {
	/**
	 * @return false to refuse the connection.
	 */
	boolean onDeviceConnected(ConnectionMethod method, PeerDevice device, IMCSDataLayer layer);

	void onDeviceConnectFailed(ConnectionMethod method, PeerDevice device, EConnectionResult reason);

	void onDeviceDisconnected(ConnectionMethod method, PeerDevice device);
}
