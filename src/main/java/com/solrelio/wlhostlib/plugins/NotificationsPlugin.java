/*
 * Gives each web view a JavaScript object through which its page posts and cancels phone
 * notifications, and routes a tap back to that view. Each shown notification gets a new phone-wide
 * id, which m_shown maps to its view and to the page's own id. The same id serves as the
 * notification id and as the PendingIntent request code, so each notification carries its own
 * broadcast. init must run before pages post notifications, since it sets the context, the manager
 * and the click receiver.
 */
package com.solrelio.wlhostlib.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Lets web apps show notifications on the phone (the page's Notification, from the weblink_inject_notifications
 * script, calls WebLinkHostNotifications). Tapping one hands the click to the app's webview wrapper, which comes to
 * the front, and to the page's onclick.
 */
public class NotificationsPlugin implements IPlugin, IJavascriptProvider {

    public interface INotificationListener {
        void onNotificationClicked();
    }

    private static final String PLUGIN_ID = "com.solrelio.wlhost.NotificationsPlugin";
    private static final String ACTION_CLICKED = "com.solrelio.wlhostlib.NOTIFICATION_CLICKED";
    private static final String EXTRA_ID = "id";
    private static final String CHANNEL_ID = "web_app_notifications";

    private Context m_context;
    private NotificationManager m_notificationManager;
    private String m_jsInjectNotifications;
    /**
     * Views that received the JS object; the click receiver ignores taps for views that are no
     * longer here.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();

    /**
     * The notifications on show, by their phone-wide id; each knows its webview and the page's own id.
     */
    private final HashMap<Integer, ShownNotification> m_shown = new HashMap<Integer, ShownNotification>();
    /**
     * Starts at 1 and only grows, so ids are not reused while the plugin lives; a missing extra is
     * read as 0, which never matches an entry.
     */
    private int m_nextID = 1;

    private static class ShownNotification {
        final IWebviewWrapper m_webview;
        final int m_pageID;

        ShownNotification(IWebviewWrapper webview, int pageID) {
            m_webview = webview;
            m_pageID = pageID;
        }
    }

    private final BroadcastReceiver m_clickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShownNotification notification;
            // Removes rather than reads the entry, so a tap uses it up, in line with
            // setAutoCancel, and a second broadcast for the same id does nothing.
            synchronized (m_shown) {
                notification = m_shown.remove(intent.getIntExtra(EXTRA_ID, 0));
            }
            // A view that was destroyed or cleared by terminate gets no callback, even if its
            // notification is tapped.
            if (notification == null || !m_viewsMap.containsKey(notification.m_webview)) {
                return;
            }
            if (notification.m_webview instanceof INotificationListener) {
                ((INotificationListener) notification.m_webview).onNotificationClicked();
            }
            // For page id 7 the script run is WebLink.notifications._onClick(7);
            notification.m_webview.sendJSCommand("WebLink.notifications._onClick(" + notification.m_pageID + ");");
        }
    };

    /**
     * The host handle is accepted but not kept.
     */
    public NotificationsPlugin(WLHostHandle hostHandle) {
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public void init() {
        m_context = WLHost.getInstance().getApplication();
        m_notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        m_jsInjectNotifications = WebViewJSInjections.getResource("weblink_inject_notifications", m_context);
        // Notification channels exist only from API 26; on older releases the builder is made
        // without one.
        if (Build.VERSION.SDK_INT >= 26) {
            m_notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    m_context.getString(R.string.web_app_notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        IntentFilter filter = new IntentFilter(ACTION_CLICKED);
        // From API 33 the receiver is registered as not exported; showNotification also limits the
        // intent to this package.
        if (Build.VERSION.SDK_INT >= 33) {
            m_context.registerReceiver(m_clickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(m_clickReceiver, filter);
        }
    }

    @Override
    public void terminate() {
        // Shown notifications and m_shown are left as they are; taps after this point reach no
        // receiver.
        m_context.unregisterReceiver(m_clickReceiver);
        m_viewsMap.clear();
    }

    @Override
    public boolean isPermissionRequired() {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webview) {
        // Registers the object once per view under the name WebLinkHostNotifications.
        if (!m_viewsMap.containsKey(webview)) {
            JavascriptProviderHelper helper = new JavascriptProviderHelper(webview);
            webview.registerJavascriptInterface(helper, "WebLinkHostNotifications");
            m_viewsMap.put(webview, helper);
        }
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webview) {
        // Only views that received the JS object get the script.
        if (m_viewsMap.containsKey(webview)) {
            webview.sendJSCommand(m_jsInjectNotifications);
        }
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webview) {
        // Cancels every notification of the destroyed view, so no later tap can point at it.
        m_viewsMap.remove(webview);
        synchronized (m_shown) {
            Iterator<Map.Entry<Integer, ShownNotification>> it = m_shown.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, ShownNotification> entry = it.next();
                if (entry.getValue().m_webview == webview) {
                    m_notificationManager.cancel(entry.getKey());
                    it.remove();
                }
            }
        }
    }

    private class JavascriptProviderHelper {
        private final IWebviewWrapper m_webview;

        JavascriptProviderHelper(IWebviewWrapper webview) {
            m_webview = webview;
        }

        @JavascriptInterface
        public void showNotification(int pageID, String title, String body) {
            int id;
            // The id is taken and the entry stored under the lock before notify, so a tap never
            // arrives for an id that is not yet in the map.
            synchronized (m_shown) {
                id = m_nextID++;
                m_shown.put(id, new ShownNotification(m_webview, pageID));
            }
            Intent intent = new Intent(ACTION_CLICKED).setPackage(m_context.getPackageName()).putExtra(EXTRA_ID, id);
            // Using the id as the request code keeps each PendingIntent distinct; with a shared
            // code, FLAG_UPDATE_CURRENT would rewrite earlier notifications' extra to the latest
            // id.
            PendingIntent onClick = PendingIntent.getBroadcast(m_context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(m_context, CHANNEL_ID) : new Notification.Builder(m_context);
            // Each call uses a new id, so posting the same page id twice shows two notifications.
            m_notificationManager.notify(id, builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(onClick)
                    .setAutoCancel(true)
                    .build());
        }

        @JavascriptInterface
        public void cancelNotification(int pageID) {
            // Only the first entry with this view and page id is cancelled, and with none nothing
            // happens; the method returns right after removing, so iteration does not continue
            // over the changed map.
            synchronized (m_shown) {
                for (Map.Entry<Integer, ShownNotification> entry : m_shown.entrySet()) {
                    if (entry.getValue().m_webview == m_webview && entry.getValue().m_pageID == pageID) {
                        m_notificationManager.cancel(entry.getKey());
                        m_shown.remove(entry.getKey());
                        return;
                    }
                }
            }
        }
    }
}
