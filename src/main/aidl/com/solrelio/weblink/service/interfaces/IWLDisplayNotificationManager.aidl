package com.solrelio.weblink.service.interfaces;

import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationListEventListener;
import com.solrelio.weblink.service.interfaces.WLDisplayNotificationDataParcelable;

/** The notifications the service draws on the head unit. */
interface IWLDisplayNotificationManager {
	List<WLDisplayNotificationDataParcelable> getNotifications(int filter);
	void setNotificationManagerDrawingEnabled(boolean enable);
	void registerEventListener(IWLDisplayNotificationListEventListener listener);
}
