/*
 * Runs a local HTTP proxy on the loopback interface. A background accept thread turns each
 * accepted channel into a transport and a new ProxyConnection, which stays in a list until it
 * closes or stop() runs. Connections ask this object to resolve host names. It answers from an
 * in-memory cache, or forwards the name to a pluggable resolver and records the waiting listener
 * by request ID until the resolver's completion callback arrives. Each connection captures the
 * multipoint layer when it is created, so the layer and resolver must be set before clients
 * connect.
 */
package com.solrelio.mcs.http.android;

import android.util.SparseArray;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IResolveAddress;
import com.solrelio.mcs.common.IResolveAddressCompletedNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketChannelTransportLayer;
import com.solrelio.mcs.sockettransport.SocketLayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements HTTP proxy service
 */
public class HttpMultiPointProxy implements IResolveAddressCompletedNotification {

	public final static int DEFAULT_LISTEN_PORT = 6666;
	
	private final static String TAG = "HttpMultiPointProxy";
	
	/**
	 * Pending lookups, mapping a resolver request ID to the listener to notify; an entry leaves on
	 * completion or cancellation.
	 */
	private SparseArray<IResolveAddressCompletedNotification> m_resolveAddressRequests = new SparseArray<IResolveAddressCompletedNotification>(); 
	private List<ProxyConnection> m_activeConnections = new ArrayList<ProxyConnection>();
	/**
	 * Resolved addresses keyed by the name the resolver reported; only non-null results are stored
	 * and nothing is evicted.
	 */
	private Map<String, IMCSConnectionAddress> m_lookUpCache = new HashMap<String, IMCSConnectionAddress>();
	
	/**
	 * Handed to every ProxyConnection at accept time; if it is still null then, that connection's
	 * connectToHost returns false and its client gets a 502.
	 */
	private IMCSMultiPointLayer m_multiPointLayer;


	// Accept thread
	private AcceptThread m_acceptThread;

	// The port on which the proxy accepts client connections
	private int m_listenPort;
	
	private IResolveAddress m_resolver;


	public HttpMultiPointProxy() {
		this(DEFAULT_LISTEN_PORT);
	}
	
	public HttpMultiPointProxy(int listenPort) {
		m_listenPort = listenPort;
	}
	
	public synchronized boolean start() {
		MCSLogger.log(TAG, "HTTP Proxy start!");

		try {
			// A second start() while the thread is alive does nothing and still returns true; a
			// bind failure in the AcceptThread constructor lands in the catch and yields false.
			if (m_acceptThread == null || !m_acceptThread.isAlive()) {
				AcceptThread acceptThread = new AcceptThread(m_listenPort);
				acceptThread.start();
				m_acceptThread = acceptThread;
			}

			return true;
		} catch (IOException e) {
			MCSLogger.log(TAG, "Proxy Start exception:", e);
		}

		return false;
	}

	/**
	 * Wraps a blocking socket; the accept thread calls the SocketChannel overload instead.
	 */
	protected synchronized void onConnectionEstablished(Socket socket) {
		SocketLayer socketLayer = new SocketLayer();
		socketLayer.attachSocket(socket);
		
		ProxyConnection connection = new ProxyConnection(socketLayer, m_multiPointLayer, this);
		m_activeConnections.add(connection);
	}
	
	
	protected synchronized void onConnectionEstablished(SocketChannel socketChannel) {
		try{
			// The channel is made non-blocking before it is wrapped; if that or the transport
			// constructor fails, the error is logged and no connection is recorded.
			socketChannel.configureBlocking(false);
			SocketChannelTransportLayer socketLayer = new SocketChannelTransportLayer(socketChannel);
			ProxyConnection connection = new ProxyConnection(socketLayer, m_multiPointLayer, this);
			m_activeConnections.add(connection);
		}catch (MCSException ex){
			MCSLogger.log(TAG, "onConnectionEstablished() ex=", ex);
		} catch (IOException ex) {
			MCSLogger.log(TAG, "onConnectionEstablished() ex=", ex);
		}
	}

	/**
	 * Called by a ProxyConnection after it has closed itself, so the list holds only open
	 * connections.
	 */
	protected synchronized void onConnectionClosed(ProxyConnection connection){
		m_activeConnections.remove(connection);
	}
	
	public synchronized void stop() {
		MCSLogger.log(TAG, "HTTP Proxy stop!");
		
		if (m_acceptThread != null) {
			m_acceptThread.interrupt();
			m_acceptThread = null;
		}

		// Each connection is popped from the front before it is closed, and the loop runs until
		// the list is empty.
		while (!m_activeConnections.isEmpty()) {
			m_activeConnections.remove(0).closeConnection();
		}
		m_activeConnections.clear();
	}

	
	public IMCSMultiPointLayer getMultiPointLayer() {
		return m_multiPointLayer;
	}

