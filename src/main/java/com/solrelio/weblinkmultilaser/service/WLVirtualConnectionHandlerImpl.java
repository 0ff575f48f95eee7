/*
 * Bridges virtual connections between local MCS data layers and remote clients held in a
 * RemoteCallbackList. openVirtualConnection records each data layer under its from/to address pair
 * in two maps kept in step, and attaches one shared notification handler to the layer. Data read
 * from a layer is broadcast to clients as encoded address arrays, and the pair is closed if no
 * client claims it. Data and close requests from clients go to the mapped layer, or are wrapped in
 * commands for the IWLConnection when no layer is mapped. The transport attach state is kept under
 * the instance lock and replayed to each newly registered client; init must supply the connection
 * before anything can be forwarded.
 */
package com.solrelio.weblinkmultilaser.service;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.mcs.utils.ByteUtils;
import com.solrelio.weblink.core.commandhandling.CloseVirtualConnectionCommand;
import com.solrelio.weblink.core.commandhandling.IWLConnection;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionHandler;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionNotification;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Service component with IMCSDataLayer
 */
public class WLVirtualConnectionHandlerImpl implements IWLVirtualConnectionHandler {

    private static final String TAG = "WLVirtualConnectionHandlerImpl";
    /**
     * Both family values are written as the first two bytes of the encoded address arrays read by
     * extractAddress and written by extractData.
     */
    private static final int AF_INET = 2;   // ipv4
    private static final int AF_INET6 = 23; // ipv6

    /**
     * Key type for the address-to-layer map and value type for the reverse map.
     */
    public class AddressPair {
        private IMCSConnectionAddress m_fromAddress;
        private IMCSConnectionAddress m_toAddress;

        public AddressPair(IMCSConnectionAddress fromAddress, IMCSConnectionAddress toAddress) {
            this.m_fromAddress = fromAddress;
            this.m_toAddress = toAddress;
        }

        @Override
        public int hashCode() {
            int fromHash = m_fromAddress != null ? m_fromAddress.hashCode() : 0;
            int toHash = m_toAddress != null ? m_toAddress.hashCode() : 0;
            // The hash depends on order, so swapping the two addresses gives a different key: with
            // a from hash of 3 and a to hash of 5 the result is (8)*5+3 = 43, while with a from
            // hash of 5 and a to hash of 3 it is (8)*3+5 = 29.
            return (fromHash + toHash) * toHash + fromHash;
        }

        @Override
        public boolean equals(Object o) {
            if(o instanceof AddressPair) {
                AddressPair p = (AddressPair) o;
                // Both sides need non-null addresses, so a pair holding a null address (for
                // example from an unparsable byte array) never equals a freshly built pair, and
                // any map lookup with it finds nothing.
                return (m_fromAddress != null && p.m_fromAddress != null && m_fromAddress.isSameAs(p.m_fromAddress))
                && (m_toAddress != null && p.m_toAddress != null && m_toAddress.isSameAs(p.m_toAddress));
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "AddressPair(from="+m_fromAddress+" to="+m_toAddress+")";
        }

        public IMCSConnectionAddress getFrom() {
            return m_fromAddress;
        }

        /**
         * Changing either address of a pair already used as a HashMap key changes its hash, and
         * the map can then no longer find that entry.
         */
        public void setFrom(IMCSConnectionAddress addr) {
            m_fromAddress = addr;
        }

        public IMCSConnectionAddress getTo() {
            return m_toAddress;
        }

        public void setTo(IMCSConnectionAddress addr) {
            m_toAddress = addr;
        }
    }

    public void init(IWLConnection wlConnection) {
        m_wlConnection = wlConnection;
    }

    /**
     * The call is silently ignored unless all three arguments are non-null. A second layer opened
     * for an equal pair replaces the first in the address map.
     */
    public void openVirtualConnection(IMCSConnectionAddress fromAddr, IMCSConnectionAddress toAddr, IMCSDataLayer connection) {
        if(fromAddr != null && toAddr != null && connection != null) {
            synchronized(this) {
                m_mcsVCAddressMap.put(new AddressPair(fromAddr, toAddr), connection);
                m_mcsVCDataLayerMap.put(connection, new AddressPair(fromAddr, toAddr));
            }

            // Both maps are filled before the handler is registered, so a callback that arrives at
            // once already finds the pair.
            connection.registerNotification(m_virtualDataLayerHandler);
        }
    }

