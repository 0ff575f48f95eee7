package com.solrelio.weblinkmultilaser.service;

import com.solrelio.weblink.core.WLConnectionManager;

interface IServerListener
{
	/**
	 * Event handler for connection established. 
	 * Defined by IServerListener
	 */	
	void onConnectionEstablished(WLConnectionManager sender);
	/**
	 * Event handler for connection closed. 
	 * Defined by IServerListener
	 */
	void onConnectionClosed(WLConnectionManager sender);
}
