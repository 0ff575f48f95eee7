package com.solrelio.weblinkmultilaser.service;

import com.solrelio.weblink.core.clientactions.EClientResponse;

public interface IClientActionStatusNotification
{
	/**
	 * Event listener to notify that a client action request was processed by the client.
	 *  
	 * @param requestID The unique request identifier
	 * @param response The result code.
	 */
	void onClientActionStatus(int requestID, EClientResponse response);
}
