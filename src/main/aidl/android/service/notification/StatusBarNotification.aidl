package android.service.notification;
parcelable StatusBarNotification;
