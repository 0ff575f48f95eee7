/*
 * Listens on a TCP port through a background accept thread and can also dial out to an IPv4
 * address and port on a short-lived connect thread. Every socket that connects either way passes
 * through onConnectionEstablished, which wraps it in a SocketLayer and registers it with the base
 * ConnectionMethod under a PeerDevice whose address is "ip:port". Only one data layer is held at a
 * time, and a newly established socket closes the previous one. start() launches the listener at
 * most once and stop() cancels it and closes the held layer. m_state is written from the caller's
 * thread, the accept thread and connect threads.
 */
package com.solrelio.mcs.socket.android;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AndroidSocketConnectionMethod extends ConnectionMethod
{
    private static final String TAG = "SocketConnectionMethod";
    private static final String SYSTEM_NAME = "Socket";

    public static final String ID = "Socket";

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
    // connections
    @Deprecated
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    // connection
    @Deprecated
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    // device

    private static final boolean DEBUG = true;

    /**
     * Null until start() and again after stop(); start() creates a thread only while this is null,
     * so repeated start() calls never open a second listener.
     */
    private AcceptThread m_acceptThread;
    /**
     * Empty until prepareSocket succeeds, then "<bound address>:<port>", for example ending in
     * ":5000" when m_listenPort is 5000.
     */
    private String m_listeningString = "";
    private String m_deviceName = "Network";
    protected int m_listenPort;
    private int m_state;
    /**
     * Decides whether disconnect() and onConnectionFailed fall back to STATE_LISTEN (true) or
     * STATE_NONE (false).
     */
    private boolean m_isRunning;

    /**
     * The most recently established connection; onConnectionEstablished closes and replaces it,
     * and stop() closes and clears it.
     */
    SocketLayer m_dataLayer;

    private class AcceptThread extends Thread
    {
        /**
         * Volatile because run() assigns it on the accept thread while cancel(), called from
         * stop() on another thread, reads and closes it.
         */
        private volatile ServerSocket m_listenSocket = null;
        /**
         * Volatile so the accept loop sees a cancel() issued from another thread.
         */
        private volatile boolean m_canceled = false;

        public AcceptThread()
        {
            setName("Socket AcceptThread");
        }

        private boolean prepareSocket()
        {
            try
            {
                // Create a new listening server socket
                m_listenSocket = new ServerSocket(
                        m_listenPort);

                m_listeningString = m_listenSocket.getInetAddress().getHostAddress() + ":" +
                    Integer.toString(m_listenPort);

                MCSLogger.log(MCSLogger.eDebug, TAG, "Listening as " + m_listeningString);
                
            } catch (IOException e)
            {
                MCSLogger.log(MCSLogger.eError, TAG, "listen() failed", e);
                m_listenSocket = null;
                return false;
            }
            return true;
        }

        @Override
        public void run()
        {
            // If the port cannot be bound the thread ends here and no connections are accepted.
            if (!prepareSocket())
            {
                return;
            }

            // cancel() may have run before m_listenSocket was assigned and then had nothing to
            // close, so it is called again to close the socket bound just now.
            if (m_canceled)
            {
                cancel();
                return;
            }

            // Each pass blocks in accept() for one connection; when cancel() closes the socket,
            // accept() throws, the exception is logged and the loop then sees m_canceled and
            // exits.
            while (!m_canceled)
            {
                if (!m_listenSocket.isClosed())
                {
                    acceptConnection();
                }
            }
        }

        private void acceptConnection()
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread BEGIN");

            Socket socket = null;

            try
            {

                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket = m_listenSocket.accept();
                // Synchronized on the outer instance, so accepted and outgoing connections never
                // interleave while replacing m_dataLayer.
                onConnectionEstablished(socket);

            } catch (IOException e)
            {
                MCSLogger.log(TAG, "AcceptThread: accept() failed", e);
            }

            MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread END");
        }

        public void cancel()
        {
            // The flag is set before closing so that when close() wakes the blocked accept() with
            // an exception, run() finds it set and stops.
            m_canceled = true;
            MCSLogger.log(MCSLogger.eDebug, TAG, "cancel " + this);

                try
                {
                    if (m_listenSocket != null)
                    {
                        m_listenSocket.close();
                    }
                } catch (IOException e)
                {
                    MCSLogger.log(TAG, "AcceptThread: close() on listening socket failed!", e);
                }

        }
    }

    /**
     * Opens one outgoing socket on its own thread; connectDevice waits for the thread to end and
     * then reads isConnected().
     */
    private class ConnectThread extends Thread
    {
        private final String m_host;
        private final int m_port;
        private Socket m_clientSocket;
        /**
         * Written only on this thread and read by connectDevice after isAlive() reports the thread
         * ended, and thread termination makes the write visible to that reader.
         */
        private boolean m_isConnected;
        private PeerDevice m_peerDevice;

        public ConnectThread(String host, int port, PeerDevice peerDevice)
        {
            m_host = host;
            m_port = port;
            m_peerDevice = peerDevice;

            setName("ConnectThread");
        }

        @Override
        public void run()
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "ConnectThread: BEGIN");

            setState(STATE_CONNECTING);

            try
            {
                // Blocks until connected or failed; the connection is registered before the flag
                // is set, and any IOException, including an unresolvable host, goes to
                // onConnectionFailed instead.
                m_clientSocket = new Socket(m_host, m_port);
                onConnectionEstablished(m_clientSocket);
                m_isConnected = true;
            } catch (IOException e)
            {
                MCSLogger.log(TAG, "ConnectThread: Failed to connect!", e);    
                m_isConnected = false;
                onConnectionFailed(m_peerDevice);
            }

            MCSLogger.log(MCSLogger.eDebug, TAG, "ConnectThread: END");
        }
        
        public boolean isConnected()
        {
            return m_isConnected;
        }
    }

    public AndroidSocketConnectionMethod(int port)
    {
        m_listenPort = port;
        m_state = STATE_NONE;
    }

    @Deprecated
    public void connect(String host, int port)
    {
        // The "host:port" address format matches what connectDevice parses back.
        new ConnectThread(host, port, getPeerDevice(host + ":" + port)).start();
    }

    @Deprecated
    public void disconnect()
    {
        if (m_dataLayer != null)
        {
            if (m_dataLayer.isReady())
            {
                m_dataLayer.closeConnection();
            }
        }
        m_dataLayer = null;
        if (m_isRunning)
        {
            setState(STATE_LISTEN);
        }
        else
        {
            setState(STATE_NONE);
        }
    }

    @Override
    public synchronized boolean start()
    {
        MCSLogger.log(MCSLogger.eDebug, TAG, "START");

        if (m_acceptThread == null)
        {
            m_acceptThread = new AcceptThread();
            m_acceptThread.start();
        }

        m_isRunning = true;
        setState(STATE_LISTEN);
        return true;
    }

    private synchronized void onConnectionEstablished(Socket socket)
    {
        MCSLogger.log(MCSLogger.eDebug, TAG, "Established connection with " + 
                socket.getRemoteSocketAddress().toString());
        
        setState(STATE_CONNECTED);

        // Wrap the socket in a data layer, replacing any previous connection
        SocketLayer dataLayer = new SocketLayer();
        dataLayer.attachSocket(socket);
        dataLayer.registerCloseNotification(this);

        if (m_dataLayer != null)
        {
            m_dataLayer.closeConnection();
        }
        m_dataLayer = dataLayer;
        
        // For accepted sockets getPort() is the remote side's port, so the device address names
        // the client's port, not m_listenPort.
        PeerDevice peerDevice = getPeerDevice(socket.getInetAddress().getHostAddress() + ":" +
                socket.getPort());        
        addConnection(peerDevice, dataLayer);
    }

    @Override
    public synchronized void stop()
    {
        MCSLogger.log(MCSLogger.eDebug, TAG, "stop");
        
        m_isRunning = false;

        m_state = STATE_NONE;

        if (m_dataLayer != null)
        {
            m_dataLayer.closeConnection();
            m_dataLayer = null;
        }

        if (m_acceptThread != null)
        {
            m_acceptThread.cancel();
            m_acceptThread = null;
        }
    }

    /**
     * Returns the state to listening if start() ran without a later stop(), otherwise to none,
     * then reports the failed peer to the base class.
     */
    private void onConnectionFailed(PeerDevice failedPeerDevice)
    {
        if (m_isRunning)
        {
            setState(STATE_LISTEN);
        }
        else
        {
            setState(STATE_NONE);
        }

        super.onConnectFailed(failedPeerDevice);
    }

    private void setState(int state)
    {
        m_state = state;
    }

    /**
     * Builds a device that is authorized, not a favorite, has empty settings and belongs to this
     * connection method.
     */
    private PeerDevice getPeerDevice(String address)
    {
        PeerDevice device = new PeerDevice();
        device.setName(getDeviceName());
        device.setAddress(address);
        device.setFavorite(false);
        device.setAuthorized(true);
        device.setSettings("");
        device.setConnMethodID(getConnectionMethodID());
        return device;
    }

    @Override
    public boolean scanDevices(IDeviceScanningNotification notification, boolean restartScan)
    {
        if (notification != null)
        {
            notification.onDeviceScanningBegin(getConnectionMethodID());
            
            // No network probing happens; begin, each predefined device (marked favorite) and end
            // are delivered synchronously, one after another.
            for (PeerDevice device : getPredefinedDevices())
            {
                device.setFavorite(true);
                notification.onDeviceFound(device);
            }

            notification.onDeviceScanningEnd(getConnectionMethodID());
        }
        
        return true;
    }

    @Override
    public boolean connectDevice(PeerDevice peer)
    {
        if(peer.getConnectionMethodID().compareTo(getConnectionMethodID()) != 0)
            return false;
        String ip = peer.getAddress();
        if (ip == null || ip.isEmpty())
            return false;
        String portStr;
        if (ip.contains(":"))
        {
            portStr = ip.substring(ip.indexOf(":") + 1);
            ip = ip.substring(0, ip.indexOf(":"));
        }
        else
        {
            portStr = peer.getSettings();
        }

        try
        {
            // validate ip
            String[] sections = ip.split("\\.");
            // Requires exactly four numeric sections in 0..255; a non-numeric section throws
            // NumberFormatException and yields false, and "-1" parses but fails the range check.
            if (sections.length != 4)
                return false;
            for(String s : sections) 
            {
                int i = Integer.parseInt(s);                            
                if (i < 0 || i > 255)
                    return false;
            }
            // split drops trailing empty strings, so "1.2.3.4." still yields four sections and is
            // rejected only by this check.
            if (ip.endsWith("."))
                return false;
            
            // A null port string becomes port 0, while empty settings make valueOf("") throw and
            // the method returns false.
            int port = Integer.valueOf(portStr == null ? "0" : portStr);
            ConnectThread ct = new ConnectThread(ip, port, peer);
            ct.start();
            // Spins until the connect thread ends, so the caller is blocked for the whole
            // connection attempt and gets its result synchronously.
            while (ct.isAlive())
            {  
            }
            return ct.isConnected();
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    protected boolean disconnectDevice(PeerDevice peer)
    {
        return removeConnection(peer);
    }

    @Override
    protected boolean authorizeDevice(PeerDevice peer, String authParams)
    {
        // The outcome depends only on whether the peer belongs to this connection method;
        // authParams plays no part.
        return peer.getConnectionMethodID().equals(getConnectionMethodID());
    }

    @Override
    protected boolean deauthorizeDevice(PeerDevice peer)
    {
        return peer.getConnectionMethodID().equals(getConnectionMethodID());
    }

    @Override
    public PeerDevice getDeviceForAddress(IMCSConnectionAddress address)
    {
        // Only TCP/IP addresses map to a device, whose address string uses the same "ip:port" form
        // that connectDevice parses; any other type is logged and yields null.
        if (address != null && address instanceof TCPIPAddress)
        {
            TCPIPAddress tcpAddress = (TCPIPAddress)address;
            InetAddress addr = tcpAddress.getAddress();
            int port = tcpAddress.getPort();
            String addrStr = addr.getHostAddress() + ":" + port;
            
            return new PeerDevice("", getSystemName(), addrStr);
        }
        else
        {
            MCSLogger.log(TAG, "getDeviceForAddress: invalid address: " + address);
        }
        
        return null;
    }
    
    public int getState()
    {
        return m_state;
    }

    public String getDeviceName()
    {
        return m_deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.m_deviceName = deviceName;
    }

    public String getListeningString()
    {
        return m_listeningString;
    }

    @Override
    public String getConnectionMethodID()
    {
        return ID;
    }

    @Override
    protected String getSystemName()
    {
        return SYSTEM_NAME;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    protected boolean stopScan()
    {
        return true;
    }
}
