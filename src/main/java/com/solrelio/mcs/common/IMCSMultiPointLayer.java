package com.solrelio.mcs.common;

/**
 * Many logical connections over one transport. New incoming connections are offered to the
 * registered notifications; the one that accepts calls createConnectionPoint.
 */
public interface IMCSMultiPointLayer {
	void registerNotification(IMCSMultiPointLayerNotification notification);

	void unregisterNotification(IMCSMultiPointLayerNotification notification);

	IMCSDataLayer createConnectionPoint(IMCSConnectionAddress remoteAddress, IMCSConnectionAddress localAddress)
			throws MCSException;

	void closeConnection(IMCSDataLayer connectionPoint) throws MCSException;
}
