package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Told by the ConnectionManager about the devices of all its methods.
 */
public interface IDeviceStatusNotification {
	boolean onDeviceConnected(PeerDevice device, IMCSDataLayer layer);

	boolean onFavoriteDeviceAvailable(PeerDevice device);

	void onDeviceConnectFailed(PeerDevice device, EConnectionResult reason);

	void onDeviceDisconnected(PeerDevice device);

	void onAutoconnectFailed(EConnectionResult reason);
}
