package com.solrelio.weblinkmultilaser.service;

import android.content.Context;

import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationListEventListener;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager;
import com.solrelio.weblink.service.interfaces.WLDisplayNotificationDataParcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications the service lists for apps (binder IWLDisplayNotificationManager). Nothing in
 * this program posts one: the interface has no call that creates a notification, so the list is
 * empty, the list never changes and nothing is drawn on the client display.
 */
public class WLDisplayNotificationManager extends IWLDisplayNotificationManager.Stub {

    WLDisplayNotificationManager(WLServiceImpl service) {
    }

    void setContext(Context context) {
    }

    void onClientConnected(int width, int height) {
    }

    void onClientDisconnected() {
    }

    @Override
    public List<WLDisplayNotificationDataParcelable> getNotifications(int filter) {
        return new ArrayList<>();
    }

    @Override
    public void setNotificationManagerDrawingEnabled(boolean enable) {
    }

    @Override
    public void registerEventListener(IWLDisplayNotificationListEventListener listener) {
        // the list never changes, so there is no event to tell
    }
}