    /**
     * A single handler serves every layer and identifies each layer by looking it up in the
     * reverse map.
     */
    private IMCSDataLayerNotification m_virtualDataLayerHandler = new IMCSDataLayerNotification() {

        @Override
        public void onConnectionClosed(IMCSDataLayer connection) {
            AddressPair addrs = null;
            synchronized(WLVirtualConnectionHandlerImpl.this) {
                addrs = m_mcsVCDataLayerMap.get(connection);
            }
            // A layer that is not in the map is ignored; a known layer goes through the normal
            // close path, which closes it and removes both map entries.
            if(addrs != null) {
                closeVirtualConnection(addrs.getFrom(), addrs.getTo());
            }
        }

        @Override
        public void onDataReceived(IMCSDataLayer connection) {
            AddressPair addrs = null;
            synchronized(WLVirtualConnectionHandlerImpl.this) {
                addrs = m_mcsVCDataLayerMap.get(connection);
            }
            if(addrs != null) {
                byte[] tempRecv;
                try {
                    // If no pooled buffer is available, the method returns with the pending data
                    // left unread.
                    tempRecv = MemoryPool.getMem(
                            MemoryPool.BufferSizeBig, "VCDataLayerNotifHandler");
                } catch (MCSException e) {
                    return;
                }

                while (true) {
                    // The loop drains the layer until readData returns zero or a negative count.
                    int count = connection.readData(tempRecv, tempRecv.length);
                    if (count <= 0) {
                        break;
                    }
                    // The pooled buffer is reused for the next read, so each chunk is copied into
                    // an array of exactly count bytes before it is handed on.
                    byte[] data = new byte[count];
                    System.arraycopy(tempRecv, 0, data, 0, count);
                    // forward to the registered notifications
                    handleVirtualConnectionDataCommand(addrs.getFrom(), addrs.getTo(), data);
                }
                try {
                    // The buffer is returned only after the drain loop ends; the earlier return
                    // happens before any buffer is held.
                    MemoryPool.freeMem(tempRecv);
                } catch (MCSException e) {
                    return;
                }
            }
        }
    };

    @Override
    public void registerNotification(IWLVirtualConnectionNotification notification) throws RemoteException {
        if(notification != null) {
            synchronized (this) {
                m_notifications.register(notification);

                // call for initial state: attached while a client is connected
                if (m_isTransportAttached) {
                    try {
                        notification.onTransportAttached();
                    } catch (RemoteException ex) {
                        MCSLogger.log(TAG, "service handle exception: ", ex);
                    }
                }
            }
        }
    }

    @Override
    public void unregisterNotification(IWLVirtualConnectionNotification notification) throws RemoteException {
        if(notification != null) {
            synchronized (this) {
                m_notifications.unregister(notification);
            }
        }
    }

    @Override
    public boolean sendVirtualConnectionData(byte[] fromAddr, byte[] toAddr, byte[] data) throws RemoteException {
        AddressPair addrs = new AddressPair(extractAddress(fromAddr), extractAddress(toAddr));

        IMCSDataLayer connection;
        synchronized (this) {
            connection = m_mcsVCAddressMap.get(addrs);
        }
        if(connection != null) {
            connection.writeData(data, data.length);
            return true;
        } else {
            if(m_wlConnection != null) {
                return m_wlConnection.sendCommand(new VirtualConnectionDataCommand(fromAddr, toAddr, data));
            }
        }

        return false;
    }

    @Override
    public void closeVirtualConnection(byte[] fromAddr, byte[] toAddr) throws RemoteException {
        closeVirtualConnection(extractAddress(fromAddr), extractAddress(toAddr));
    }

    /**
     * The local layer is looked up and closed, then both map entries are removed under a second
     * lock, so the entries are still present while the layer is being closed.
     */
    public void closeVirtualConnection(IMCSConnectionAddress fromAddr, IMCSConnectionAddress toAddr) {
        AddressPair addrs = new AddressPair(fromAddr, toAddr);
        IMCSDataLayer connection = null;
        synchronized (this) {
            connection = m_mcsVCAddressMap.get(addrs);
        }
        if (connection != null) {
            connection.unregisterCloseNotification(m_virtualDataLayerHandler);
            connection.closeConnection();
            synchronized (this) {
                m_mcsVCAddressMap.remove(addrs);
                m_mcsVCDataLayerMap.remove(connection);
            }
        } else {
            if (m_wlConnection != null) {
                // notify wlconnection service
                m_wlConnection.sendCommand(new CloseVirtualConnectionCommand(extractData(fromAddr), extractData(toAddr)));
            }
        }
    }

