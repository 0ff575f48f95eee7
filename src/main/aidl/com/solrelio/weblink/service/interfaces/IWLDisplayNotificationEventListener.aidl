package com.solrelio.weblink.service.interfaces;

/** Events of one notification, by its id. */
interface IWLDisplayNotificationEventListener {
	void onNotificationDisplayed(long notificationID);
	void onNotificationClicked(long notificationID);
	void onNotificationDismissed(long notificationID);
}
