package com.solrelio.weblink.service.interfaces;

/** The head unit's answer to an IClientActionRequestManager request. */
interface IClientActionStatusNotification {
	void onClientActionStatus(int requestId, int code);
}
