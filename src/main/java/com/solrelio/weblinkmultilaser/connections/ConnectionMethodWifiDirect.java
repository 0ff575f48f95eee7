/*
 * Runs a TCP/IP listener and, when the properties enable Wi-Fi Direct, drives Android's Wi-Fi P2P
 * stack around it. startListening normalises the property map, toggles Wi-Fi Direct through
 * setWifiDirectBroadcastEnabled, and hands the map to the TCP/IP listener with m_connReceiver as
 * its target. Enabling registers a broadcast receiver. When P2P becomes enabled, the receiver
 * replaces any existing group with a new one and starts peer discovery. When a P2P connection
 * comes up, it advertises a DNS-SD service carrying the group owner address and listen port.
 * Accepted connections pause peer discovery until they close. The shared flags are written from
 * P2P callbacks delivered on the main looper. startListening must run first, because enabling
 * needs m_targetReceiver and m_properties.
 */
package com.solrelio.weblinkmultilaser.connections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.MCSLogger.ELogType;
import com.solrelio.mcs.logger.android.EventLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi Direct Wi-Fi Transport implementation.
 */
public class ConnectionMethodWifiDirect implements IConnectionMethod {

    /**
     * Keys read from the map given to startListening; Wi-Fi Direct is on only when the enable
     * value equals "yes" ignoring case, and an absent key counts as "no".
     */
    public static final String PROP_ENABLE_WIFIDIRECT = "enable_wifidirect";
    public static final String PROP_ENABLE_TCPIP = "enable_tcpip";

    /**
     * The Wi-Fi Direct broadcast value is copied under the TCP/IP broadcast key; it defaults to
     * "no".
     */
    public static final String PROP_TCPIP_BROADCAST = "tcpip_broadcast";
    public static final String PROP_WIFIDIRECT_BROADCAST = "wifidirect_broadcast";

    /**
     * The Wi-Fi Direct port is copied under the TCP/IP port key, which the TCP/IP listener reads
     * and the DNS-SD record advertises.
     */
    public static final String PROP_TCPIP_PORT = "tcpip_listen_port";
    public static final String PROP_WIFIDIRECT_PORT = "wifidirect_listen_port";

    /**
     * Server name and MTP port are filled with defaults when absent and passed through unchanged
     * otherwise.
     */
    public static final String PROP_SERVER_NAME = "server_name";
    public static final String PROP_MTP_PORT = "mtp_port";

    /**
     * Defaults are strings because they are stored straight into the property map.
     */
    private static final String DEF_SERVER_PORT = "23456";
    private static final String DEF_SERVER_NAME = "WEBLINK";
    private static final String DEF_MTP_PORT = "9887";
    /**
     * Lowercase here, while setWifiDirectBroadcastEnabled writes "YES"/"NO"; the enable check is
     * case-insensitive, so both spellings are read the same way.
     */
    private static final String YES             = "yes";
    private static final String NO             = "no";

    /**
     * Maps each Wi-Fi Direct property key to the TCP/IP key under which its value is handed to the
     * TCP/IP listener.
     */
    private static final Map<String, String> s_propsMap;

    /**
     * Private copy of the caller's properties; it stays null until startListening, and while null
     * setWifiDirectBroadcastEnabled does nothing.
     */
    private Map<String, String> m_properties = null;
    /**
     * Holds the application context, or null if none was given; receiver registration and the P2P
     * service lookup use it.
     */
    private Context m_context;

    /**
     * Last P2P state seen by the receiver, so group creation and destruction run only on an
     * enabled/disabled transition and not on every repeated broadcast.
     */
    private boolean m_wifiDirectEnabled = false;
    /**
     * Last P2P connection state seen; only a change from disconnected to connected triggers the
     * DNS-SD registration.
     */
    private boolean m_wifiDirectConnected = false;
    /**
     * Set to true when createGroup succeeds or when removing an old group fails; cleared when a
     * group is removed or found absent.
     */
    private boolean m_wifiDirectGroupCreated = false;
    /**
     * Whether the DNS-SD service is believed to be added; on a new connection this decides whether
     * to remove it before adding it again.
     */
    private boolean m_wifiDirectServiceRegistered = false;

    /**
     * Channel and manager are created lazily on the first enable and kept across disable/enable
     * cycles; every P2P helper returns early while either is null.
     */
    private WifiP2pManager.Channel m_channel;
    private WifiP2pManager m_manager;
    /**
     * Non-null only between an enable and the next disable; disabling uses it as the marker that
     * teardown is needed.
     */
    private BroadcastReceiver m_broadcastReceiver = null;

