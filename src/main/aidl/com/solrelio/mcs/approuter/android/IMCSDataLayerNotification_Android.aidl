package com.solrelio.mcs.approuter.android;

/** Remote listener of a data layer handed out by the app router. */
interface IMCSDataLayerNotification_Android {
	void onDataReceived();
	void onConnectionClosed();
	void onConnectionEstablished();
}
