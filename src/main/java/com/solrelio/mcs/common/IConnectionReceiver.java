package com.solrelio.mcs.common;

/**
 * Receives the connections a listener accepts.
 */
public interface IConnectionReceiver {
	void OnConnectionEstablished(IMCSConnectionAddress localAddress, IMCSConnectionAddress remoteAddress,
			IMCSDataLayer dataLayer, IMCSMultiPointLayer connectionLayer);

	void OnConnectionFailed();
}
