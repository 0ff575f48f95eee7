package com.solrelio.mcs.bluetooth.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth RFCOMM connection method. Scanning lists predefined and bonded devices. Outgoing
 * connects use m_connectUUID or the device's stored UUID, and incoming ones are accepted on
 * m_listenUUID.
 */
public class BluetoothConnectionMethod extends ConnectionMethod {

    /**
     * Connection method:
     * Scan, connect and authorize/deauthorize bluetooth devices.
     * Listens for incoming Bluetooth connections.
     */

    public static final String ID = "Bluetooth";
    private static final String SYSTEM_NAME = "Bluetooth";

    private static final boolean DEBUG = true;
    private static final String TAG = "BTConnectionMethod";
    private static final String NAME = "MCS Gateway";
    /**
     * These fields are copied into m_listenUUID/m_connectUUID in the constructors. Changing them
     * later does not affect this instance.
     */
    public UUID MY_LISTEN_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public UUID MY_CONNECT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private UUID m_listenUUID;
    private UUID m_connectUUID;
    
    // Device name
    public static final String DEVICE_NAME = "device_name";

    // Device address
    public static final String DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter m_adapter;
    private AcceptThread m_acceptThread;

    /**
     * State of the BT connection.
     */
    public static final int STATE_NONE = 0; // we're doing nothing
   
    public static final int STATE_LISTEN = 1; // now listening for incoming connections
    
    /**
     * state indicating that this API is attempting to establish a connection.
     *
     * @deprecated
     */
    @Deprecated
    public static final int STATE_CONNECTING = 2;
    
    /**
     * state indicating that this API is now connected to a device.
     *
     * @deprecated
     */
    @Deprecated
    public static final int STATE_CONNECTED = 3;
    
    private int m_state;
    private BluetoothLayer m_dataLayer;
    private boolean m_isRunning;

    public BluetoothConnectionMethod(Context context) {
        m_listenUUID = MY_LISTEN_UUID;
        m_connectUUID = MY_CONNECT_UUID;

        // This is null on hardware without Bluetooth. scanDevices retries the lookup, and
        // AcceptThread exits at once.
        m_adapter = BluetoothAdapter.getDefaultAdapter(); // requires permission BLUETOOTH
        m_state = STATE_NONE;
    }

    public BluetoothConnectionMethod(Context context, UUID listenUUID) {
        m_listenUUID = listenUUID;
        m_connectUUID = MY_CONNECT_UUID;

        m_adapter = BluetoothAdapter.getDefaultAdapter(); // requires permission BLUETOOTH
        m_state = STATE_NONE;
    }

