/*
 * Runs the server side of the link by building a ConnectionManager, wrapping it in a
 * WLConnectionManager, and handing that wrapper to an authentication handler. startServer
 * registers a TCP socket method and an Android accessory (AOA) method, each chosen from the
 * properties map, as its own scenario, then initializes the manager and scans with both methods.
 * Scan callbacks connect a found device only while nothing is connected, and disconnect devices
 * this class connected when they are lost. State changes from the wrapper are reduced to connected
 * or disconnected transitions, which are reported to IServerListener and to EventLogger.
 */
package com.solrelio.weblinkmultilaser.service;

import android.content.Context;

import com.solrelio.mcs.accessory.android.AndroidAccessoryConnectionMethod;
import com.solrelio.mcs.accessory.android.AndroidAccessoryFilter;
import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmethods.ServerSocketConnectionMethod;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.mcs.utils.android.WLSerializer;
import com.solrelio.weblink.core.WLConnectionManager;
import com.solrelio.weblink.core.WLScenarioConnection;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.service.authentication.IServerAuthenticationNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WLServer implements WLConnectionManager.ConnectionStateChangedDelegate, IDeviceScanningNotification {
    private static final String TAG = "WLServer";

    private final Context m_context;
    private final IServerListener m_listener;

    private WLVirtualConnectionHandlerImpl m_virtualConnectionHandlerImpl;

    private WLServiceAuthenticationHandler m_authenticationHandler;

    final private static String PROP_APPEND_MTP = "_mtp";

    /**
     * The AOA defaults below are mostly null, so only the model string is filled in when defaults
     * are used.
     */
    private static final int DEFAULT_CONNECTION_METHOD_PRIORITY = 1;
    private static final String DEFAULT_AOA_MANUFACTURER = null;
    private static final String DEFAULT_AOA_MODEL = "weblinkClient";
    private static final String DEFAULT_AOA_VERSION = null;
    private static final String DEFAULT_AOA_DESCRIPTION = null;
    private static final String DEFAULT_AOA_URL = null;
    private static final String DEFAULT_AOA_SERIAL = null;
    private static final String DEFAULT_AOA_MANUFACTURER_MTP = null;
    private static final String DEFAULT_AOA_MODEL_MTP = "smartlinkClient";
    private static final String DEFAULT_AOA_VERSION_MTP = null;
    private static final String DEFAULT_AOA_DESCRIPTION_MTP = null;
    private static final String DEFAULT_AOA_URL_MTP = null;
    private static final String DEFAULT_AOA_SERIAL_MTP = null;

    private Map<String, String> m_properties = null;

    private List<PeerDevice> m_connectedDevices = new ArrayList<>();

    private ConnectionManager m_connectionManager;
    private WLConnectionManager m_wlConnectionManager;
    /**
     * Set once both methods are registered, so a later startServer after stopServer reuses them
     * instead of registering them again.
     */
    private boolean m_isConnectionmanagerInitialized = false;

    /**
     * Selects the keys suffixed with _mtp and the MTP default set in prepareAoaMethod.
     */
    private boolean m_useMtp = false;
    private boolean m_serverStarted;
    private boolean m_isConnected = false;
    private int m_numberOfConnects = 0;


    public WLServer(IServerListener listener, DeviceIdentity deviceIdentity,
            WLVirtualConnectionHandlerImpl virtualConnectionHandlerImpl, Context context) {
        MCSLogger.log(TAG, "WLServer(): ");
        m_serverStarted = false;
        m_listener = listener;
        m_virtualConnectionHandlerImpl = virtualConnectionHandlerImpl;

        // Create authentication handler
        m_authenticationHandler = new WLServiceAuthenticationHandler(deviceIdentity);

        m_context = context;

        m_connectionManager = new ConnectionManager();
        // Scanning callbacks are registered on this instance before any scan can start in
        // startServer.
        m_connectionManager.setSerializer(new WLSerializer(m_context, "ConnectionManager"));
        m_connectionManager.registerScanningNotification(this);

        m_wlConnectionManager = new WLConnectionManager(
                m_connectionManager, 16);
        m_wlConnectionManager.setStateChangeDelegate(this);

        // The authentication handler works on the wrapper, not on the raw ConnectionManager.
        m_authenticationHandler.setWLConnection(m_wlConnectionManager);
    }

    boolean startServer(HashMap<String, String> propertiesMap) {
        MCSLogger.log(TAG, "startServer(): ");
        boolean bIsStarted = m_serverStarted;

        m_properties = propertiesMap;

        if (!m_serverStarted) {
            prepareConnectionManager(propertiesMap);
            boolean initResult = m_connectionManager.init();
            // Inside this branch bIsStarted is false, so the started flag equals the init result.
            // Both scans are still requested even if init failed.
            m_serverStarted = bIsStarted || initResult;
            m_connectionManager.scanDevices("AOA",
                    false);

            m_connectionManager.scanDevices("ServerSocket",
                    false);
        }

        // A second call while already started skips setup but logs the start event again.
        if(m_serverStarted) {
            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_SERVER_ACTIVE);
        }else{
            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVER_ACTIVE);
        }
        return m_serverStarted;
    }

    public void stopServer() {
        MCSLogger.log(TAG, "stopServer(): ");
        // The WL wrapper is terminated before the ConnectionManager beneath it. The end event is
        // logged even when the server was not running.
        if (m_serverStarted) {
            m_serverStarted = false;
            m_wlConnectionManager.terminate();
            m_connectionManager.terminate();
        }

        EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVER_ACTIVE);
    }

    @Override
    public synchronized void onConnectionStateChanged(WLConnectionManager connectionManager) {
        // Only transitions are reported: a callback that leaves the connected state unchanged
        // produces no listener call or event.
        boolean bWasConnected = m_isConnected;
        m_isConnected = m_wlConnectionManager.isConnected();
        MCSLogger.log(TAG, "onConnectionStateChanged(): isConnected=" + m_isConnected);

        if (!bWasConnected && m_isConnected) {
            m_listener.onConnectionEstablished(connectionManager);

            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_CLIENT_CONNECTED);
        } else if (bWasConnected && !m_isConnected) {
            m_listener.onConnectionClosed(connectionManager);

            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CLIENT_CONNECTED);
        }
    }


    private void registerMethod(ConnectionMethod method) {
        // A null method, such as the socket method when TCP is disabled, is skipped and gets no
        // scenario.
        if (method != null) {
            MCSLogger.log(TAG, "registerMethod(): " + method.getConnectionMethodID());
            m_connectionManager.registerConnectionMethod(method);

            // Add the connection method as a separate scenario.
            String methodId = method.getConnectionMethodID();
            // Each method gets its own scenario at the same priority, whose only next step is that
            // method. The WLScenarioConnection uses the method id for both of its names.
            ConnectionScenario scenario = new ConnectionScenario(
                    DEFAULT_CONNECTION_METHOD_PRIORITY, methodId, m_connectionManager);
            scenario.addNextStepConnectionMethod(methodId);
            m_connectionManager.addScenario(scenario);
            WLScenarioConnection scenarioConnection = new WLScenarioConnection(scenario,
                    methodId, methodId);
            m_wlConnectionManager.addScenarioConnection(scenarioConnection);
        }
    }

    private void prepareConnectionManager(HashMap<String, String> propertiesMap) {
        MCSLogger.log(TAG, "prepareConnectionManager(): ");
        // Returns early on later starts, while init and scanning in startServer still run again.
        if (m_isConnectionmanagerInitialized) {
            return;
        }

        // Methods already present while the flag is unset means something registered them outside
        // this path, so setup refuses to add duplicates.
        if (m_connectionManager.getAllConnectionMethods().size() > 0) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG,
                    "connection manager already has connection methods");
            throw new IllegalStateException(
                    "connection manager already has connection methods");
        }

        ConnectionMethod method;

        // The socket method is registered before the AOA method.
        method = prepareSocketConnectionMethod(propertiesMap);
        registerMethod(method);

        method = prepareAoaMethod(propertiesMap);
        registerMethod(method);

        m_isConnectionmanagerInitialized = true;
    }

    private ConnectionMethod prepareSocketConnectionMethod(HashMap<String, String> propertiesMap) {
        MCSLogger.log(TAG, "prepareSocketConnectionMethod(): ");
        final int DEFAULT_TCPIP_BROABCAST_PORT = 51729;

        // Check if the tcpip connections should be allowed
        ServerSocketConnectionMethod method = null;
        // A missing key enables TCP, while any value other than "yes" in any case (for example
        // "true") disables it.
        String enable_tcpip = propertiesMap.get("enable_tcpip");
        if (enable_tcpip == null) {
            enable_tcpip = "yes";
        }
        if ("yes".equalsIgnoreCase(enable_tcpip)) {
            String broadcast, server_name, portString;

            broadcast = propertiesMap.get("tcpip_broadcast");
            server_name = propertiesMap.get("server_name");
            portString = propertiesMap.get("tcpip_listen_port");

            if (broadcast == null) {
                broadcast = "no";
            }
            if (server_name == null) {
                server_name = "WLServer Android";
            }
            int port;
            if (portString != null) {
                // A non-numeric port throws NumberFormatException, which propagates out of
                // startServer.
                port = Integer.parseInt(portString);
            } else {
                port = 12345;
            }

            // Broadcast is on only for a case-insensitive "yes", for example "YES" gives true and
            // a missing key gives false.
            boolean broadcastFlag = "yes".equalsIgnoreCase(broadcast);
            method = new ServerSocketConnectionMethod(port, server_name, null,
                    DEFAULT_TCPIP_BROABCAST_PORT, broadcastFlag);
        }

        return method;
    }

    private ConnectionMethod prepareAoaMethod(HashMap<String, String> propertiesMap) {
        MCSLogger.log(TAG, "prepareAoaMethod(): ");

        String enable_aoa = propertiesMap.get("enable_aoa");

        String aoa_manufacturer = propertiesMap.get(m_useMtp ? "aoa_manufacturer_mtp"
                : "aoa_manufacturer");

        String aoa_model = propertiesMap.get(m_useMtp ? "aoa_model_mtp"
                : "aoa_model");

        String aoa_version = propertiesMap.get(m_useMtp ? "aoa_version_mtp"
                : "aoa_version");

        String aoa_description = propertiesMap.get(m_useMtp ? "aoa_description_mtp"
                : "aoa_description");

        String aoa_url = propertiesMap.get(m_useMtp ? "aoa_url_mtp"
                : "aoa_url");

        String aoa_serial = propertiesMap.get(m_useMtp ? "aoa_serial_mtp"
                : "aoa_serial");

        // Fall back to defaults when neither manufacturer nor model is set
        if ((aoa_manufacturer == null || aoa_manufacturer.isEmpty())
                && (aoa_model == null || aoa_model.isEmpty())) {
            //Use defaults
            if (m_useMtp) {
                aoa_manufacturer = DEFAULT_AOA_MANUFACTURER_MTP;
                aoa_model = DEFAULT_AOA_MODEL_MTP;
                aoa_version = DEFAULT_AOA_VERSION_MTP;
                aoa_description = DEFAULT_AOA_DESCRIPTION_MTP;
                aoa_url = DEFAULT_AOA_URL_MTP;
                aoa_serial = DEFAULT_AOA_SERIAL_MTP;
            } else {
                aoa_manufacturer = DEFAULT_AOA_MANUFACTURER;
                aoa_model = DEFAULT_AOA_MODEL;
                aoa_version = DEFAULT_AOA_VERSION;
                aoa_description = DEFAULT_AOA_DESCRIPTION;
                aoa_url = DEFAULT_AOA_URL;
                aoa_serial = DEFAULT_AOA_SERIAL;
            }
        }

        // Create the aoa connection method
        AndroidAccessoryConnectionMethod aoaMethod = new AndroidAccessoryConnectionMethod(
                m_context, aoa_manufacturer, aoa_model, aoa_version,
                aoa_description, aoa_url, aoa_serial);

        // Replace the default filter with the configured filters
        List<AndroidAccessoryFilter> aoaFilters = WLServiceSettings.instance
                .getAoaFilterList();
        // The filter at index 0 is dropped only when configured filters exist. Otherwise the
        // method keeps the filter it was constructed with.
        if (aoaFilters != null && aoaFilters.size() > 0) {
            aoaMethod.removeAccessoryFilter(aoaMethod.getAccessoryFilter(0));
            for (AndroidAccessoryFilter filter : aoaFilters) {
                aoaMethod.addAccessoryFilter(filter);
            }
        }
        return aoaMethod;
    }

    public DeviceIdentity getPeerDeviceIdentity() {
        // Falls back to a fresh, empty DeviceIdentity when no handler exists.
        return m_authenticationHandler != null ? m_authenticationHandler.getPeerDeviceIdentity()
                : new DeviceIdentity();
    }

    /**
     * Returns whether the server is started.
     */
    public boolean isStarted() {
        return m_serverStarted;
    }

    /**
     * Gets whether a client is connected.
     */
    public boolean isConnected() {
        return m_isConnected;
    }

    /**
     * This method is used to set a notification for authentication.
     */
    public void registerServerAuthenticationNotification(
            IServerAuthenticationNotification notificationReceiver) {
        MCSLogger.log(TAG, "registerServerAuthenticationNotification(): ");
        m_authenticationHandler.registerNotification(notificationReceiver);
    }

    public void setIdentity(DeviceIdentity identity) {
        MCSLogger.log(TAG, "setIdentity(): ");
        if (m_authenticationHandler != null) {
            m_authenticationHandler.setIdentity(identity);
        }
    }

    WLConnectionManager getWLConnectionManager() {
        return m_wlConnectionManager;
    }

    @Override
    public boolean onDeviceFound(PeerDevice device) {
        // Connect device
        if (!m_wlConnectionManager.isConnected()
                && m_connectionManager.connectDevice(device)) {
            m_connectedDevices.add(device);
        }
        return true;
    }

    @Override
    public void onDeviceLost(PeerDevice device) {
        // Breaking right after remove leaves the loop before the iterator runs again, which avoids
        // a ConcurrentModificationException. Only devices connected by onDeviceFound are
        // disconnected.
        for (PeerDevice peerDevice : m_connectedDevices) {
            if (peerDevice.equals(device)) {
                m_connectedDevices.remove(peerDevice);
                // Disconnect
                m_connectionManager.disconnectDevice(device);
                break;
            }
        }
    }

    @Override
    public boolean onDeviceScanningBegin(String connMethodID) {
        // Returns true for every method id.
        return true;
    }

    @Override
    public void onDeviceScanningEnd(String connMethodID) {
    }
}