    /**
     * Caller's receiver from startListening; m_connReceiver forwards to it after handling
     * discovery.
     */
    private IConnectionReceiver m_targetReceiver;
    /**
     * Does the socket listening; it receives m_properties after the Wi-Fi Direct keys are copied
     * to TCP/IP keys.
     */
    private ConnectionMethodTCPIP m_tcpIpConnectionMethod;

    /**
     * Last value given to setWifiDirectBroadcastEnabled after its guard passes; startListening
     * compares against it so repeated calls with the same setting do not re-enable or re-disable.
     */
    private boolean m_isBroadcastEnabled;

    /**
     * Kept so unregisterDnsService removes the same service object that registerDnsService added.
     */
    private WifiP2pDnsSdServiceInfo m_dnsServiceInfo;

    private static final String TAG = "ConnectionMethodWifiDirect";
    /**
     * Group owner host address from the last successful connection-info query, advertised in the
     * DNS-SD record.
     */
    private String m_ipAddress ="";

    static {
        // Only the port and broadcast keys are translated; the server name and MTP port keep their
        // own keys.
        HashMap<String, String> map = new HashMap<>();
        map.put(PROP_WIFIDIRECT_PORT, PROP_TCPIP_PORT);
        map.put(PROP_WIFIDIRECT_BROADCAST, PROP_TCPIP_BROADCAST);

        s_propsMap = Collections.unmodifiableMap(map);
    }


    /**
     * Constructor implementation
     *
     * @param context
     */
    public ConnectionMethodWifiDirect(Context context) {

        MCSLogger.log(ELogType.eDebug, TAG, "ConnectionMethodWifiDirect START");

        // The application context is not tied to an activity's lifetime, so the receiver
        // registered with it can stay registered across screens.
        m_context = (context != null) ? context.getApplicationContext() : null;

        // Only the TCP/IP listener is built here; the P2P manager, channel and receiver are
        // created when Wi-Fi Direct is first enabled.
        m_tcpIpConnectionMethod = new ConnectionMethodTCPIP();

        MCSLogger.log(ELogType.eDebug, TAG, "ConnectionMethodWifiDirect END");
    }

