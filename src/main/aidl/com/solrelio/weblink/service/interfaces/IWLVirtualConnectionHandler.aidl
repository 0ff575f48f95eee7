package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionNotification;

/** Virtual connections carried over the head-unit link, addressed by from/to address bytes. */
interface IWLVirtualConnectionHandler {
	void registerNotification(IWLVirtualConnectionNotification notification);
	void unregisterNotification(IWLVirtualConnectionNotification notification);
	boolean sendVirtualConnectionData(in byte[] fromAddr, in byte[] toAddr, in byte[] data);
	void closeVirtualConnection(in byte[] fromAddr, in byte[] toAddr);
}