	public void setMultiPointLayer(IMCSMultiPointLayer multiPointLayer) {
		this.m_multiPointLayer = multiPointLayer;
	}

	/**
	 * Thread to accept new client connections.
	 */
	private class AcceptThread extends Thread {
		private final ServerSocketChannel m_serverSocket;
        private final int m_listenPort;

		public AcceptThread(final int listenPort) throws IOException {
			setName("HttpProxyAcceptThread");

            m_listenPort = listenPort;
            m_serverSocket = ServerSocketChannel.open();
			// Binding in the constructor makes a busy port fail start() synchronously rather than
			// inside run(); only loopback clients can reach the socket.
			m_serverSocket.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_listenPort));

		}

		/**
		 * Closing the channel makes a thread blocked in accept() throw, and that is how run()
		 * leaves its loop.
		 */
		@Override
		public void interrupt() {
			if (m_serverSocket != null) {
				try {
					m_serverSocket.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			super.interrupt();
		}

		@Override
		public void run() {
			ServerSocketChannel serverSocket = m_serverSocket;
			MCSLogger.log(TAG, "HttpProxyAcceptThread Started listening on port " + m_listenPort);
			if (serverSocket != null) {
				try {
					// Loops until interrupted or until accept() throws, for example after
					// interrupt() closed the channel; the finally block closes the channel on
					// every exit.
					while (!isInterrupted()) {
						SocketChannel newSocket = serverSocket.accept();
						onConnectionEstablished(newSocket);
					}
				} catch (IOException e) {
					MCSLogger.log(TAG, " HttpProxyAcceptThread: error!",  e);
				} finally {
					try {
						if (serverSocket != null) {
							serverSocket.close();
						}
					} catch (IOException e) {
						// do nothing
					}
				}
				
				MCSLogger.log(TAG, "HttpProxyAcceptThread: END");
				
			} else {
				MCSLogger.log(TAG, "HttpProxyAcceptThread: No server socket!");
			}
		}
	}

	/**
	 * Returns 0 on a cache hit, with the listener already called before return. Returns -1 when no
	 * resolver is set, and the listener is never called. Otherwise returns the resolver's request
	 * ID.
	 */
	public int requestAddressLookUp(String hostName, IResolveAddressCompletedNotification notifyCompletedListener) {
		
		IMCSConnectionAddress cachedAddress;
		synchronized(this){
			cachedAddress = m_lookUpCache.get(hostName);
		}

		int requestID = -1;

		if(cachedAddress != null){
			// hostname is already in the cache, just invoke the notification
			requestID = 0;
			notifyCompletedListener.OnResolveAddressCompleted(requestID, hostName, cachedAddress);
		} else if(m_resolver != null){
			// hostname is not in the cache, send resolve address request and save it before
			// the answer is taken
			synchronized(this){
				// Sending and registering under one lock means a completion delivered from another
				// thread blocks on the same lock until the listener is recorded.
				requestID = m_resolver.SendResolveAddressRequest(hostName);
				m_resolveAddressRequests.put(requestID, notifyCompletedListener);
			}
			
		}else{
			MCSLogger.log(TAG, "requestAddressLookUp() -> no resolver!");
		}
		
		return requestID;
	}
	
	public void cancelAddressLookUp(int requestID) {
		synchronized(this){
			m_resolveAddressRequests.remove(requestID);
		}
	}
	
	
	/**
	 * Moves the completion subscription from the old resolver to the new one; passing null only
	 * detaches.
	 */
	public void setAddressResolver(IResolveAddress resolver){
		if(m_resolver != null){
			m_resolver.UnregisterNotification(this);
		}
		
		m_resolver = resolver;
		
		if(m_resolver != null){
			m_resolver.RegisterNotification(this);
		}

	}

	@Override
	public void OnResolveAddressCompleted(final int requestID, final String domainName, final IMCSConnectionAddress address) {
		if(address != null){
			// save the address in the cache
			synchronized(this){
				m_lookUpCache.put(domainName, address);
			}
		}
		
		IResolveAddressCompletedNotification notifyListener;
		synchronized(this){
			// An unknown or cancelled ID finds no listener and the result is dropped, though a
			// non-null address is still cached; the listener runs outside the lock.
			notifyListener = m_resolveAddressRequests.get(requestID);
			m_resolveAddressRequests.remove(requestID);
		}
			
		if(notifyListener != null){
			notifyListener.OnResolveAddressCompleted(requestID, domainName, address);
		}
	}
	
}
