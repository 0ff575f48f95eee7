package com.solrelio.weblink.service.interfaces;

interface IWLDisplayNotificationListEventListener {
	void onNotificationListChanged();
}
