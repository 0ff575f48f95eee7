/*
 * Runs two MTP layers against each other over a loopback socket pair: the head-unit side opens
 * virtual connections, and the phone side, topped by a gateway layer, carries them to real TCP
 * destinations. An echo server is the destination, so bytes written on a virtual connection should
 * come back on that same connection. The test checks that two connections stay separate, that
 * closing one leaves the other working, that a connection nobody accepts is closed from the far
 * side, and that closing the link brings the remaining connection down.
 */
package com.solrelio.mcs.mtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.gateway.GatewayLayerBase;
import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class MTPLayerTest {

	/** Echoes every connection it accepts back to its sender. */
	private static ServerSocket startEchoServer() throws Exception {
		final ServerSocket server = new ServerSocket(0, 10, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread() {
			@Override
			public void run() {
				try {
					// Accepts until the server socket is closed, when accept throws and the thread
					// ends; each connection gets its own thread so several virtual connections are
					// echoed at once.
					while (true) {
						final Socket socket = server.accept();
						new Thread() {
							@Override
							public void run() {
								try {
									InputStream in = socket.getInputStream();
									OutputStream out = socket.getOutputStream();
									byte[] buffer = new byte[1024];
									// read returns -1 at end of stream, which ends the loop and
									// closes the socket.
									for (int count; (count = in.read(buffer)) > 0;) {
										out.write(buffer, 0, count);
									}
									socket.close();
								} catch (Exception e) {
									// connection gone
								}
							}
						}.start();
					}
				} catch (Exception e) {
					// server closed
				}
			}
		}.start();
		return server;
	}

	/**
	 * Polls readData, sleeping 10 ms after empty reads, until at least length bytes have arrived,
	 * and decodes them as UTF-8; anything beyond length that came in the same reads is included.
	 */
	private static String read(IMCSDataLayer layer, int length) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (received.size() < length) {
			int count = layer.readData(buffer, buffer.length);
			received.write(buffer, 0, count);
			Thread.sleep(count > 0 ? 0 : 10);
		}
		return received.toString("UTF-8");
	}

	private static void write(IMCSDataLayer layer, String text) {
		// Passing text.length() as the byte count holds only for single-byte characters, as in the
		// ASCII strings used here.
		layer.writeData(text.getBytes(), text.length());
	}

	@Test(timeout = 20000)
	public void twoVirtualConnectionsShareOneLink() throws Exception {
		ServerSocket echo = startEchoServer();
		ServerSocket link = new ServerSocket(0);
		// Connecting to a local server and accepting the other end gives two SocketLayers joined
		// by one TCP connection, which serves as the link.
		Socket headUnitSide = new Socket("127.0.0.1", link.getLocalPort());
		SocketLayer headUnitLayer = new SocketLayer();
		headUnitLayer.attachSocket(headUnitSide);
		SocketLayer phoneLayer = new SocketLayer();
		phoneLayer.attachSocket(link.accept());

		// MemoryPool is process-wide and may already have been set up by another test.
		if (!MemoryPool.isInitialized()) {
			MemoryPool.init(MemoryPool.BufferSizeBig, MemoryPool.BufferCount);
		}
		MTPLayer headUnit = new MTPLayer();
		headUnit.attachToLayer(headUnitLayer);
		MTPLayer phone = new MTPLayer();
		phone.attachToLayer(phoneLayer);
		// Only the phone side gets a gateway layer; the test relies on it to reach the echo server
		// for connections opened from the head unit.
		new GatewayLayerBase().attachToLayer(phone);

		TCPIPAddress destination = new TCPIPAddress((InetSocketAddress) echo.getLocalSocketAddress());
		IMCSDataLayer first = headUnit.createConnectionPoint(destination, new TCPIPAddress(new byte[] { 10, 0, 0, 1 }, 1000));
		IMCSDataLayer second = headUnit.createConnectionPoint(destination, new TCPIPAddress(new byte[] { 10, 0, 0, 1 }, 1001));
		write(first, "first");
		write(second, "second");
		// Reading the second connection before the first shows replies are not held back behind
		// another connection's data.
		assertEquals("second", read(second, 6));
		assertEquals("first", read(first, 5));

		first.closeConnection();
		write(second, " again");
		assertEquals(" again", read(second, 6));

		// nobody takes a connection to a local port, so the phone closes it again
		IMCSDataLayer refused = headUnit.createConnectionPoint(new TCPIPAddress(8776), new TCPIPAddress(new byte[] { 10, 0, 0, 1 }, 1002));
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to five seconds until the phone side has closed the connection.
		while (refused.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertFalse(refused.isReady());

		// Closing the link under the head-unit MTP layer must also end the virtual connection
		// still open on it.
		headUnitLayer.closeConnection();
		end = System.currentTimeMillis() + 5000;
		while (second.isReady() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertFalse(second.isReady());
		echo.close();
		link.close();
	}
}
