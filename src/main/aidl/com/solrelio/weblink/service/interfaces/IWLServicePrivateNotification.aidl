package com.solrelio.weblink.service.interfaces;

/** Service events for the host app (IWLServicePrivate.setListener). */
interface IWLServicePrivateNotification {
	boolean onActivationRequested(int pid);
	void onApplicationRegistered(int pid);
	void onApplicationUnregistered(int pid);
	void onApplicationActivated(int pid);
	void onApplicationDeactivated(int pid);
	void onApplicationDied(int pid);
	void onConnectionEstablished();
	void onConnectionClosed();
	void onAppStartRequested(String appID);
}
