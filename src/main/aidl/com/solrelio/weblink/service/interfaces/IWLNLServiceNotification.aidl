package com.solrelio.weblink.service.interfaces;

import android.service.notification.StatusBarNotification;

interface IWLNLServiceNotification {
	void onNotificationPosted(in StatusBarNotification notification);
	void onNotificationRemoved(in StatusBarNotification notification);
	void onFilterChanged(int filter);
	void onServiceConnected();
	void onServiceDisconnected();
}