    @Override
    public boolean startListening(Map<String, String> properties, IConnectionReceiver target) {
        MCSLogger.log(ELogType.eDebug, TAG, "startListening START");

        // Copying keeps the puts below out of the caller's map.
        m_properties = new HashMap<>(properties);
        m_targetReceiver = target;

        // Each lookup falls back to a default when the key is absent; a present but empty value is
        // kept as is.
        String strWifiDirectEnable = m_properties.get(PROP_ENABLE_WIFIDIRECT);
        if (strWifiDirectEnable == null) {
            strWifiDirectEnable = NO;
        }

        String portStr = m_properties.get(PROP_WIFIDIRECT_PORT);
        if (portStr == null) {
            portStr = DEF_SERVER_PORT;
        }

        String broadcastStr = m_properties.get(PROP_WIFIDIRECT_BROADCAST);
        if (broadcastStr == null) {
            broadcastStr = NO;
        }

        String serverNameStr = m_properties.get(PROP_SERVER_NAME);
        if (serverNameStr == null) {
            serverNameStr = DEF_SERVER_NAME;
        }

        String mtpPortStr = m_properties.get(PROP_MTP_PORT);
        if (mtpPortStr == null) {
            mtpPortStr = DEF_MTP_PORT;
        }

        // Example: given {enable_wifidirect=yes, wifidirect_listen_port=5000}, the map gains
        // tcpip_listen_port=5000, tcpip_broadcast=no, server_name=WEBLINK and mtp_port=9887, and
        // the original Wi-Fi Direct keys stay as well.
        m_properties.put(s_propsMap.get(PROP_WIFIDIRECT_PORT), portStr);
        m_properties.put(s_propsMap.get(PROP_WIFIDIRECT_BROADCAST), broadcastStr);
        m_properties.put(PROP_SERVER_NAME, serverNameStr);
        m_properties.put(PROP_MTP_PORT, mtpPortStr);

        // "yes", "YES" and "Yes" enable Wi-Fi Direct; any other value, such as "true", leaves it
        // disabled.
        boolean wifiDirectEnable = strWifiDirectEnable.equalsIgnoreCase(YES);

        // Check if the broadcast state parameter changed and enable/disable accordingly
        if (m_isBroadcastEnabled == false && wifiDirectEnable) {
            // Enabling only on a false-to-true change means a second startListening with "yes"
            // does not register a second receiver.
            setWifiDirectBroadcastEnabled(true);
        } else if (m_isBroadcastEnabled && wifiDirectEnable == false) {
            // Disabling on a true-to-false change tears down the P2P state left by an earlier
            // enable.
            setWifiDirectBroadcastEnabled(false);
        }

        // The TCP/IP listener starts whether or not Wi-Fi Direct is enabled; passing
        // m_connReceiver routes every accepted connection through the discovery pause logic.
        boolean started = m_tcpIpConnectionMethod.startListening(m_properties, m_connReceiver);
        MCSLogger.log(ELogType.eDebug, TAG,
                "startListening, server name: " + m_properties.get(PROP_SERVER_NAME) +
                ", on port: " + m_properties.get(s_propsMap.get(PROP_WIFIDIRECT_PORT)) + " was " +
                ((started) ? "successful" : "unsuccessful"));

        MCSLogger.log(ELogType.eDebug, TAG, "startListening END");

        // A successful start opens the listening event, and a failed start closes it.
        if (started) {
            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_CONNECTION_WIFIDIRECT_LISTENING);
        } else {
            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_WIFIDIRECT_LISTENING);
        }
        return started;
    }

    @Override
    public void stopListening() {
        MCSLogger.log(ELogType.eDebug, TAG, "stopListening START");

        // The socket listener stops before P2P teardown; m_properties and m_targetReceiver stay
        // set, so setWifiDirectBroadcastEnabled(true) can still act later.
        m_tcpIpConnectionMethod.stopListening();
        setWifiDirectBroadcastEnabled(false);

        EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_WIFIDIRECT_LISTENING);
        MCSLogger.log(ELogType.eDebug, TAG, "startListening END");
    }

    /**
     * Called only from the receiver when the P2P state changes.
     */
    private void setWifiP2pState(boolean enabled) {
        m_wifiDirectEnabled = enabled;
    }

    private void setWifiP2pConnectedState(boolean connected) {
        m_wifiDirectConnected = connected;
    }

    /**
     * Does nothing until startListening has stored both the target and the properties; in that
     * case even m_isBroadcastEnabled is left unchanged.
     */
    public void setWifiDirectBroadcastEnabled(boolean isEnabled) {
        MCSLogger.log(ELogType.eDebug, TAG, "setWifiDirectBroadcastEnabled START, isEnabled: "
                + ((isEnabled)?"yes":"no"));

        if(null == m_targetReceiver || null == m_properties ){
            return;
        }
        // These flags are written into the same map that was handed to the TCP/IP listener.
        m_properties.put(PROP_ENABLE_WIFIDIRECT, (isEnabled) ? "YES" : "NO");
        m_properties.put(PROP_ENABLE_TCPIP, (isEnabled) ? "YES" : "NO");

        // The manager is looked up once and reused for every later enable and disable.
        if (m_manager == null) {
            m_manager = (WifiP2pManager) m_context.getSystemService(Context.WIFI_P2P_SERVICE);
        }

        if (isEnabled) {
            if (m_channel == null) {
                // Using the main looper means every P2P listener callback in this class runs on
                // the main thread, so the flags are not touched concurrently from those callbacks.
                m_channel = m_manager.initialize(m_context, m_context.getMainLooper(), null);
            }

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

            // Group creation does not start here; the receiver starts it when it sees the P2P
            // enabled state while m_wifiDirectEnabled is false.
            m_broadcastReceiver = new WiFiDirectBroadcastReceiver();
            // From here on, state, connection, own-device and peer broadcasts reach
            // WiFiDirectBroadcastReceiver.onReceive.
            m_context.registerReceiver(m_broadcastReceiver, intentFilter);
        } else {
            // Teardown runs only if a receiver was registered. Every call below is asynchronous
            // and only logs its result, except clearLocalServices and the group removal, which
            // also clear their flags.
            if ((m_context != null) && (m_broadcastReceiver != null)) {
                m_context.unregisterReceiver(m_broadcastReceiver);

                m_broadcastReceiver = null;

                // Each of these calls queues its request on the channel and returns at once, so
                // the group may still exist when this method returns.
                if (m_channel != null) {
                    stopPeerDiscovery();
                    cancelConnect();
                    clearServiceRequests();
                    clearLocalServices();
                    wifiDirectDestroyGroup();
                }

                // Resetting both flags immediately means the next P2P enabled broadcast after a
                // re-enable starts group creation again, and the next connection registers the
                // service again.
                m_wifiDirectConnected = false;
                m_wifiDirectEnabled = false;
            }

        }

        // Recorded even when teardown was skipped because no receiver was registered.
        m_isBroadcastEnabled = isEnabled;

        MCSLogger.log(ELogType.eDebug, TAG, "setWifiDirectBroadcastEnabled END");
    }

    public boolean isWifiDirectBroadcastEnabled() {
        return m_isBroadcastEnabled;
    }


    /**
     * Queries the current group first so that removal is requested only when a group exists; with
     * no group, the flag is simply cleared.
     */
    private void wifiDirectDestroyGroup() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "wifiDirectDestroyGroup START");

        // The listener runs later on the main looper, after this method has returned.
        m_manager.requestGroupInfo(m_channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group != null) {
                    removeGroup();
                } else {
                    m_wifiDirectGroupCreated = false;
                }
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "wifiDirectDestroyGroup START");
    }

    /**
     * A new group is created only after any existing group has been removed, so at most one create
     * request follows each call.
     */
    private void wifiDirectCreateGroup() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "wifiDirectCreateGroup START");

        // Request the Group Info; an existing group is removed before a new one is created
        m_manager.requestGroupInfo(m_channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                MCSLogger.log(ELogType.eDebug, TAG, "onGroupInfoAvailable callback");

                if (group != null) {
                    // Remove the current group if exists
                    m_manager.removeGroup(m_channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() { //There is Group and we removed it.
                            MCSLogger.log(ELogType.eDebug, TAG, "removeGroup, onSuccess callback");

                            // Flag the group is not created anymore
                            m_wifiDirectGroupCreated = false;

                            // The create request is chained inside the removal callback, so it is
                            // sent only after the old group is gone.
                            createGroup();
                        }

                        @Override
                        public void onFailure(int reason) {
                            MCSLogger.log(ELogType.eError, TAG, "removeGroup, onFailure " + "callback, reason: " + reason);

                            // Removal failed, so the old group is assumed to remain and no new
                            // group is requested.
                            m_wifiDirectGroupCreated = true;
                        }
                    });
                } else { //There was no group at all :)
                    // No group exists, so a group is created directly without a removal step.
                    createGroup();
                }
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "wifiDirectCreateGroup END");
    }



    /**
     * Reads the group owner address through a connection-info query, then adds a DNS-SD service
     * named "WebLink" of type "_wl._tcp" whose record holds the availability, listen port and
     * address. The add result is passed to the optional listener. When no owner address is known,
     * it only logs, and the listener is never called.
     */
    private void registerDnsService(final WifiP2pManager.ActionListener listener) {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "registerDnsService START");

        m_manager.requestConnectionInfo(m_channel, new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                MCSLogger.log(ELogType.eDebug, TAG, "requestConnectionInfo, onConnectionInfoAvailable " + "callback, info: " + info.toString());

                // A null owner address means no group has formed yet, so there is no address to
                // advertise.
                if (info != null && info.groupOwnerAddress != null) {
                    m_ipAddress = info.groupOwnerAddress.getHostAddress();
                    Map<String, String> record = new HashMap<>();
                    record.put("available", "visible");
                    // Reads the TCP/IP port key, which startListening filled in; for example, with
                    // no port given, this advertises "23456".
                    record.put("listenport", m_properties.get(s_propsMap.get(PROP_WIFIDIRECT_PORT)));
                    record.put("address", m_ipAddress);

                    // The new info replaces the stored one, so a later unregisterDnsService
                    // removes this instance.
                    m_dnsServiceInfo = WifiP2pDnsSdServiceInfo.newInstance("WebLink", "_wl._tcp", record);

                    // The registered flag follows the add result, and the caller's listener is
                    // chained after it.
                    m_manager.addLocalService(m_channel, m_dnsServiceInfo, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            MCSLogger.log(ELogType.eDebug, TAG, "addLocalService, onSuccess callback");

                            m_wifiDirectServiceRegistered = true;

                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }

                        @Override
                        public void onFailure(int reason) {
                            MCSLogger.log(ELogType.eError, TAG, "addLocalService, onFailure callback, reason: " + reason);

                            // The flag is set false on failure, so the next connection adds the
                            // service without trying to remove it first.
                            m_wifiDirectServiceRegistered = false;

                            if (listener != null) {
                                listener.onFailure(reason);
                            }
                        }
                    });
                } else {
                    MCSLogger.log(ELogType.eError, TAG,  "requestConnectionInfo, onConnectionInfoAvailable " +
                            "callback, info: "
                            + ((info != null) ? info.toString() : "NULL")
                            + ((info != null)
                                    ? (info.groupOwnerAddress != null
                                        ? ", info.groupOnwerAddress: " + info.groupOwnerAddress.toString() : "NULL")
                                    : "")

                    );
                }
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "registerDnsService END");
    }

    /**
     * Removes the service object last stored by registerDnsService and chains the optional
     * listener. A failed removal keeps the service counted as registered.
     */
    private void unregisterDnsService(final WifiP2pManager.ActionListener listener) {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "unregisterDnsService START");

        m_manager.removeLocalService(m_channel, m_dnsServiceInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "unregisterDnsService, onSuccess callback");

                m_wifiDirectServiceRegistered = false;

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "unregisterDnsService, onFailure callback, reason: " + reason);

                // The service is assumed to still be present, so the next connection tries to
                // remove it again before re-adding.
                m_wifiDirectServiceRegistered = true;

                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "unregisterDnsService END");
    }

    /**
     * Asks the framework to form a P2P group with this device as group owner; on success it marks
     * the group as created and starts peer discovery.
     */
    private void createGroup() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "createGroup START");

        m_manager.createGroup(m_channel,  new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "createGroup, onSuccess callback");

                // Flag the group is created - it will be cleaned when Wi-Fi Direct is disabled
                m_wifiDirectGroupCreated = true;

                // Start discovering peers
                startPeerDiscovery();
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "createGroup, onFailure callback, reason: " + reason);

                // On failure no discovery is started; the next P2P enabled transition retries
                // group creation.
                m_wifiDirectGroupCreated = false;
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "createGroup END");
    }

    /**
     * On success, removal clears the group flag; a failure is only logged, and the flag keeps its
     * previous value.
     */
    private void removeGroup() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure wifi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "removeGroup START");

        m_manager.removeGroup(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() { //There is Group and we removed it.
                MCSLogger.log(ELogType.eDebug, TAG, "removeGroup onSuccess");

                m_wifiDirectGroupCreated = false;
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "removeGroup onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "removeGroup END");
    }

    /**
     * Discovery starts after a group is created and again when an accepted connection closes; the
     * result is only logged.
     */
    private void startPeerDiscovery() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure Wi-Fi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "startPeerDiscovery START");

        m_manager.discoverPeers(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "discoverPeers, onSuccess callback");
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "discoverPeers, onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "startPeerDiscovery END");
    }

    /**
     * Called on disable and whenever the TCP/IP listener accepts a connection; the result is only
     * logged.
     */
    private void stopPeerDiscovery() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure Wi-Fi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "stopPeerDiscovery START");

        m_manager.stopPeerDiscovery(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "stopPeerDiscovery, onSuccess callback");
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "stopPeerDiscovery, onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "stopPeerDiscovery END");
    }

    /**
     * Aborts any pending P2P connection attempt during teardown; the result is only logged.
     */
    private void cancelConnect() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure Wi-Fi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "cancelConnect START");

        m_manager.cancelConnect(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "cancelConnect, onSuccess callback");
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "cancelConnect, onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "cancelConnect END");
    }

    /**
     * Clears any service discovery requests on the channel during teardown; the result is only
     * logged.
     */
    private void clearServiceRequests() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure Wi-Fi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "clearServiceRequests START");

        m_manager.clearServiceRequests(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "clearServiceRequests, onSuccess callback");
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "clearServiceRequests, onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "clearServiceRequests END");
    }

    /**
     * Removes every local service on the channel, including the DNS-SD service added by
     * registerDnsService.
     */
    private void clearLocalServices() {
        if ((m_manager == null) || (m_channel == null)) {   // Ensure Wi-Fi p2p is initialized
            return;
        }

        MCSLogger.log(ELogType.eDebug, TAG, "clearLocalServices START");

        // Clear local services
        m_manager.clearLocalServices(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                MCSLogger.log(ELogType.eDebug, TAG, "clearLocalServices, onSuccess callback");

                // Resetting the flag on success lets the next connection add the service without a
                // removal step first.
                m_wifiDirectServiceRegistered = false;
            }

            @Override
            public void onFailure(int reason) {
                MCSLogger.log(ELogType.eError, TAG, "clearLocalServices, onFailure callback, reason: " + reason);
            }
        });

        MCSLogger.log(ELogType.eDebug, TAG, "clearLocalServices END");
    }


    /**
     * Sits between the TCP/IP listener and the caller's receiver, so discovery is paused while a
     * session is open.
     */
    private final IConnectionReceiver m_connReceiver = new IConnectionReceiver() {
        @Override
        public void OnConnectionEstablished(IMCSConnectionAddress localAddress,
                                            final IMCSConnectionAddress remoteAddress,
                                            final IMCSDataLayer dataLayer,
                                            IMCSMultiPointLayer multiPointLayer) {
            // Discovery stops as soon as a connection is accepted, before the caller sees it.
            stopPeerDiscovery();

            if ((dataLayer != null)) {
                // Each connection gets its own one-shot close hook; with several connections open,
                // the first one to close restarts discovery.
                dataLayer.registerCloseNotification(new IMCSConnectionClosedNotification() {
                    @Override
                    public void onConnectionClosed(IMCSDataLayer connection) {
                        // The hook removes itself first, so it can fire only once for this data
                        // layer.
                        connection.unregisterCloseNotification(this);

                        startPeerDiscovery();
                    }
                });
            }

            // The close hook is in place before the caller gets the connection, so a quick close
            // still restarts discovery.
            if (m_targetReceiver != null) {
                m_targetReceiver.OnConnectionEstablished(localAddress, remoteAddress, dataLayer,
                        multiPointLayer);
            }
        }

        @Override
        public void OnConnectionFailed() {
            // Failures are passed through with no P2P action.
            if (m_targetReceiver != null) {
                m_targetReceiver.OnConnectionFailed();
            }
        }
    };


    /**
     * Declared as an inner class, so it reads and updates the outer class's flags and manager
     * directly.
     */
    private class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
        private static final String TAG = "WiFiDirectBroadcastReceiver";

        WiFiDirectBroadcastReceiver() {
            MCSLogger.log(ELogType.eDebug, TAG, "WiFiDirectBroadcastReceiver START");

            MCSLogger.log(ELogType.eDebug, TAG, "WiFiDirectBroadcastReceiver END");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MCSLogger.log(ELogType.eDebug, TAG, "onReceive callback, action: " + intent.getAction());

            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // When the extra is missing, -1 matches neither state and the broadcast is
                // ignored.
                int wifiState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

                // Acts only when the state differs from m_wifiDirectEnabled, so repeated enabled
                // broadcasts do not recreate the group.
                if (m_wifiDirectEnabled == false && wifiState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    setWifiP2pState(true);
                    wifiDirectCreateGroup();
                } else if (m_wifiDirectEnabled && wifiState == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    setWifiP2pState(false);
                    wifiDirectDestroyGroup();
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Without a manager, neither the connection info nor the DNS-SD service can be
                // queried.
                if (m_manager == null) {
                    return;
                }

                // Get the network info (information about the p2p connection, not the group creation)
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                MCSLogger.log(ELogType.eDebug, TAG, "onReceive callback, m_wifiDirectConnected: " +
                        m_wifiDirectConnected + ", networkInfo.isConnected(): " + networkInfo.isConnected());

                // On a change to connected, the service is advertised again so its record carries
                // the current group owner address; a disconnect only clears the flag.
                if (m_wifiDirectConnected == false && networkInfo.isConnected()) {
                    // We are connected with the party
                    setWifiP2pConnectedState(true);

                    // An existing registration is removed first, and the new one is added only
                    // after removal succeeds; if removal fails, no service is re-added for this
                    // connection.
                    if (m_wifiDirectServiceRegistered) {
                        unregisterDnsService(new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                // registerDnsService is passed a null listener, so its outcome
                                // shows only in the log and the registered flag.
                                registerDnsService(null);
                            }

                            @Override
                            public void onFailure(int reason) {
                                // NOP
                            }
                        });
                    } else {
                        registerDnsService(null);
                    }
                } else if (m_wifiDirectConnected && networkInfo.isConnected() == false) {
                    // We have been disconnected from the party
                    setWifiP2pConnectedState(false);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                // Nothing to do
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // The peer list is only logged; this code never connects to the reported peers.
                m_manager.requestPeers(m_channel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        MCSLogger.log(ELogType.eDebug, TAG, "onPeersAvailable callback, peers size: " + peers.getDeviceList().size());
                    }
                });
            }
        }
    }

}