    public BluetoothConnectionMethod(Context context, UUID listenUUID, UUID connectUUID) {
        m_listenUUID = listenUUID;
        m_connectUUID = connectUUID;

        m_adapter = BluetoothAdapter.getDefaultAdapter(); // requires permission BLUETOOTH
        m_state = STATE_NONE;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getConnectionMethodID() {
        return ID;
    }

    @Override
    protected String getSystemName() {
        return SYSTEM_NAME;
    }

    @Override
    protected boolean stopScan() {
        return true;
    }

    @Override
    public boolean scanDevices(IDeviceScanningNotification notify, boolean scanOnce) {
        // No discovery is run; only predefined and bonded devices are reported. Begin and end are
        // always reported in pairs when notify is non-null.
        if (notify != null) {
            notify.onDeviceScanningBegin(getConnectionMethodID());

            for (PeerDevice peerDevice : getPredefinedDevices()) {
                notify.onDeviceFound(peerDevice);
            }
            if (m_adapter == null) {
                m_adapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (m_adapter != null) {
                Set<BluetoothDevice> pairedDevices = m_adapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    // Loop through paired devices
                    for (BluetoothDevice btDevice : pairedDevices) {
                        notify.onDeviceFound(getPeerDevice(btDevice));
                    }
                }
            }
            notify.onDeviceScanningEnd(getConnectionMethodID());
        }
        return true;
    }

    @Override
    public boolean connectDevice(PeerDevice peerDevice)     {
        // Blocks the caller until the connect attempt finishes. If the wait is interrupted, the
        // result reflects whatever the thread had set so far.
        if (m_adapter == null) {
            m_adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (m_adapter == null) {
            return false;
        }
        ConnectThread connectThread = new ConnectThread(peerDevice);
        connectThread.start();
        try {
            connectThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return connectThread.isConnected();
    }

    /**
     * Connects to the given device on a background thread.
     *
     * @param btDevice The device object representing the bluetooth device.
     */
    @Deprecated
    public void connect(BluetoothDevice btDevice) {
        PeerDevice peerDevice = getPeerDevice(btDevice);
        new ConnectThread(peerDevice).start();
    }

    /**
     * Closes the current connection, if any, and updates the state.
     */
    @Deprecated
    public void disconnect() {
        if (m_dataLayer != null && m_dataLayer.isReady()) {
            m_dataLayer.closeConnection();
        }
        m_dataLayer = null;
        if (m_isRunning) {
            setState(STATE_LISTEN);
        } else {
            setState(STATE_NONE);
        }
    }

    /**
     * Called when a bluetooth connection has been opened. The socket is
     * connected to the remote device.
     * 
     * @param socket The new socket.
     */
    public synchronized void onConnectionEstablished(BluetoothSocket socket) {
    	// Both accepted and outgoing sockets arrive here. The method is synchronized so
    	// AcceptThread and ConnectThread cannot interleave.
    	BluetoothDevice btDevice = socket.getRemoteDevice();
        PeerDevice device = getPeerDevice(btDevice);
        MCSLogger.log(MCSLogger.eDebug, TAG, "Established connection with " + device.getAddress());
        BluetoothLayer dataLayer = new BluetoothLayer();
    	dataLayer.registerCloseNotification(this);
        dataLayer.attachBluetooth(socket);

        // If we have a current connection layer, close it and replace it with
        // this one
        if (m_dataLayer != null) {
            m_dataLayer.closeConnection();
        }
        m_dataLayer = dataLayer;
        setState(STATE_CONNECTED);
        // Every established socket is added as a connection, and the state returns to LISTEN
        // afterwards.
        addConnection(device, dataLayer);
        setState(STATE_LISTEN);
    }
    
    protected boolean authorizeDevice(PeerDevice pd, String authorizeData) {
        // Only checks that the device belongs to this method; authorizeData is not consulted.
        return pd.getConnectionMethodID().equals(getConnectionMethodID());
    };

    protected boolean deauthorizeDevice(PeerDevice pd){
        return pd.getConnectionMethodID().equals(getConnectionMethodID());
    };


    /** starts the background thread that listens for new connections */
    @Override
    public synchronized boolean start() {
        MCSLogger.log(MCSLogger.eDebug, TAG, "START");
        m_isRunning = true;
        // A repeated start() does not spawn a second listener thread.
        if (m_acceptThread == null) {
            m_acceptThread = new AcceptThread();
            m_acceptThread.start();
            // It is safe to assume that there will always be a listener thread. 
           // The thread itself decides what it'll do when it can't connect, but
        // the thread _will_ be running
        }
        setState(STATE_LISTEN);
        
        return true;
    }

    /** stops the background thread that listens for new connections and closes the current connection, if any */
    @Override
    public synchronized void stop() {
        MCSLogger.log(MCSLogger.eDebug, TAG, "stop");
        m_isRunning = false;
        setState(STATE_NONE);

        
        if (m_acceptThread != null) {   // Accept thread needs to be stopped first. This is the background 
                                        // listening thread; it is easier to stop this before closing the 
                                        // connection.
            m_acceptThread.cancel();
            m_acceptThread = null;
        }
        
        if (m_dataLayer != null) {
            m_dataLayer.closeConnection();
            m_dataLayer = null;
        }
    }

    synchronized public void setState(int state) {
        MCSLogger.log(MCSLogger.eDebug, TAG, "setState() " + m_state + " -> " + state);
        m_state = state;
    }

    /**
     * Return the current connection state.
     *
     */
    synchronized public int getState() {
        return m_state;
    }


    /**
     * Indicate that a connection attempt failed. It sets the state accordingly.
     * @param device the device that could not be connected
     *
     */
    public void onConnectionFailed(PeerDevice device) {
        super.onConnectFailed(device);
        // After a failure the state goes back to LISTEN while running, otherwise to NONE.
        if(m_isRunning){
            setState(STATE_LISTEN);
        }else
            setState(STATE_NONE);
    }

    /**
     * Creates a PeerDevice object from the Bluetooth device object
     *
     * @param device Bluetooth device
     * @return PeerDevice object
     */
    private PeerDevice getPeerDevice(BluetoothDevice device) {
        PeerDevice pd = new PeerDevice();
        pd.setName(device.getName());
        pd.setAddress(device.getAddress());
        pd.setConnMethodID(getConnectionMethodID());
        // The connect UUID is stored as the device settings. ConnectThread parses it back and
        // falls back to m_connectUUID when it is empty or malformed.
        pd.setSettings(m_connectUUID.toString());
        pd.setFavorite(false);
        // A device counts as authorized only when it is bonded.
        pd.setAuthorized(device.getBondState() == BluetoothDevice.BOND_BONDED);
        return pd;
    }

    @Override
    public PeerDevice getDeviceForAddress(IMCSConnectionAddress connectionAddress) {
        return null;
    }

    protected boolean disconnectDevice(PeerDevice peerDevice) {
        return removeConnection(peerDevice);
    }

    
    // ------------------------------------------------------------------------
    // Connect Thread
    // ------------------------------------------------------------------------
    /**
     * ConnectionThread will attempt to establish a connection with the remote device
     * 
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket m_btSocket;
        private BluetoothDevice m_btDevice;
        private PeerDevice m_peerDevice;
        private boolean m_isConnected;

        public ConnectThread(PeerDevice peerDevice) {
            setName("BluetoothConnectThread");
            m_peerDevice = peerDevice;
            // Needs a non-null adapter. Android's getRemoteDevice throws IllegalArgumentException
            // for a malformed address.
            m_btDevice = m_adapter.getRemoteDevice(peerDevice.getAddress());

            String settings = peerDevice.getSettings();
            UUID uuid;
            try {
                uuid = (settings != null && !settings.isEmpty()) ? UUID.fromString(settings) : m_connectUUID;
            } catch(IllegalArgumentException ex) {
                uuid = m_connectUUID;
            }
            BluetoothSocket tmp = null;
            try {
                // If creation fails, m_btSocket stays null and run() reports the failure.
                tmp = m_btDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                MCSLogger.log(TAG, "ConnectThread: createRfcommSocketToServiceRecord() failed!", e);
            }
            m_btSocket = tmp;
        }

        public void run() {
            // The state is set to CONNECTING before any checks, so failure paths must reset it
            // through onConnectionFailed.
            setState(STATE_CONNECTING);
            MCSLogger.log(TAG, "ConnectThread BEGIN");
            
            // Always cancel discovery because it will slow down a connection
            if (m_adapter.isDiscovering()) {
                m_adapter.cancelDiscovery();
            }
            
            // Make a connection to the BluetoothSocket
            try {
                if (m_btSocket == null) {
                    onConnectionFailed(m_peerDevice);
                    m_isConnected = false;
                    return;
                }
                
                // This is a blocking call and will only return on a
                // successful connection or an exception
                m_btSocket.connect();
            } catch (IOException e) {
                MCSLogger.log(TAG, "connect() " + e.toString() );

                onConnectionFailed(m_peerDevice);
                m_isConnected = false;
                try {
                    // On pre-Lollipop devices, the socket's parcel file descriptor is closed
                    // before the socket itself.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        clearFileDescriptor(m_btSocket);
                    }
                    m_btSocket.close();
                    m_btSocket = null;
                } catch (IOException e2) {
                }
                return;
            }
            
            // run connection
            onConnectionEstablished(m_btSocket);
            // Set only after onConnectionEstablished returns. connectDevice reads it after join(),
            // so it sees the final value.
            m_isConnected = true;

        }

        public boolean isConnected(){
            return m_isConnected;
        }

    }

 // ------------------------------------------------------------------------
    // Registration and Accept Thread
    // ------------------------------------------------------------------------

    /**
     * AcceptThread will listen for connections and pass each accepted
     * socket to onConnectionEstablished.
     *
     */
    private class AcceptThread extends Thread {
    	// The local server socket - used to spawn other sockets for all the connections
        private volatile BluetoothServerSocket m_btServerSocket;
        /**
         * Written by cancel() from another thread and polled by run().
         */
        private volatile boolean m_canceled;

        public AcceptThread() {
            setName("BluetoothAcceptThread");
            // do nothing here as an exception may be thrown. See prepareSocket
        }

        private void prepareSocket() {
            if (m_btServerSocket != null) {
                try {
                    m_btServerSocket.close();
                } catch (IOException e) {
                    MCSLogger.log(TAG, "AcceptThread: close() of listen socket failed", e);
                }
                m_btServerSocket = null;
            }
            try {
                // On failure m_btServerSocket stays null.
                // acceptConnection then does nothing.
                m_btServerSocket = m_adapter.listenUsingRfcommWithServiceRecord(NAME, m_listenUUID);
                MCSLogger.log(MCSLogger.eDebug, TAG, "Listening as " + NAME + " for " + m_listenUUID.toString());
            } catch (IOException e) {
                MCSLogger.log(TAG, "AcceptThread: listen() failed!", e);
            }
        }

        /**
         * Initiate the server socket and start listening for connection.
         * This is a blocking call.
         */
        public void run() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread BEGIN");
            if (m_adapter == null) {
                // Device does not support Bluetooth
                return;
            }
            prepareSocket();
            boolean btEnabled = m_adapter.isEnabled();

            // Polls the adapter state each pass. A new listening socket is prepared whenever
            // Bluetooth goes from off to on.
            while (!m_canceled) {
                boolean nowEnabled = m_adapter.isEnabled();
                if (nowEnabled && nowEnabled != btEnabled) {
                    prepareSocket();
                }
                if (nowEnabled) {
                    acceptConnection();
                }
                btEnabled = nowEnabled;
            }

            // Close the socket
            try {
                if (m_btServerSocket != null) {
                    m_btServerSocket.close();
                    m_btServerSocket = null;
                }
            } catch (IOException e) {
                MCSLogger.log(TAG, "AcceptThread: close() of listen socket failed", e);
            }
            MCSLogger.log(MCSLogger.eInfo, TAG, "AcceptThread END");
        }

        private void cancel() {
            m_canceled = true;
            BluetoothServerSocket serverSocket = m_btServerSocket;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    MCSLogger.log(TAG, "AcceptThread: close() of listen socket failed", e);
                }
            }
        }

        /**
         * Method to accept a connection. It is a blocking call.
         */
        private void acceptConnection() {
            BluetoothSocket socket = null;
            if (m_btServerSocket != null) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = m_btServerSocket.accept();
                } catch (IOException e) {
                    MCSLogger.log(TAG, "AcceptThread: accept() failed", e);
                    socket = null;
                    try {
                        // A one-second pause after an accept failure keeps a failing socket from
                        // spinning this loop. An interrupt ends this attempt.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        return;
                    }
                }
                if (socket != null) {
                    // If a connection was accepted
                    synchronized (BluetoothConnectionMethod.this) {
                        onConnectionEstablished(socket);
                    }
                }
            }
        }
    }

    /**
     * Closes the parcel file descriptor of the given socket. Used on
     * pre-Lollipop devices after a failed connection attempt.
     *
     * @param btSocket the socket whose file descriptor is closed
     */
    private static void clearFileDescriptor(BluetoothSocket btSocket) {
        try {
            // Any failure here is only logged; the caller still closes the socket afterwards.
            com.dratefen.androidext.BluetoothSocket.closeFileDescriptor(btSocket, "mPfd");
        } catch (Exception ex) {
            MCSLogger.log(TAG, "ParcelFileDescriptor could not be cleanly closed.");
        }

    }

}