    /**
     * Clients are tried from the last broadcast index down, and the loop stops at the first one
     * that returns true. For example, with three clients, if index 2 returns false and index 1
     * returns true, index 0 is never called. A RemoteException counts as a refusal. When nobody
     * claims the data, including when no clients are registered, the pair is closed through
     * closeVirtualConnection. The remote calls run while the instance lock is held.
     */
    public void handleVirtualConnectionDataCommand(IMCSConnectionAddress fromAddr, IMCSConnectionAddress toAddr, byte[] data) {
        boolean handled = false;
        synchronized (this) {
            // the result tells whether to keep the connection open
            boolean claimed = false;
            boolean broadcastBegun = false;
            try {
                int n = Utils.beginBroadcastoRemoteCallbackList(m_notifications);
                // finish is called only when begin reported items, matching the finally block
                // below.
                broadcastBegun = n > 0;
                while (n > 0) {
                    n--;
                    try {
                        // shouldn't close the pipe if the result is true
                        claimed = m_notifications.getBroadcastItem(n).onVirtualConnectionData(extractData(fromAddr), extractData(toAddr), data);
                        if (claimed) {
                            handled = true;
                            break;
                        }
                    } catch (RemoteException ex2) {
                        MCSLogger.log("WLVirtualConnectionHandlerImpl", "service handle exception: ", ex2);
                    }
                }
            }  finally {
                if (broadcastBegun) {
                    Utils.finishBroadcastoRemoteCallbackList(m_notifications);
                }
            }
        }
        if (!handled) {
            closeVirtualConnection(fromAddr, toAddr);
        }
    }

    /**
     * Decodes the command's byte addresses first. An unparsable address becomes null and is passed
     * on as null.
     */
    public void handleVirtualConnectionDataCommand(VirtualConnectionDataCommand cmd) {
        handleVirtualConnectionDataCommand(extractAddress(cmd.getFromAddress()), extractAddress(cmd.getToAddress()), cmd.getData());
    }

