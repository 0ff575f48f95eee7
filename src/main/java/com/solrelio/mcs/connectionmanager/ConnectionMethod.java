/*
 * Keeps a map from connected peer devices to their data layers for one connection transport, which
 * concrete subclasses supply through the abstract start, scan, connect and authorize methods.
 * Subclasses call addConnection when a link comes up; the base class then registers itself for the
 * layer's close notification, so a layer that closes removes its own entry through
 * onConnectionClosed. Each change to the map is reported to the single
 * IConnectionMethodNotification listener, if one is set. Devices are matched with
 * PeerDevice.equals, which compares only method ID and address, and the methods that touch the map
 * are synchronized on the instance.
 */
package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the base connection method
 */

public abstract class ConnectionMethod implements IMCSConnectionClosedNotification {
    private static final String TAG = "ConnectionMethod";
    private String m_displayName;
    private int m_priority;

    private boolean m_isStarted;
    /**
     * Only stored and returned here; no code in this class reads it to decide anything.
     */
    private boolean m_isAutoConnect;
    private IConnectionMethodNotification m_notification;

    /**
     * Holds at most one layer per device, because addConnection skips any device that is already
     * present.
     */
    private HashMap<PeerDevice, IMCSDataLayer> m_connectionMap = new HashMap<>();
    /**
     * Handed out by reference from getPredefinedDevices, so callers change this list directly and
     * without the instance lock.
     */
    private ArrayList<PeerDevice> m_predefinedDevices = new ArrayList<>();


    @Override
    public void onConnectionClosed(IMCSDataLayer layer) {
        // The layer has already closed itself, so the layer overload only unregisters, notifies
        // and drops the entry, and does not call closeConnection again.
        removeConnection(layer);
    }

    // call by the child classes when an incoming connection is established
    // or outgoing connection is established
    protected synchronized boolean addConnection(PeerDevice device, IMCSDataLayer layer) {
        boolean requestConnectionResult = true;
        boolean alreadyPresent = false;
        Set<Map.Entry<PeerDevice,IMCSDataLayer>> connections = m_connectionMap.entrySet();
        for(Map.Entry<PeerDevice,IMCSDataLayer> e : connections) {
            if (e.getKey().equals(device)) {
                alreadyPresent = true;
                // Re-adding the same layer object for a device leaves it open; only a second,
                // different layer is closed.
                if (null != layer && e.getValue() != layer)
                    layer.closeConnection();
                break;
            }
        }
        // A duplicate device keeps its first layer. A different new layer is closed, and is neither
        // stored nor registered for close notification.
        if (alreadyPresent) {
            MCSLogger.log(TAG, "addConnection(): alreadyPresent");
        }
        // add only if missing
        if (!alreadyPresent && null != layer) {
            m_connectionMap.put(device, layer);
            // register for notification
            layer.registerCloseNotification(this);
            // The method returns the listener's answer; it is true when there is no listener, when
            // the device was already present, or when layer is null.
            if (null != m_notification)
                requestConnectionResult = m_notification.onDeviceConnected(this, device, layer);
        }
        return requestConnectionResult;
    }

    public ConnectionMethod() {

    }

    public abstract String getConnectionMethodID();

    protected abstract String getSystemName();

    /**
     * this function must be overridden by the subclasses.
     * @return true if the method was successfully started.
     */
    public abstract boolean start();

    /**
     * this function must be overridden by the subclasses.
     */
    public abstract void stop();

    /**
     * this function must be overridden by the subclasses.
     */
    public abstract boolean isAvailable();

    /**
     * Returns null when no entry matches the device.
     */
    public synchronized IMCSDataLayer getLayer(PeerDevice device) {
        IMCSDataLayer layer = null;
        Set<Map.Entry<PeerDevice,IMCSDataLayer>> connections = m_connectionMap.entrySet();
        for(Map.Entry<PeerDevice,IMCSDataLayer> e : connections) {
            if (e.getKey().equals(device)) {
                layer = e.getValue();
                break;
            }
        }
        return layer;
    }

