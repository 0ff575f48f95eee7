/*
 * Declares the callbacks that local code implements to receive notification-listener events:
 * connection changes, filter changes, and posted or removed notifications.
 */
package com.solrelio.wlhostappmultilaser.mirroring;

import android.service.notification.StatusBarNotification;

public interface IWLNLServiceNotification {

    void onServiceConnected();
    void onServiceDisconnected();
    void onFilterChanged(int filter);
    void onNotificationPosted(StatusBarNotification sbn);
    void onNotificationRemoved(StatusBarNotification sbn);
}
