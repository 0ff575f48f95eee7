/*
 * Bridges the virtual connections of a multipoint layer to real TCP sockets. attachToLayer
 * registers this object. newConnectionRequested accepts a request by taking the connection point
 * at once. On a new thread it then connects a socket and cross-wires the two data layers with
 * pipe, so each side's bytes and its close reach the other. The exception set can be changed from
 * other threads and is guarded by this object's monitor.
 */
package com.solrelio.mcs.gateway;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.IResolveAddressRequestedNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

/**
 * Carries the virtual connections the peer opens to outside hosts: each one is joined to a real
 * TCP connection to its destination. Destinations on the any-address (local listeners) and the
 * exception addresses are left to the other notifications of the layer.
 */
public class GatewayLayerBase implements IResolveAddressRequestedNotification, IMCSMultiPointLayerNotification {
	private static final String TAG = "GatewayLayerBase";
	/**
	 * Timeout in milliseconds given to Socket.connect, that is 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	private final Set<IMCSConnectionAddress> m_exceptions = new HashSet<IMCSConnectionAddress>();

	public void attachToLayer(IMCSMultiPointLayer layer) {
		layer.registerNotification(this);
	}

	public synchronized void addException(IMCSConnectionAddress address) {
		m_exceptions.add(address);
	}

	public synchronized void removeException(IMCSConnectionAddress address) {
		m_exceptions.remove(address);
	}

	@Override
	public boolean newConnectionRequested(IMCSMultiPointLayer layer, IMCSConnectionAddress remoteAddress,
			IMCSConnectionAddress localAddress, byte[] initialData) {
		// The set is read under the monitor because addException and removeException change it.
		// Returning false lets the layer ask its next notification, as MTPLayer.offerChannel does.
		synchronized (this) {
			if (!(localAddress instanceof TCPIPAddress) || m_exceptions.contains(localAddress)
					|| ((TCPIPAddress) localAddress).getAddress().isAnyLocalAddress()) {
				return false;
			}
		}
		final TCPIPAddress destination = (TCPIPAddress) localAddress;
		final IMCSDataLayer channel;
		try {
			// Must happen before returning true: MTPLayer hands out the offered channel only while
			// the request is being made, and otherwise refuses it with a CLOSE.
			channel = layer.createConnectionPoint(remoteAddress, localAddress);
		} catch (MCSException e) {
			MCSLogger.log(TAG, "createConnectionPoint", e);
			return false;
		}
		// The blocking connect, which can take up to 10 seconds, runs on its own thread so that
		// this method returns straight away to the layer that is delivering packets.
		new Thread(TAG + " " + destination) {
			@Override
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(destination.getAddress(), destination.getPort()), CONNECT_TIMEOUT);
				} catch (IOException e) {
					MCSLogger.log(TAG, "connect to " + destination + ": " + e);
					// Closing the channel tells the far side that the connection failed. With
					// MTPLayer this sends a CLOSE packet.
					channel.closeConnection();
					return;
				}
				SocketLayer host = new SocketLayer();
				// The host-to-channel copier is registered before the socket is attached. The
				// channel-to-host copier comes after, so the bytes the channel already holds are
				// written once the host has its socket.
				pipe(host, channel);
				host.attachSocket(socket);
				pipe(channel, host);
				// The channel may have closed during the connect, before its copier was
				// registered, and then that close notification was missed. Closing the host here
				// stands in for it.
				if (!channel.isReady()) {
					host.closeConnection();
				}
			}
		}.start();
		return true;
	}

	/**
	 * Copies what arrives on from to to, and closes to when from closes.
	 */
	private static void pipe(IMCSDataLayer from, final IMCSDataLayer to) {
		IMCSDataLayerNotification copier = new IMCSDataLayerNotification() {
			// Each pipe direction has its own 16 KB buffer. onDataReceived is synchronized because
			// overlapping calls would share it.
			private final byte[] m_buffer = new byte[16 * 1024];

			@Override
			public synchronized void onDataReceived(IMCSDataLayer layer) {
				int count;
				// Drains the source until readData returns 0, so one notification may forward
				// several chunks.
				while ((count = layer.readData(m_buffer, m_buffer.length)) > 0) {
					to.writeData(m_buffer, count);
				}
			}

			@Override
			public void onConnectionClosed(IMCSDataLayer layer) {
				to.closeConnection();
			}
		};
		from.registerNotification(copier);
		// bytes that came before the copier was there
		copier.onDataReceived(from);
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer connectionPoint, IMCSConnectionAddress localAddress,
			IMCSConnectionAddress remoteAddress) {
	}
}