    public synchronized boolean isConnected(PeerDevice device) {
        boolean isConnected = false;
        Set<Map.Entry<PeerDevice, IMCSDataLayer>> connections = m_connectionMap.entrySet();
        for (Map.Entry<PeerDevice, IMCSDataLayer> e : connections) {
            if (e.getKey().equals(device)) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }
    // starts the connection to the remote device
    public abstract boolean connectDevice(PeerDevice device);

    // disconnects from the remote device
    protected abstract boolean disconnectDevice(PeerDevice device);

    public abstract boolean scanDevices(IDeviceScanningNotification scanningNotifications, boolean refreshDevices);

    protected abstract boolean stopScan();

    public abstract PeerDevice getDeviceForAddress(IMCSConnectionAddress address);

    protected abstract boolean authorizeDevice(PeerDevice device, String userDisplayName);

    protected abstract boolean deauthorizeDevice(PeerDevice device);

    /**
     * The device must not be null, because its toString is logged first; returns false when no
     * entry matches.
     */
    protected synchronized boolean removeConnection(PeerDevice device) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "removeConnection(): [" + device.toString() + "]");

        boolean isRemoved = false;

        IMCSDataLayer layer = null;
        PeerDevice keyDevice = null;

        Set<Map.Entry<PeerDevice,IMCSDataLayer>> connections = m_connectionMap.entrySet();
        for(Map.Entry<PeerDevice,IMCSDataLayer> e : connections) {
            if (e.getKey().equals(device)) {
                layer = e.getValue();
                // The stored key instance is kept and used for the removal, not the caller's equal
                // copy.
                keyDevice = e.getKey();
                break;
            }
        }

        if (null != layer) {
            m_connectionMap.remove(keyDevice);
            // Unregistering before closeConnection keeps the close from calling back into
            // onConnectionClosed for an entry that is already gone.
            layer.unregisterCloseNotification(this);
            layer.closeConnection();
            isRemoved = true;

            if (null != m_notification) {
                m_notification.onDeviceDisconnected(this, device);
            }
        }
        return isRemoved;
    }

    protected synchronized boolean removeConnection(IMCSDataLayer layer) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "removeConnection(): [" + layer.toString() + "]");

        boolean isRemoved = false;

        Set<Map.Entry<PeerDevice,IMCSDataLayer>> connections = m_connectionMap.entrySet();
        for(Map.Entry<PeerDevice,IMCSDataLayer> e : connections) {
            // Reset on every entry, so the result is true only when the loop breaks on a match,
            // and false for an empty map or no match.
            isRemoved = e.getValue().equals(layer);
            if (! isRemoved) {
                continue;
            }

            // Unlike the device overload, this path notifies the listener before the entry is
            // removed and never closes the layer.
            e.getValue().unregisterCloseNotification(this);

            if (null != m_notification) {
                m_notification.onDeviceDisconnected(this, e.getKey());
            }

            m_connectionMap.remove(e.getKey());
            // Leaving the loop right after the removal means the iterator is never advanced over
            // the changed map.
            break;
        }
        return isRemoved;
    }


    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int priority) {
        m_priority = priority;
    }

    public boolean isStarted() {
        return m_isStarted;
    }

    /**
     * Set by subclasses; the base class itself never changes it.
     */
    protected void setStarted(boolean started) {
        m_isStarted = started;
    }

    public boolean isAutoConnect() {
        return m_isAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        m_isAutoConnect = autoConnect;
    }

    public IConnectionMethodNotification getNotification() {
        return m_notification;
    }

    public void setNotification(IConnectionMethodNotification notification) {
        m_notification = notification;
    }

    public ArrayList<PeerDevice> getPredefinedDevices() {
        return m_predefinedDevices;
    }

    /**
     * Every failure is reported as CR_Fail; nothing is sent when no listener is set.
     */
    protected synchronized void onConnectFailed(PeerDevice device) {
        if (null != m_notification)
            m_notification.onDeviceConnectFailed(this, device,
                    EConnectionResult.CR_Fail);
    }

}
