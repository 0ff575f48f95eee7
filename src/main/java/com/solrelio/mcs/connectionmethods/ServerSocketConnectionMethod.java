/*
 * Listens for incoming TCP connections on a fixed port and can also announce the server over UDP
 * broadcast, offering both through the ConnectionMethod interface. scanDevices starts an
 * AcceptThread; it stores each accepted socket in m_socketMap under a PeerDevice and reports that
 * device to the scanning notification. connectDevice later finds the device's socket in that map
 * and wraps it in a SocketLayer. Just one SocketLayer is kept in m_dataLayer, and a new connection
 * closes the previous one. stopScan and stop cancel the accept thread, close the current layer and
 * stop broadcasting.
 */
package com.solrelio.mcs.connectionmethods;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerSocketConnectionMethod extends ConnectionMethod{
	/**
	 * Milliseconds between broadcast packets. After a SocketException the broadcast thread waits a
	 * quarter of this, 250 ms, before retrying.
	 */
	private final int DEFAULT_SLEEP_INTERVAL = 1000;
	private static final boolean DEBUG = true;
	private boolean m_isRunning;

	private static final String TAG = "ServerSocketConnectionMethod";
	private static final String SYSTEM_NAME = "ServerSocket";
	public static final String ID = "ServerSocket";
	/**
	 * Accepted sockets keyed by a PeerDevice with address "host:port". The accept thread writes
	 * it, connectDevice reads it and disconnectDevice clears it, so a concurrent map is used
	 * across threads.
	 */
	private Map<PeerDevice, Socket> m_socketMap = new ConcurrentHashMap<PeerDevice, Socket>();

	protected int m_listenPort = -1;
	/**
	 * Set by prepareSocket once the listen socket is bound; empty until then.
	 */
	private String m_listeningString = "";
	
	private AcceptThread m_acceptThread;
	/**
	 * The one connection currently attached. It is replaced or closed only inside synchronized
	 * methods.
	 */
	SocketLayer m_dataLayer;
	
	private String m_deviceName = "Network";
	private final String m_serverName;
	private final boolean m_isBroadcastingEnabled;
	private Thread m_broadcastThread;
	private final InetAddress m_broadcastAddress;
	private final int m_broadcastPort;
	IDeviceScanningNotification m_notification;

	/**
	 * broadcastAddress may be null, and packets then go to 255.255.255.255. Broadcasting runs only
	 * when it is enabled, serverName is non-null and broadcastPort is above zero.
	 */
	public ServerSocketConnectionMethod(int listenPort, String serverName, InetAddress broadcastAddress, int broadcastPort, boolean isBroadCastingEnabled) {
		m_listenPort = listenPort;
		m_broadcastAddress = broadcastAddress;
		m_broadcastPort = broadcastPort;
		m_serverName = serverName;
		m_isBroadcastingEnabled = isBroadCastingEnabled;
	}
	
	/**
	 * Only logs. Listening and broadcasting begin in scanDevices, not here.
	 */
	public synchronized boolean start(){
		if (DEBUG)
			MCSLogger.log(MCSLogger.eDebug, TAG, "START");
			
		return true;
	}

	private synchronized void onConnectionEstablished(Socket socket) {
		if (DEBUG)
			MCSLogger.log(MCSLogger.eDebug, TAG, "Established connection with " + socket.getRemoteSocketAddress().toString());
		
		SocketLayer newConnection = new SocketLayer();
		newConnection.attachSocket(socket);
		newConnection.registerCloseNotification(this);
		
		if (m_dataLayer != null){
			m_dataLayer.closeConnection();
		}
		
		m_dataLayer = newConnection;
		
		addConnection(getPeerDevice(socket.getInetAddress().getHostAddress() + ":" + socket.getPort()), newConnection);
	}
	
	public synchronized void stop() {
		if (DEBUG)
			MCSLogger.log(MCSLogger.eDebug, TAG, "stop");

		m_isRunning = false;
		
		if (m_dataLayer != null){
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}
		
		if (m_acceptThread != null){
			m_acceptThread.cancel();
			m_acceptThread = null;
		}
		stopNetworkBroadcasting();
	}

	private void onConnectionFailed(PeerDevice device) {
		super.onConnectFailed(device);
	}
	
	/**
	 * Builds a new instance on every call, authorized, not a favorite and with empty settings. The
	 * accept thread makes separate instances for the map key and the notification, so lookups must
	 * rely on equals rather than identity.
	 */
	private PeerDevice getPeerDevice(String address) {
		PeerDevice result = new PeerDevice();
		
		result.setName(getDeviceName());
		result.setAddress(address);
		result.setFavorite(false);
		result.setAuthorized(true);
		result.setSettings("");
		result.setConnMethodID(getConnectionMethodID());
		
		return result;
	}

	/**
	 * A null notification makes this a no-op that still returns true. Repeated calls reuse a
	 * running accept thread but replace the stored notification. Broadcasting is restarted outside
	 * the lock, and startNetworkBroadcasting first stops any earlier broadcast thread.
	 */
	public boolean scanDevices(IDeviceScanningNotification notification, boolean devicesOnly) {
		MCSLogger.log(TAG, "scanDevices(): ");
		if (notification != null) {
			synchronized (this) {
				m_notification = notification;
				if(m_acceptThread == null) {
					m_acceptThread = new AcceptThread();
					m_acceptThread.start();
				}
				
				m_isRunning = true;
			}
			startNetworkBroadcasting();
			
			notification.onDeviceScanningBegin(getConnectionMethodID());
		}
		
		return true;
	}
	
	@Override
	protected boolean stopScan() {
		// Expects scanDevices to have stored a notification earlier, because m_notification is
		// used after the lock is released.
		synchronized (this) {
			m_isRunning = false;
			
			if (m_dataLayer != null){
				m_dataLayer.closeConnection();
				m_dataLayer = null;
			}
			
			if (m_acceptThread != null){
				m_acceptThread.cancel();
				m_acceptThread = null;
			}
		}
		stopNetworkBroadcasting();
		
		// notify the scanning ended
		m_notification.onDeviceScanningEnd(getConnectionMethodID());
		
		return true;
	}
	

	// this function should initiate connection to the specified device
	public boolean connectDevice(PeerDevice device) {
		
		Socket socket = null;
		// Linear search using PeerDevice.equals. Returns false when no accepted socket matches the
		// device.
		Iterator<Map.Entry<PeerDevice, Socket>> iterator = m_socketMap.entrySet().iterator();
		
		while(iterator.hasNext()){
			Map.Entry<PeerDevice, Socket> entry = iterator.next();
			PeerDevice entryDevice = entry.getKey();
			if(entryDevice.equals(device)){
				socket = entry.getValue();
				break;
			}
		}
		
		if(socket != null){
			onConnectionEstablished(socket);
			return true;
		}
		
		return false;
	}

	@Override
	protected boolean disconnectDevice(PeerDevice device) {
		
		boolean success = removeConnection(device);
		// Clears every stored socket, not only this device's, so a device must be accepted again
		// before connectDevice can find it.
		m_socketMap.clear();
		return success;
	}

	@Override
	protected boolean authorizeDevice(PeerDevice device, String password) {
		// Succeeds exactly when the device carries this method's ID; the password is not
		// consulted.
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}
	
	@Override
	protected boolean deauthorizeDevice(PeerDevice device) {
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}
	
	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress connectionAddress) {
		PeerDevice result = null;
		if (connectionAddress != null && connectionAddress instanceof TCPIPAddress) {
			TCPIPAddress tcpAddress = (TCPIPAddress) connectionAddress;
			InetAddress socketAddress = tcpAddress.getAddress();
			int socketPort = tcpAddress.getPort();
		
			String address = socketAddress.getHostAddress() + ":" + socketPort; 
			
			result = new PeerDevice("", getSystemName(), address);
		}
		else{
			MCSLogger.log(TAG, "getDeviceForAddress: invalid address: " + connectionAddress);
		}
		return result;
	}	
	
	public String getDeviceName(){
		return m_deviceName;
	}
	
	public String getListeningString(){
		return m_listeningString;
	}

	/**
	 * The payload is server name, a comma and the listen port, with every ':' then turned into
	 * ','. Name "srv" and port 5000 give "srv,5000"; name "a:b" gives "a,b,5000". Bytes use the
	 * platform default charset.
	 */
	private DatagramPacket createBroadcastPacket() throws Exception {
		MCSLogger.log(TAG, "createBroadcastPacket(): ");
		InetAddress address = m_broadcastAddress != null ? m_broadcastAddress : InetAddress.getByName("255.255.255.255");

		String broadMessage = m_serverName + "," + Integer.toString(m_listenPort);
		
		if (broadMessage == null)
			broadMessage = "";
		
		// we use "," instead of ":" in the broadcast message
		broadMessage = broadMessage.replace(':', ',');
    		
		byte[] buffer = broadMessage.getBytes();
		return new DatagramPacket(buffer, buffer.length, address, m_broadcastPort);
	}
	
	private void startNetworkBroadcasting() {
		MCSLogger.log(TAG, "startNetworkBroadcasting(): ");
		if (m_isBroadcastingEnabled && m_serverName != null && m_broadcastPort > 0){
			stopNetworkBroadcasting();
			// Each pass opens a DatagramSocket bound to the broadcast port, sends one packet,
			// closes the socket and sleeps a second, so the port is held only briefly per send.
			m_broadcastThread = new Thread() {
				private volatile boolean m_isStopped = false;
				
				@Override
				public void interrupt() {
					// The flag is checked by the loop alongside the interrupt status, so a stop
					// request still ends the loop if that status is lost.
					m_isStopped = true;
					super.interrupt();
				}
				
				@Override
				public void run() {
					MCSLogger.log(TAG, "startNetworkBroadcasting run(): ");
					DatagramSocket socket = null;
					DatagramPacket packet = null;
					String sServer = null;
					
					try{
						while (!isInterrupted() && !m_isStopped){
							
							try {
								socket = new DatagramSocket(m_broadcastPort);
								socket.setBroadcast(true);
								
								// Reference comparison: sServer starts null, so the packet is
								// built on the first pass and reused afterwards while the name
								// stays the same object.
								if (sServer != m_serverName){
									sServer = m_serverName;
									packet = createBroadcastPacket();
								}

								socket.send(packet);
								socket.close();	
								socket = null;
								
								Thread.sleep(DEFAULT_SLEEP_INTERVAL);

							} catch (SocketException ex){
								// A SocketException, such as a bind failure, closes the socket and
								// retries after the shorter wait instead of ending the thread.
								if(socket != null){
									socket.close();
									socket = null;
								}
								
								MCSLogger.log("ServerBroadcasting", ex.toString());
								Thread.sleep(DEFAULT_SLEEP_INTERVAL/4);
							}
						}
					}
					catch (InterruptedException ex) {
						// broadcasting was stopped
					} catch(Exception ex) {
						 
						MCSLogger.log("ServerBroadcasting", ex.toString());
					}
					
				    // Covers exits through an exception thrown while the socket was open.
				    if (socket != null){
					    socket.close();
					    socket = null;
				    }
				}
			};
			
			m_broadcastThread.start();
		}
	}
	
	/**
	 * Interrupts the thread without waiting for it to finish.
	 */
	private void stopNetworkBroadcasting() {
		MCSLogger.log(TAG, "stopNetworkBroadcasting(): ");
		if (m_broadcastThread != null){
			m_broadcastThread.interrupt();
			m_broadcastThread = null;
		}
	}
	
	protected String getSystemName() {
		return SYSTEM_NAME;
	}

	public String getConnectionMethodID() {
		return ID;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	/**
	 * Binds the ServerSocket in run and calls accept repeatedly until cancel. cancel sets the flag
	 * and closes the listen socket, so a blocked accept throws an IOException that
	 * acceptConnection logs, and the loop then exits.
	 */
	private class AcceptThread extends Thread {
        private volatile ServerSocket m_listenSocket = null;
        
        private volatile boolean m_canceled = false;

        public AcceptThread() {
            super();
            this.setName("Socket AcceptThread");
        }
        
		private boolean prepareSocket(){
			MCSLogger.log(TAG, "prepareSocket(): ");
			try {
				// Binds on the wildcard address, so the listening string shows that address plus
				// the port. If the port is in use, the thread ends without accepting anything and
				// m_listenSocket stays null.
				m_listenSocket = new ServerSocket(m_listenPort);
				m_listeningString = m_listenSocket.getInetAddress().getHostAddress() + ":" + Integer.toString(m_listenPort);
				if (DEBUG)
                	MCSLogger.log(MCSLogger.eDebug, TAG, "Listening as " + m_listeningString);
				
				return true;
			} catch (IOException ex) {
				MCSLogger.log(MCSLogger.eError, TAG, "listen() failed", ex);
				m_listenSocket = null;
			}
			
			return false;
		}
        
        public void run()
        {
        	MCSLogger.log(TAG, "run(): ");
			if (!prepareSocket())
				return;
			// cancel may have run before the socket existed; calling it again here closes the
			// newly bound socket and frees the port.
			if (m_canceled) {
				cancel();
				return;
			}
			
    		// Listen to the socket as long as the thread is not cancelled
    		while(!m_canceled) {
    			// make sure the socket is open
    			if (!m_listenSocket.isClosed()) {
	    			// now wait for accept socket
	    			acceptConnection();
    			}

    		}
        }
        
        private void acceptConnection() {
        	MCSLogger.log(TAG, "acceptConnection(): ");
        	
            if (DEBUG) MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread BEGIN");
            
            Socket clientSocket = null;
            try {
                // wait for a connection from a client
                clientSocket = m_listenSocket.accept();

                String remoteAddress = clientSocket.getInetAddress().getHostAddress();
                int remotePort = clientSocket.getPort();
                
                
                // Stores the socket only if it is not already in the map.
                if(!m_socketMap.containsValue(clientSocket)){
                	m_socketMap.put(getPeerDevice(remoteAddress + ":" + remotePort), clientSocket);
                }
                
                // m_notification is read without the object lock, so it may be swapped by
                // scanDevices between connections.
                if(m_notification != null){
                	m_notification.onDeviceFound(getPeerDevice(remoteAddress + ":" + remotePort));
                }
                
            } catch (IOException e) {
            	MCSLogger.log(TAG, "AcceptThread: accept() failed", e);
            }
            
            if (DEBUG) MCSLogger.log(MCSLogger.eDebug, TAG, "AcceptThread END");
        }

        public void cancel() {
        	MCSLogger.log(TAG, "cancel(): ");
            // The flag is set before the socket is closed, so the loop sees the cancellation when
            // the interrupted accept returns.
            m_canceled = true;
            if (DEBUG) MCSLogger.log(MCSLogger.eDebug, TAG, "cancel " + this);
            try {
                if (m_listenSocket != null)
                	m_listenSocket.close();
            } catch (IOException e) {
            	MCSLogger.log(TAG, "AcceptThread: close() on listening socket failed!", e);
            }
        }
    }
}
