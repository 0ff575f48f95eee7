package com.solrelio.weblink.service.interfaces;

import android.graphics.Bitmap;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationEventListener;

/** One notification drawn on the head unit. */
interface IWLDisplayNotificationData {
	Bitmap getBitmap();
	void setBitmap(in Bitmap bitmap);
	String getBitmapURL();
	void setBitmapURL(String url);
	boolean getHasCancelButton();
	void setHasCancelButton(boolean hasCancelButton);
	int getTimeout();
	void setTimeout(int timeout);
	int getRemainingTimeout();
	String getTitle();
	void setTitle(String title);
	boolean getIsSystemNotification();
	void setIsSystemNotification(boolean isSystemMessage);
	int getPriority();
	void setPriority(int priority);
	boolean getShowProgress();
	void setShowProgress(boolean showProgress);
	long getNotificationID();
	void registerEventListener(IWLDisplayNotificationEventListener listener);
	void unregisterEventListener(IWLDisplayNotificationEventListener listener);
}
