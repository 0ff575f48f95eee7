/*
 * Accepts TCP clients on one or more bound addresses, each with its own accept thread, and passes
 * every admitted socket to the receiver wrapped in a SocketTransportLayer. A counter per listener,
 * decremented by the layer's close notification, caps how many connections are open at once.
 * StopListening closes the server socket, which ends both the accept loop and, if it was started,
 * the UDP announcement thread for that address. m_listeners maps the actual local address to its
 * server socket and is only touched under the instance lock.
 */
package com.solrelio.weblink.servercore;

import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketTransportLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens for TCP clients and hands each one to the receiver as a SocketTransportLayer, up to
 * maxConnections at a time (later clients are closed). With broadcasting on, it sends
 * "<server name>,<port>" by UDP once a second while it listens.
 */
public class SocketConnListener {
	private static final String TAG = "SocketConnListener";

	private final String m_serverName;
	private final InetAddress m_broadcastAddress;
	private final int m_broadcastPort;
	private final boolean m_isBroadcasting;
	private final Map<IMCSConnectionAddress, ServerSocket> m_listeners = new HashMap<IMCSConnectionAddress, ServerSocket>();

	public SocketConnListener(String serverName, InetAddress broadcastAddress, int broadcastPort, boolean isBroadcasting) {
		m_serverName = serverName;
		m_broadcastAddress = broadcastAddress;
		m_broadcastPort = broadcastPort;
		m_isBroadcasting = isBroadcasting;
	}

	/**
	 * @return the address listened on, or null when it cannot be bound.
	 */
	public synchronized IMCSConnectionAddress StartListening(TCPIPAddress address, final int maxConnections,
			final IConnectionReceiver receiver) {
		final ServerSocket serverSocket;
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			// Address reuse lets the port be bound again soon after an earlier listener on it was
			// closed.
			serverSocket.bind(new InetSocketAddress(address.getAddress(), address.getPort()));
		} catch (IOException e) {
			MCSLogger.log(TAG, "StartListening(" + address + ")", e);
			return null;
		}
		// The bound address is stored and returned, not the requested one, so a request for port 0
		// yields the port the system picked. Callers pass this value to StopListening.
		final TCPIPAddress local = new TCPIPAddress((InetSocketAddress) serverSocket.getLocalSocketAddress());
		m_listeners.put(local, serverSocket);
		new Thread(TAG + " " + local) {
			@Override
			public void run() {
				accept(serverSocket, local, maxConnections, receiver);
			}
		}.start();
		if (m_isBroadcasting && m_serverName != null && m_broadcastPort > 0) {
			new Thread(TAG + " broadcast") {
				@Override
				public void run() {
					broadcast(serverSocket, local.getPort());
				}
			}.start();
		}
		return local;
	}

	public synchronized void StopListening(IMCSConnectionAddress address) {
		ServerSocket serverSocket = m_listeners.remove(address);
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private void accept(ServerSocket serverSocket, TCPIPAddress local, int maxConnections, IConnectionReceiver receiver) {
		final AtomicInteger open = new AtomicInteger();
		// Closing the server socket from StopListening makes accept() throw, which breaks the
		// loop.
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				break;
			}
			try {
				// At the cap the new client is closed at once. For example, with maxConnections 2
				// and two layers open, a third client is dropped until one of them closes.
				if (open.get() >= maxConnections) {
					socket.close();
					continue;
				}
				SocketTransportLayer layer = new SocketTransportLayer(socket);
				open.incrementAndGet();
				layer.registerCloseNotification(new IMCSConnectionClosedNotification() {
					@Override
					public void onConnectionClosed(IMCSDataLayer closed) {
						open.decrementAndGet();
					}
				});
				receiver.OnConnectionEstablished(local, new TCPIPAddress((InetSocketAddress) socket.getRemoteSocketAddress()), layer, null);
			} catch (IOException e) {
				MCSLogger.log(TAG, "accept: " + e);
				closeQuietly(socket);
			} catch (MCSException e) {
				MCSLogger.log(TAG, "accept", e);
				closeQuietly(socket);
				receiver.OnConnectionFailed();
			}
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void broadcast(ServerSocket serverSocket, int port) {
		// For example, server name "Car" on port 5000 sends "Car,5000"; any ':' in the name also
		// becomes ','.
		byte[] message = (m_serverName + "," + port).replace(':', ',').getBytes();
		try {
			// A null broadcast address falls back to the limited broadcast address.
			InetAddress target = m_broadcastAddress != null ? m_broadcastAddress : InetAddress.getByName("255.255.255.255");
			DatagramSocket socket = new DatagramSocket();
			socket.setBroadcast(true);
			try {
				while (!serverSocket.isClosed()) {
					socket.send(new DatagramPacket(message, message.length, target, m_broadcastPort));
					// The loop notices a closed server socket within about a second, and a send
					// error ends broadcasting for good.
					Thread.sleep(1000);
				}
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			MCSLogger.log(TAG, "broadcast: " + e);
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
