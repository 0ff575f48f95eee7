package com.solrelio.mcs.common;

public interface IMCSMultiPointLayerNotification {
	/**
	 * Offers a new connection from remoteAddress to localAddress. Returning true accepts it; the
	 * listener has then created its connection point on the layer.
	 */
	boolean newConnectionRequested(IMCSMultiPointLayer layer, IMCSConnectionAddress remoteAddress,
			IMCSConnectionAddress localAddress, byte[] initialData);

	void onConnectionClosed(IMCSDataLayer connectionPoint, IMCSConnectionAddress localAddress,
			IMCSConnectionAddress remoteAddress);
}
