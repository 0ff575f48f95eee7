/*
 * Bridges the system notification listener to local and remote observers. The system calls back
 * into the connected instance, which is recorded in s_Instance. Each callback is passed on to
 * every IWLNLServiceNotification in the shared static set. Remote clients reach the same set
 * through the nested binder stub, which wraps each client so that a RemoteException is logged
 * instead of thrown, and removes the wrapper when the client's process dies. Filter requests and
 * queries go to the live instance; while no listener is connected, a request does nothing and a
 * query returns the all-interruptions filter.
 */
package com.solrelio.wlhostappmultilaser.mirroring;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class WLNotificationListenerService extends NotificationListenerService {

    /**
     * Binder stub handed to clients. It keeps its own map from binder string to wrapper, while the
     * wrappers themselves sit in the static set, so dispatch does not depend on which stub
     * instance did the registering.
     */
    public class WLNotificationListenerServiceImpl extends
            IWLNotificationListenerService.Stub {

        /**
         * Keyed by the client's binder toString(), so a later unregister call with the same binder
         * finds the wrapper made here; registering the same binder again replaces the map entry.
         */
        private Map<String, IWLNLServiceNotification> m_notifications = new HashMap<String, IWLNLServiceNotification>();

        WLNotificationListenerServiceImpl() {
        }

        @Override
        public void registerNotification(
                final com.solrelio.weblink.service.interfaces.IWLNLServiceNotification notification) {
            // A null client is ignored rather than registered.
            if (notification != null) {
                final String id = notification.asBinder().toString();
                // Adapts the remote client to the local callback interface. Each method forwards
                // one call and logs a RemoteException as a warning, so one failing client cannot
                // break the loops that dispatch to the whole set.
                final IWLNLServiceNotification wrappedNotification = new IWLNLServiceNotification() {
                    @Override
                    public void onServiceConnected() {
                        try {
                            notification.onServiceConnected();
                        } catch (RemoteException e) {
                            MCSLogger.log(
                                    MCSLogger.eWarning,
                                    "WLNotificationListenerService",
                                    "Remote exception on onServiceConnected",
                                    e);
                        }
                    }

                    @Override
                    public void onServiceDisconnected() {
                        try {
                            notification.onServiceDisconnected();
                        } catch (RemoteException e) {
                            MCSLogger.log(
                                    MCSLogger.eWarning,
                                    "WLNotificationListenerService",
                                    "Remote exception on onServiceDisconnected",
                                    e);
                        }
                    }

                    @Override
                    public void onFilterChanged(int filter) {
                        try {
                            notification.onFilterChanged(filter);
                        } catch (RemoteException e) {
                            MCSLogger.log(
                                    MCSLogger.eWarning,
                                    "WLNotificationListenerService",
                                    "Remote exception on onFilterChanged", e);
                        }
                    }

                    @Override
                    public void onNotificationPosted(StatusBarNotification sbn) {
                        try {
                            notification.onNotificationPosted(sbn);
                        } catch (RemoteException e) {
                            MCSLogger.log(
                                    MCSLogger.eWarning,
                                    "WLNotificationListenerService",
                                    "Remote exception on onNotificationPosted",
                                    e);
                        }
                    }

                    @Override
                    public void onNotificationRemoved(
                            StatusBarNotification sbn) {
                        try {
                            notification.onNotificationRemoved(sbn);
                        } catch (RemoteException e) {
                            MCSLogger.log(
                                    MCSLogger.eWarning,
                                    "WLNotificationListenerService",
                                    "Remote exception on onNotificationRemoved",
                                    e);
                        }
                    }

                };

                try {
                    // The death link is set up before the wrapper is stored, so a client that has
                    // already died makes linkToDeath throw and is never added.
                    notification.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            // The identity check leaves the map alone when the id now maps to a
                            // newer wrapper, but the dead wrapper is still taken out of the static
                            // set.
                            if (m_notifications.get(id) == wrappedNotification) {
                                m_notifications.remove(id);
                            }
                            WLNotificationListenerService.unregisterNotification(wrappedNotification);
                        }
                    }, 0);
                } catch (RemoteException e) {
                    // The client died before it could be registered.
                    return;
                }
                // The wrapper is held both in this stub's map and in the static dispatch set;
                // unregister and binderDied each remove it from the set.
                m_notifications.put(id, wrappedNotification);
                WLNotificationListenerService.registerNotification(wrappedNotification);
            }
        }

        @Override
        public void unregisterNotification(
                com.solrelio.weblink.service.interfaces.IWLNLServiceNotification notification)
                throws RemoteException {
            if (notification != null) {
                // The lookup uses the same binder string as registration, so the client must pass
                // the binder it registered with.
                String id = notification.asBinder().toString();

                // An unknown id yields null, and removing null from the set changes nothing.
                IWLNLServiceNotification removed = m_notifications.remove(id);
                WLNotificationListenerService.unregisterNotification(removed);
            }
        }

        @Override
        public void requestFilter(int filter) {
            // Does nothing while no listener is connected, because s_Instance is null then.
            if (WLNotificationListenerService.getInstance() != null) {
                WLNotificationListenerService.getInstance().requestFilter(
                        filter);
            }
        }

        @Override
        public int getCurrentNotificationFilter() {
            if (WLNotificationListenerService.getInstance() != null) {
                return WLNotificationListenerService.getInstance()
                        .getCurrentNotificationFilter();
            }
            // While disconnected, the caller gets INTERRUPTION_FILTER_ALL instead of the live
            // value.
            return NotificationListenerService.INTERRUPTION_FILTER_ALL;
        }

    }

    private static final String TAG = "WLNotificationListenerService";
    private static final boolean _D = false;

    /**
     * Setting name that isServiceEnabled passes to AppUtils.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Set in onListenerConnected and cleared in onListenerDisconnected, so it is non-null only
     * while the system has the listener connected.
     */
    private static WLNotificationListenerService s_Instance;
    /**
     * Static, so registrations survive listener reconnects and can be made before any connection.
     * The copy-on-write set lets binder threads add or remove entries while a callback loop
     * iterates a snapshot, and it ignores a second add of the same object.
     */
    private static Set<IWLNLServiceNotification> s_NotificationsSet = new CopyOnWriteArraySet<IWLNLServiceNotification>();
    private static boolean m_isListenerConnected = false;

    /**
     * Binder stub, created anew on each connect and dropped on disconnect.
     */
    private WLNotificationListenerServiceImpl m_impl;

    public static WLNotificationListenerService getInstance() {
        return s_Instance;
    }

    /**
     * Reads through s_Instance, so call it only while isListenerConnected() is true; s_Instance is
     * null otherwise.
     */
    public static WLNotificationListenerServiceImpl getInstanceImpl() {
        return s_Instance.m_impl;
    }

    /**
     * Lets local code receive the same callbacks as remote clients; the listener does not need to
     * be connected yet.
     */
    public static void registerNotification(IWLNLServiceNotification notification) {
        s_NotificationsSet.add(notification);
    }

    public static void unregisterNotification(IWLNLServiceNotification notification) {
        s_NotificationsSet.remove(notification);
    }

    /**
     * Drops every observer at once, local and remote wrappers alike; the stub's map is left
     * unchanged.
     */
    public static void clearNotifications() {
        s_NotificationsSet.clear();

    }

    /**
     * Thin wrappers over the framework's interruption-filter API, exposed so the stub can reach
     * them through s_Instance.
     */
    public void requestFilter(int filter) {
        requestInterruptionFilter(filter);
    }

    public int getCurrentNotificationFilter() {
        return getCurrentInterruptionFilter();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        MCSLogger.log(MCSLogger.eDebug, TAG, "Connected!");

        // State is published before the loop, so an observer that calls getInstance or
        // requestFilter from onServiceConnected already sees the live instance.
        m_isListenerConnected = true;
        s_Instance = this;
        m_impl = new WLNotificationListenerServiceImpl();

        // Each observer gets onServiceConnected first and then the current filter, so it starts
        // with a known filter without waiting for a change.
        for (IWLNLServiceNotification notification : s_NotificationsSet) {
            notification.onServiceConnected();
            notification.onFilterChanged(getCurrentInterruptionFilter());
        }
    }

    @Override
    public void onListenerDisconnected() {
        // Instance and stub are cleared before observers are told, so calls made from
        // onServiceDisconnected take the disconnected branches of requestFilter and
        // getCurrentNotificationFilter.
        s_Instance = null;
        m_impl = null;

        MCSLogger.log(MCSLogger.eDebug, TAG, "Disconnected!");

        m_isListenerConnected = false;

        for (IWLNLServiceNotification notification : s_NotificationsSet) {
            notification.onServiceDisconnected();
        }

        super.onListenerDisconnected();
    }

    public static boolean isListenerConnected() {
        return m_isListenerConnected;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Listeners run before the base class, in registration order.
        for (IWLNLServiceNotification notification : s_NotificationsSet) {
            notification.onNotificationPosted(sbn);
        }

        super.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Same fan-out as for posted notifications, run ahead of the base class.
        for (IWLNLServiceNotification notification : s_NotificationsSet) {
            notification.onNotificationRemoved(sbn);
        }

        super.onNotificationRemoved(sbn);
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        MCSLogger.log(MCSLogger.eDebug, TAG,
                "Interruption filter changed: " + interruptionFilter);

        // Every observer receives the new filter value unchanged, before the base class handles
        // it.
        for (IWLNLServiceNotification notification : s_NotificationsSet) {
            notification.onFilterChanged(interruptionFilter);
        }

        super.onInterruptionFilterChanged(interruptionFilter);
    }

    public static boolean isServiceEnabled(Context context) {
        // Static and independent of s_Instance, so it answers whether or not the listener is
        // connected; AppUtils does the check, given this class and the setting name.
        return AppUtils.isServiceEnabled(context,
                WLNotificationListenerService.class,
                ENABLED_NOTIFICATION_LISTENERS);
    }
}