    /**
     * Posted to the main looper, so clients are notified later, on the main thread. Every client
     * is called and none can veto the close. The maps are not touched here.
     */
    public void handleCloseVirtualConnectionCommand(final IMCSConnectionAddress fromAddr, final IMCSConnectionAddress toAddr) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(WLVirtualConnectionHandlerImpl.this) {
                    boolean broadcastBegun = false;
                    try {
                        int n = Utils.beginBroadcastoRemoteCallbackList(m_notifications);
                        broadcastBegun = n > 0;
                        while (n > 0) {
                            n--;
                            try {
                                m_notifications.getBroadcastItem(n).onVirtualConnectionClosed(extractData(fromAddr), extractData(toAddr));
                            } catch (RemoteException ex) {
                                MCSLogger.log("WLVirtualConnectionHandlerImpl", "service handle exception: ", ex);
                            }
                        }
                    }  finally {
                        if (broadcastBegun) {
                            Utils.finishBroadcastoRemoteCallbackList(m_notifications);
                        }
                    }
                }
            }
        });
    }

    public void handleCloseVirtualConnectionCommand(CloseVirtualConnectionCommand cmd) {
        handleCloseVirtualConnectionCommand(extractAddress(cmd.getFromAddress()), extractAddress(cmd.getToAddress()));
    }

    @Override
    public IBinder asBinder() {
        // Returns the LocalBinder; callers in the same process can cast it and call getService to
        // reach this instance directly.
        return m_binder;
    }

    private final IBinder m_binder = new LocalBinder();

    public class LocalBinder extends Binder {
        WLVirtualConnectionHandlerImpl getService() {
            // Return this instance so clients can call public methods
            return WLVirtualConnectionHandlerImpl.this;
        }
    }

    /**
     * Layout: a two-byte family, then 4 address bytes for family 2 (8 bytes in all) or 16 for
     * family 23 (20 bytes in all), then a two-byte port read with ByteUtils.ReadWord. Any other
     * family or length returns null, and so does an array of two bytes or fewer.
     */
    static IMCSConnectionAddress extractAddress(byte[] data) {
        IMCSConnectionAddress address = null;
        if (data.length > 2) {
            // The family is read big-endian from signed bytes. For example, {0, 2} gives 2 and {0,
            // 23} gives 23. A byte at or above 0x80 turns negative and cannot match either family.
            int addressFamily = data[1] + (data[0] << 8);
            if (addressFamily == AF_INET) {
                if (data.length == 8) {
                    byte[] addr = Arrays.copyOfRange(data, 2, 6);
                    int port = ByteUtils.ReadWord(data, 6);
                    address = new TCPIPAddress(addr, port);
                }
            } else if (addressFamily == AF_INET6) {
                if (data.length == 20) {
                    byte[] addr = Arrays.copyOfRange(data, 2, 18);
                    int port = ByteUtils.ReadWord(data, 18);
                    address = new TCPIPAddress(addr, port);
                }
            }
        }
        return address;
    }

    /**
     * Produces the same layout that extractAddress parses, so an address that has been decoded and
     * re-encoded keeps its byte form. Any address that is not a TCPIPAddress with an IPv4 or IPv6
     * host returns null.
     */
    private static byte[] extractData(IMCSConnectionAddress address) {
        byte[] data = null;
        if (address instanceof TCPIPAddress) {
            TCPIPAddress tcpipAddr = (TCPIPAddress) address;
            if (tcpipAddr.getAddress() instanceof Inet4Address) {
                data = new byte[8];
                ByteUtils.WriteWord(data, 0, AF_INET);
                System.arraycopy(tcpipAddr.getAddress().getAddress(), 0, data, 2, 4);
                ByteUtils.WriteWord(data, 6, tcpipAddr.getPort());
            } else if (tcpipAddr.getAddress() instanceof Inet6Address) {
                data = new byte[20];
                ByteUtils.WriteWord(data, 0, AF_INET6);
                System.arraycopy(tcpipAddr.getAddress().getAddress(), 0, data, 2, 16);
                ByteUtils.WriteWord(data, 18, tcpipAddr.getPort());
            }
        }
        return data;
    }

    /**
     * The connection is cleared before the detach broadcast. After this, sends with no local layer
     * return false and closes with no local layer send nothing. Open local layers stay in the
     * maps.
     */
    public void terminate() {
        m_wlConnection = null;
        notifyForOnConnectionClosed();
    }

    public void notifyForOnConnectionEstablished() {
        synchronized (this) {
            // The flag is set under the lock before the broadcast, so a client that registers
            // afterwards gets the replay in registerNotification instead.
            m_isTransportAttached = true;
            boolean broadcastBegun = false;
            try {
                int n = Utils.beginBroadcastoRemoteCallbackList(m_notifications);
                broadcastBegun = n > 0;
                while (n > 0) {
                    n--;
                    try {
                        m_notifications.getBroadcastItem(n).onTransportAttached();
                    } catch (RemoteException ex) {
                        MCSLogger.log("WLVirtualConnectionHandlerImpl", "service handle exception: ", ex);
                    }
                }
            }  finally {
                if (broadcastBegun) {
                    Utils.finishBroadcastoRemoteCallbackList(m_notifications);
                }
            }
        }
    }

    public void notifyForOnConnectionClosed() {
        synchronized (this) {
            // Clearing the flag stops registerNotification from replaying an attach to clients
            // that register later.
            m_isTransportAttached = false;
            boolean broadcastBegun = false;
            try {
                int n = Utils.beginBroadcastoRemoteCallbackList(m_notifications);
                broadcastBegun = n > 0;
                while (n > 0) {
                    n--;
                    try {
                        m_notifications.getBroadcastItem(n).onTransportDetached();
                    } catch (RemoteException ex) {
                        MCSLogger.log("WLVirtualConnectionHandlerImpl", "service handle exception: ", ex);
                    }
                }
            } finally {
                if (broadcastBegun) {
                    Utils.finishBroadcastoRemoteCallbackList(m_notifications);
                }
            }
        }
    }

    // the weblink connection service
    private IWLConnection m_wlConnection;
    /**
     * This flag and both maps are read and written only while the instance lock is held. The two
     * maps always hold matching entries for each open layer.
     */
    private boolean m_isTransportAttached;

    // posts notifications on the main thread
    private Handler m_handler = new Handler(Looper.getMainLooper());

    // registered remote notification listeners
    private final RemoteCallbackList<IWLVirtualConnectionNotification> m_notifications = new RemoteCallbackList<>();

    // map from connection address pairs to MCS data layer
    private Map<AddressPair, IMCSDataLayer> m_mcsVCAddressMap = new HashMap<>();

    // map from data layer to address pair
    private Map<IMCSDataLayer, AddressPair> m_mcsVCDataLayerMap = new HashMap<>();
}
