/*
 * One accept thread, started by start, takes each client, parks its socket in m_pending under the
 * client's address, and offers it to the registered notifications in turn. A notification that
 * wants the client must call createConnectionPoint before returning from newConnectionRequested,
 * because the socket leaves m_pending right after the offer loop. Layers handed out stay in
 * m_connections until their close listener removes them. closeConnection closes only layers found
 * there.
 */
package com.solrelio.mcs.socketserver;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts TCP clients on the listening address and offers each one to the notifications as a new
 * connection from the client's address; the one that accepts takes its SocketLayer through
 * createConnectionPoint. A client nobody accepts is closed.
 */
public class SocketServerLayer implements IMCSMultiPointLayer {
	private static final String TAG = "SocketServerLayer";

	private final int m_port;
	private final TCPIPAddress m_listenAddress;
	/**
	 * Copy-on-write, so the accept thread iterates a stable snapshot while other threads register
	 * or unregister notifications.
	 */
	private final CopyOnWriteArrayList<IMCSMultiPointLayerNotification> m_notifications = new CopyOnWriteArrayList<IMCSMultiPointLayerNotification>();
	/**
	 * Sockets accepted but not yet claimed, keyed by TCPIPAddress equality (host and port), so an
	 * equal address object passed to createConnectionPoint finds the entry.
	 */
	private final Map<TCPIPAddress, Socket> m_pending = new HashMap<TCPIPAddress, Socket>();
	/**
	 * Layers made by createConnectionPoint, mapped to their client address; closeConnection
	 * accepts only these keys.
	 */
	private final Map<IMCSDataLayer, TCPIPAddress> m_connections = new HashMap<IMCSDataLayer, TCPIPAddress>();
	private ServerSocket m_serverSocket;

	public SocketServerLayer(int port, TCPIPAddress listenAddress) {
		m_port = port;
		m_listenAddress = listenAddress;
	}

	public synchronized boolean start() {
		// A second start while already listening changes nothing and reports success.
		if (m_serverSocket != null) {
			return true;
		}
		try {
			final ServerSocket serverSocket = new ServerSocket();
			// Reuse must be set before bind to take effect; it lets the port be bound again while
			// old connections linger in TIME_WAIT.
			serverSocket.setReuseAddress(true);
			// A null listen address binds every local interface; port 0 makes the system pick a
			// free port.
			serverSocket.bind(new InetSocketAddress(m_listenAddress != null ? m_listenAddress.getAddress() : null, m_port));
			m_serverSocket = serverSocket;
			Thread acceptThread = new Thread("SocketServerLayer " + m_port) {
				@Override
				public void run() {
					acceptLoop(serverSocket);
				}
			};
			// A daemon thread, so the listener does not keep the JVM running.
			acceptThread.setDaemon(true);
			acceptThread.start();
			return true;
		} catch (IOException e) {
			MCSLogger.log(TAG, "start() on port " + m_port, e);
			return false;
		}
	}

	private void acceptLoop(ServerSocket serverSocket) {
		// The loop ends when accept throws, which includes the server socket being closed; that
		// failure is logged and ends the thread.
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				MCSLogger.log(TAG, "accept: " + e);
				return;
			}
			TCPIPAddress remote = new TCPIPAddress((InetSocketAddress) socket.getRemoteSocketAddress());
			synchronized (this) {
				// Stored before the offer so that createConnectionPoint, called from inside a
				// notification, can find the socket.
				m_pending.put(remote, socket);
			}
			boolean accepted = false;
			for (IMCSMultiPointLayerNotification notification : m_notifications) {
				// The first notification that returns true takes the client, and later ones are
				// not asked.
				if (notification.newConnectionRequested(this, remote, m_listenAddress, null)) {
					accepted = true;
					break;
				}
			}
			synchronized (this) {
				// After the offer the entry is gone either way; if the client was claimed,
				// createConnectionPoint already removed it and this remove does nothing.
				m_pending.remove(remote);
			}
			if (!accepted) {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}

	@Override
	public void registerNotification(IMCSMultiPointLayerNotification notification) {
		if (notification != null) {
			// addIfAbsent keeps a notification from being called twice per event; null is ignored.
			m_notifications.addIfAbsent(notification);
		}
	}

	@Override
	public void unregisterNotification(IMCSMultiPointLayerNotification notification) {
		m_notifications.remove(notification);
	}

	/**
	 * Gives the layer of the client that is being offered from remoteAddress.
	 */
	@Override
	public IMCSDataLayer createConnectionPoint(IMCSConnectionAddress remoteAddress, IMCSConnectionAddress localAddress)
			throws MCSException {
		Socket socket;
		synchronized (this) {
			// remove rather than get, so each pending socket can be claimed once; a second call
			// for the same address finds nothing and throws.
			socket = m_pending.remove(remoteAddress);
		}
		if (socket == null) {
			throw new MCSException("No pending client from " + remoteAddress);
		}
		final TCPIPAddress remote = (TCPIPAddress) remoteAddress;
		SocketLayer layer = new SocketLayer();
		synchronized (this) {
			m_connections.put(layer, remote);
		}
		// Registered before attachSocket starts the reader thread, so even an immediate end of
		// stream reaches this listener.
		layer.registerCloseNotification(new IMCSConnectionClosedNotification() {
			@Override
			public void onConnectionClosed(IMCSDataLayer closed) {
				synchronized (SocketServerLayer.this) {
					m_connections.remove(closed);
				}
				for (IMCSMultiPointLayerNotification notification : m_notifications) {
					// Each notification learns which listen address and which client the closed
					// layer belonged to.
					notification.onConnectionClosed(closed, m_listenAddress, remote);
				}
			}
		});
		layer.attachSocket(socket);
		return layer;
	}

	@Override
	public void closeConnection(IMCSDataLayer connectionPoint) throws MCSException {
		synchronized (this) {
			// Only layers made by createConnectionPoint and not yet closed pass this check.
			if (!m_connections.containsKey(connectionPoint)) {
				throw new MCSException("Not a connection of this layer");
			}
		}
		connectionPoint.closeConnection();
	}
}
