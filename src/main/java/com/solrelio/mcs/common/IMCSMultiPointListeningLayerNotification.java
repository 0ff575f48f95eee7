/*
 * Adds a call for an incoming socket channel and its destination address.
 */
package com.solrelio.mcs.common;

import java.nio.channels.SocketChannel;

public interface IMCSMultiPointListeningLayerNotification extends IMCSMultiPointLayerNotification {
	void newListeningConnectionRequested(SocketChannel channel, IMCSConnectionAddress destinationAddress);
}
