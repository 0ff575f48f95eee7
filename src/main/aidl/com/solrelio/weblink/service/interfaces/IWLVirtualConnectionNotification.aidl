package com.solrelio.weblink.service.interfaces;

/** Virtual connection events; onVirtualConnectionData returns true when the data was taken. */
interface IWLVirtualConnectionNotification {
	void onTransportAttached();
	void onTransportDetached();
	boolean onVirtualConnectionData(in byte[] fromAddr, in byte[] toAddr, in byte[] data);
	void onVirtualConnectionClosed(in byte[] fromAddr, in byte[] toAddr);
}
