package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;

/** The host's notification listener, used by the service while a phone app is mirrored. */
interface IWLNotificationListenerService {
	void registerNotification(IWLNLServiceNotification notification);
	void unregisterNotification(IWLNLServiceNotification notification);
	void requestFilter(int filter);
	int getCurrentNotificationFilter();
}
