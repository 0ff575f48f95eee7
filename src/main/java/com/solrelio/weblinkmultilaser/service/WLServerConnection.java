package com.solrelio.weblinkmultilaser.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.IResolveAddressRequestedNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.gateway.GatewayLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.mcs.mtp.MTPLayer;
import com.solrelio.mcs.protocoldetector.EDetectedProtocolType;
import com.solrelio.mcs.protocoldetector.IProtocolDetectedNotification;
import com.solrelio.mcs.protocoldetector.ProtocolDetector;
import com.solrelio.weblink.core.IWLVirtualConnectionHandlerNotification;
import com.solrelio.weblink.core.WebLinkConnection;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.IWLConnection;

import java.util.Map;

/**
 * An implementation of {@link IWLConnection}
 */
@Deprecated
class WLServerConnection implements IWLConnection, IWLVirtualConnectionHandlerNotification,
        IMCSMultiPointLayerNotification, IProtocolDetectedNotification,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** TAG used in the logging */
    private static final String TAG = "WLServerConnection";

    /** The implementation of the IWLVirtualConnectionHandler */
    private WLVirtualConnectionHandlerImpl m_virtualConnectionHandlerImpl;

    /** The MTP layer */
    protected MTPLayer m_mtpLayer;

    /** MCS Gateway layer */
    protected GatewayLayerBase m_gateway;

    /** The server event listener */
    private IServerListener m_listener;

    /** Shared preferences */
    SharedPreferences m_preferences;

    /** Local address used for virtual connections */
    protected String m_localAddress;

    /** The WebLink (MTP) port */
    protected int m_wlPort;

    /** Specify if the gateway is enable for the MCS. */
    protected boolean m_gatewayEnabled;

    /** The protocol detector */
    protected ProtocolDetector m_protocolDetector;

    /** Connection properties */
    private Map<String, String> m_properties;

    /** The data layer the connection is attached to */
    private IMCSDataLayer m_dataLayer;

    /** The WebLink connection that will handle commands */
    private WebLinkConnection m_connection;

    /**
     * Creates a new instance of the {@code WLServerConnection} class.
     * @param listener An event listener
     * @deprecated
     */
    @Deprecated
    public WLServerConnection(IServerListener listener) {
        // Passing null properties leaves the MTP port at 8776 and the gateway disabled.
        this(null, listener);
    }

    /**
     * Creates a new instance of the {@code WLServerConnection} class.
     * @param properties the parameters from the client
     * @param listener An event listener
     * @deprecated
     */
    @Deprecated
    public WLServerConnection(Map<String, String> properties, IServerListener listener) {
        // A null handler means incoming virtual connection requests are ignored.
        this(properties, listener, null);
    }

    /**
     * Creates a new instance of the {@code WLServerConnection} class.
     * @param properties the parameters from the client
     * @param listener An event listener
     * @param virtualConnectionHandlerImpl Implementation of the IWLVirtualConnectionHandler interface
     * @deprecated
     */
    @Deprecated
    public WLServerConnection(
            Map<String, String> properties,
            IServerListener listener,
            WLVirtualConnectionHandlerImpl virtualConnectionHandlerImpl) {
        m_listener = listener;
        m_dataLayer = null;
        m_connection = null;
        m_properties = properties;
        m_virtualConnectionHandlerImpl = virtualConnectionHandlerImpl;
        m_mtpLayer = null;
        m_gateway = null;

        ////////////// read common settings

        // Get local address
        Context context = WLServiceImpl.getInstance().getContext();
        if (context != null) {
            m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (m_preferences != null) {
                // Registering here keeps m_localAddress in step with later edits to the
                // preference. The listener is only registered when m_preferences is non-null,
                // which is what lets onSharedPreferenceChanged use it.
                m_preferences.registerOnSharedPreferenceChangeListener(this);
                m_localAddress = m_preferences.getString(
                        "virtual_connection_local_address",
                        "0.0.0.0");
            }
            else {
                m_localAddress = "0.0.0.0";
            }
        }
        else {
            m_localAddress = "0.0.0.0";
        }

        // Initialize weblink port to the default one
        m_wlPort = 8776;
        m_gatewayEnabled = false;

        // The memory pool is process-wide, so it is initialized only once. If initialization
        // fails, construction still goes on after logging.
        if (!MemoryPool.isInitialized()) {
            try {
                MemoryPool
                        .init(MemoryPool.BufferSizeBig,
                                MemoryPool.BufferCount);
            } catch (MCSException e) {
                MCSLogger.log(TAG, "Failed to initialize memory buffer!", e);
            }
        }

        ////////////// Read settings

        if (m_properties != null) {
            // A present "mtp_port" overrides the default. A null or non-numeric value, such as
            // "abc", is logged and the port stays 8776.
            if (m_properties
                    .containsKey("mtp_port")) {
                String portString = m_properties
                        .get("mtp_port");
                try {
                    if (portString != null) {
                        m_wlPort = Integer.parseInt(portString);
                    }
                } catch (NumberFormatException e) {
                    MCSLogger.log(TAG, "Failed parsing MTP port: "
                            + portString, e);
                }
            }

            if (m_properties
                    .containsKey("mcs_enable_gateway")) {
                String gatewayEnabledStr = m_properties
                        .get("mcs_enable_gateway");
                // Only the exact string "YES" enables the gateway. Values like "yes" or "true"
                // leave it disabled.
                m_gatewayEnabled = gatewayEnabledStr != null
                        && gatewayEnabledStr
                        .equals("YES");
            }
        }

        ////////////// initialize the MTP layer

        // Initialize the object for the MTP layer
        try {
            m_mtpLayer = new MTPLayer();
            m_mtpLayer.registerNotification(this);

            // The gateway is first attached on top of the MTP layer. It is then registered for the
            // MTP layer's address-resolution requests.
            if (m_gatewayEnabled) {
                m_gateway = new GatewayLayerBase();
                m_gateway.attachToLayer(m_mtpLayer);
                // This is a separate registration from the one above. It routes address-resolution
                // requests to the gateway rather than to this object.
                m_mtpLayer.RegisterNotification((IResolveAddressRequestedNotification) m_gateway);
            }
        }
        catch (MCSException e) {
            MCSLogger.log(TAG, "Failed to create MTP layer!", e);
            // After a failure m_mtpLayer is null, so code using it must check for null.
            m_mtpLayer = null;
        }

        // The detector reports its result back to this object through OnProtocolDetected.
        m_protocolDetector = new ProtocolDetector(this);
    }

    /**
     * Attaches the protocol detector to the given data layer
     * @return {@code true} if the layer is not null; otherwise {@code false}
     */
    public synchronized boolean connect(IMCSDataLayer layer) {

        boolean bSuccess = false;
        if (layer != null) {
            // From here on, data flows through the protocol detector, so m_dataLayer refers to the
            // detector and not to the raw layer.
            m_protocolDetector.attach(layer);
            // A null layer leaves the current state untouched and returns false.
            m_dataLayer = m_protocolDetector;
            bSuccess = true;
        }

        return bSuccess;
    }

    /** @return true if there is connection opened */
    public boolean isConnected() {
        return m_connection != null;
    }

    /**
     * Indicates whether the handler can accept a new command for processing. Derived classes
     * can override this method to implement custom logic
     * @return {@code true} if the connection can send and no command with ID 1 is queued; otherwise {@code false}
     */
    public boolean canSendFrame() {
        // The field is read once into a local so the null check and the calls see the same object.
        // This matters because this method is not synchronized.
        WebLinkConnection connection = m_connection;
        // True when the connection is open, can send and has no command with ID 1 in the queue
        return connection != null && connection.canSendCommand() && !connection.hasCommand(FillRectangleCommand.ID);
    }

    public synchronized void disconnect() {
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.solrelio.weblink.core.commandhandling.IWLConnection#sendCommand
     * (com.solrelio.weblink.core.commandhandling.Command)
     */
    @Override
    public boolean sendCommand(Command command) {
        boolean success = false;
        // A local copy is used so a concurrent change of m_connection cannot slip in between the
        // null check and the send.
        WebLinkConnection connection = m_connection;
        if (connection != null) {
            success = connection.sendCommand(command);
        }
        // The send event is counted only for commands actually accepted by the connection.
        if (success) {
            EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_SEND_COMMAND);
        }
        return success;
    }

    public boolean removeCommandsWithID(int commandID) {
        boolean bRemoved = false;
        // With no open connection nothing is removed and false is returned.
        WebLinkConnection connection = m_connection;
        if (connection != null) {
            bRemoved = connection.removeCommandsWithID(commandID);
        }
        return bRemoved;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.solrelio.weblink.core.commandhandling.IWLConnection#registerHandler
     * (short, com.solrelio.weblink.core.commandhandling.ICommandHandler)
     */
    @Override
    public void registerHandler(short nCommandID, ICommandHandler handler) {
        // Null handlers are ignored. Without an open connection the registration is dropped rather
        // than kept for later.
        if (handler != null) {
            WebLinkConnection connection = m_connection;
            if (connection != null) {
                connection.registerHandler(nCommandID, handler);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.solrelio.weblink.core.commandhandling.IWLConnection#unregisterHandler
     * (com.solrelio.weblink.core.commandhandling.ICommandHandler)
     */
    @Override
    public void unregisterHandler(ICommandHandler handler) {
        // Null handlers and calls made without an open connection are silently ignored.
        if (handler != null) {
            WebLinkConnection connection = m_connection;
            if (connection != null) {
                connection.unregisterHandler(handler);
            }
        }
    }

    @Override
    public synchronized void OnProtocolDetected(EDetectedProtocolType detectedType) {
    }

    @Override
    public void onVirtualConnectionRequested(IMCSConnectionAddress targetAddress, IMCSConnectionAddress sourceAddress,
            IMCSDataLayer connection) {

        // Virtual connection requests are dropped when no handler implementation was supplied.
        if (m_virtualConnectionHandlerImpl != null) {
            m_virtualConnectionHandlerImpl.openVirtualConnection(targetAddress, sourceAddress, connection);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the local address key is tracked. Changes to other preferences are ignored.
        if ("virtual_connection_local_address".equals(key)) {
            m_localAddress = m_preferences.getString("virtual_connection_local_address",
                    "0.0.0.0");
        }
    }

    @Override
    public synchronized boolean newConnectionRequested(IMCSMultiPointLayer layer,
            IMCSConnectionAddress remote, IMCSConnectionAddress local, byte[] pInitData) {
        // Returning false declines every new connection request from the multipoint layer.
        return false;
    }

    @Override
    public void onClientConnected(WebLinkConnection connection) {
        // No implementation needed
    }

    @Override
    public void onClientDisconnected(WebLinkConnection connection) {
        // No implementation needed
    }

    @Override
    public void onConnectionClosed(final IMCSDataLayer sourceFace, IMCSConnectionAddress local,
            IMCSConnectionAddress remote) {
        // No implementation needed
    }
}
