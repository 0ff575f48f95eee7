/*
 * Accepts incoming connections and routes them. When a transport connection is established, it
 * builds one shared MTP layer on first use, with an optional gateway above it, and attaches that
 * layer to the new data layer. The MTP layer then reports connection requests. Requests bound to
 * the wildcard address on the configured WebLink port become the WebLink data channel handed to
 * the target receiver, and requests on other ports become virtual connections. Closing the
 * underlying data layer tears down all MTP connections. setGatewayEnabled only has an effect if it
 * is called before the first established connection.
 */
package com.solrelio.weblinkmultilaser.connections;

import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.IResolveAddressRequestedNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.gateway.GatewayLayerBase;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.mtp.MTPLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.weblinkmultilaser.service.WLVirtualConnectionHandlerImpl;

public class MTPConnectionListener implements IConnectionReceiver,
        IMCSMultiPointLayerNotification, IMCSDataLayerNotification {

    private final static String TAG = "MTPConnectionListener";
    public final static int MTP_LISTEN_PORT = 8776;
    public final static int HTTP_PORT = 8;

    /**
     * Receives the WebLink-port connection point and any connection-failure report.
     */
    private IConnectionReceiver m_targetReceiver;
    /**
     * Created on the first OnConnectionEstablished and reused for every later data layer; it stays
     * null until then or after a failed creation.
     */
    private MTPLayer m_mtpLayer;
    private GatewayLayerBase m_gateway;
    private int m_wlPortNumber;
    private WLVirtualConnectionHandlerImpl m_virtualConnectionHandler;
    /**
     * Read only at the moment the MTP layer is first created.
     */
    private boolean m_isGatewayEnabled;
    /**
     * Holds the connection point of the latest WebLink-port request; each new request overwrites
     * it.
     */
    private IMCSDataLayer m_wlDataLayer;

    public MTPConnectionListener(IConnectionReceiver targetReceiver,
            WLVirtualConnectionHandlerImpl vHandler, int wlPortNumber) {
        m_targetReceiver = targetReceiver;
        m_wlPortNumber = wlPortNumber;
        m_virtualConnectionHandler = vHandler;
    }

    @Override
    public boolean newConnectionRequested(IMCSMultiPointLayer layer,
                                          IMCSConnectionAddress remoteAddress, IMCSConnectionAddress localAddress,
                                          byte[] initialData) {
        if(localAddress instanceof TCPIPAddress) {
            TCPIPAddress tcpipAddress = (TCPIPAddress) localAddress;
            if(tcpipAddress.getAddress().getHostAddress().equals("0.0.0.0")) {
                if(tcpipAddress.getPort() != m_wlPortNumber) {
                    IMCSDataLayer conn = null;
                    boolean success = true;
                    try {
                        // The point is created on the layer that raised the request, not on
                        // m_mtpLayer.
                        conn = layer.createConnectionPoint(remoteAddress, localAddress);
                    } catch (MCSException e) {
                        success = false;
                    }

                    // This runs even when creation threw; in that case conn is null and the method
                    // returns false.
                    m_virtualConnectionHandler.openVirtualConnection(remoteAddress, localAddress, conn);
                    return success;
                } else { // connection on the WebLink port
                    try {

                        // This depends on m_mtpLayer having been built by an earlier
                        // OnConnectionEstablished.
                        m_wlDataLayer = m_mtpLayer.createConnectionPoint(
                                remoteAddress, localAddress);
                        m_targetReceiver.OnConnectionEstablished(
                                remoteAddress, localAddress,
                                m_wlDataLayer, m_mtpLayer);
                        return true;
                    } catch (MCSException e) {
                        // After logging, control falls through to return false.
                        MCSLogger.log(TAG,
                                "Failed to create a ConnetionPoint!", e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * The handler takes remote before local, so the two addresses are passed in swapped order
     * relative to this callback.
     */
    @Override
    public void onConnectionClosed(IMCSDataLayer data, IMCSConnectionAddress addressLocal, IMCSConnectionAddress addressRemote) {
        m_virtualConnectionHandler.closeVirtualConnection(addressRemote, addressLocal);
    }

    @Override
    public void OnConnectionEstablished(IMCSConnectionAddress addressLocal, IMCSConnectionAddress addressRemote, IMCSDataLayer dataLayer, IMCSMultiPointLayer connectionLayer) {
        // Registering first makes onConnectionClosed(dataLayer) fire for this transport so the MTP
        // layer can be detached later.
        dataLayer.registerNotification(this);
        if (m_mtpLayer == null) {
            try {
                // The shared buffer pool is set up only once, before the MTP layer is constructed.
                if (!MemoryPool.isInitialized()) {
                    MemoryPool.init(MemoryPool.BufferSizeBig,
                            MemoryPool.BufferCount);
                }

                m_mtpLayer = new MTPLayer();
                m_mtpLayer.registerNotification(this);

                // The gateway sits above the MTP layer and is also registered for its
                // address-resolution notifications.
                if (m_isGatewayEnabled) {
                    m_gateway = new GatewayLayerBase();
                    m_gateway.attachToLayer(m_mtpLayer);
                    m_mtpLayer
                            .RegisterNotification((IResolveAddressRequestedNotification) m_gateway);
                }

            } catch (MCSException e) {
                MCSLogger.log(TAG, "error creating MTP Layer", e);
                // Resetting to null skips the attach below and makes the next established
                // connection retry the creation.
                m_mtpLayer = null;
            }
        }

        if (m_mtpLayer != null) {
            // Each established data layer is attached to the same MTP layer, and the handler is
            // told only after that attach.
            m_mtpLayer.attachToLayer(dataLayer);
            m_virtualConnectionHandler.notifyForOnConnectionEstablished();
        }
    }

    public void setGatewayEnabled(boolean enabled) {
        m_isGatewayEnabled = enabled;
    }

    /*****************************************************
     implementation of IMCSDataLayerNotification
     *****************************************************/
    @Override
    public void onDataReceived(IMCSDataLayer dataLayer) {
        // do nothing here!!!
    }

    /**
     * This closes every MTP connection before detaching the transport. m_mtpLayer is kept so the
     * next established connection reuses it.
     */
    @Override
    public void onConnectionClosed(IMCSDataLayer dataLayer) {
        if (m_mtpLayer == null) {
            return;
        }
        m_mtpLayer.closeConnections();
        m_mtpLayer.detachFromLayer(dataLayer);
        m_virtualConnectionHandler.notifyForOnConnectionClosed();
    }

    @Override
    public void OnConnectionFailed() {
        m_targetReceiver.OnConnectionFailed();
    }
}
