package com.solrelio.weblink.core;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;

/**
 * Told of virtual connections that a peer opens and of clients that come and go.
 */
public interface IWLVirtualConnectionHandlerNotification {
	void onVirtualConnectionRequested(IMCSConnectionAddress targetAddress, IMCSConnectionAddress sourceAddress,
			IMCSDataLayer connection);

	void onClientConnected(WebLinkConnection connection);

	void onClientDisconnected(WebLinkConnection connection);
}
