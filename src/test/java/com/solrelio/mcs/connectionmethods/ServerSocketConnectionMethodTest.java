/*
 * Runs the TCP server connection method end to end on loopback: a client connects, the manager
 * connects the found device through a one-step scenario, bytes flow both ways through the
 * resulting layer, and closing the client drops the scenario. Scenario and scanning callbacks feed
 * one shared queue, and the test asserts the order of events in it: the completed layer first,
 * then the connect result, then the drop message. At the end it finds the method's beacon thread
 * by its class name and requires that thread to stop after terminate.
 */
package com.solrelio.mcs.connectionmethods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.sockettransport.SocketLayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServerSocketConnectionMethodTest {
	/**
	 * Holds mixed events: the layer from scenario completion and strings from connect and drop, so
	 * each poll is cast or compared according to what the test expects at that point.
	 */
	private final BlockingQueue<Object> m_events = new LinkedBlockingQueue<Object>();

	/** Records the scenario's steps, as the WebLink connection manager takes them. */
	private final IConnectionScenarioNotification m_scenarioListener = new IConnectionScenarioNotification() {
		@Override
		public boolean onNewConnectionStepReached(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
				IMCSDataLayer layer, int step) {
			return true;
		}

		@Override
		public void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
				IMCSDataLayer layer) {
			m_events.add(layer);
		}

		@Override
		public boolean onConnectionDropToStep(ConnectionScenario scenario, ConnectionMethod method, PeerDevice device,
				IMCSDataLayer layer, int step) {
			m_events.add("dropped " + device.getAddress());
			return true;
		}
	};

	/**
	 * Binds an ephemeral port and releases it to learn a number that was free a moment ago;
	 * another process could still take it before the method binds it.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Looks for a live thread whose class is the first anonymous class declared in
	 * ServerSocketConnectionMethod, named with the "$1" suffix; the check depends on that
	 * declaration order.
	 */
	private static boolean beaconRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().equals(ServerSocketConnectionMethod.class.getName() + "$1")) {
				return true;
			}
		}
		return false;
	}

	@Test(timeout = 20000)
	public void acceptedClientReachesTheScenarioAndItsBytesGoBothWays() throws Exception {
		int port = freePort();
		final ConnectionManager manager = new ConnectionManager();
		ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "WLServer Test",
				InetAddress.getByName("127.0.0.1"), freePort(), true);
		// as WLServer: one method, one one-step scenario, and a found device is connected at once
		manager.registerConnectionMethod(method);
		ConnectionScenario scenario = new ConnectionScenario(1, ServerSocketConnectionMethod.ID, manager);
		scenario.addNextStepConnectionMethod(ServerSocketConnectionMethod.ID);
		scenario.registerNotification(m_scenarioListener);
		manager.addScenario(scenario);
		manager.registerScanningNotification(new IDeviceScanningNotification() {
			@Override
			public boolean onDeviceScanningBegin(String connMethodID) {
				return true;
			}

			@Override
			public boolean onDeviceFound(PeerDevice device) {
				// Records connectDevice's result as a string so it can be asserted in order with
				// the other events.
				m_events.add("connect " + manager.connectDevice(device));
				return true;
			}

			@Override
			public void onDeviceLost(PeerDevice device) {
			}

			@Override
			public void onDeviceScanningEnd(String connMethodID) {
			}
		});
		assertTrue(manager.init());
		manager.scanDevices(ServerSocketConnectionMethod.ID, false);

		Socket client = null;
		// scanDevices may return before the port is listening, so refused connections are retried
		// every 100 ms, for about five seconds in all.
		for (int attempt = 0; client == null; attempt++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (attempt > 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		IMCSDataLayer layer = (IMCSDataLayer) m_events.poll(5, TimeUnit.SECONDS);
		assertTrue(layer instanceof SocketLayer);
		assertEquals("connect true", m_events.poll(5, TimeUnit.SECONDS));
		assertEquals(1, manager.getConnectedDevices().size());

		client.getOutputStream().write("ping".getBytes());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] buffer = new byte[16];
		// readData may return 0 when nothing has arrived yet, so the loop sleeps 10 ms after an
		// empty read and keeps going until all four bytes are in, possibly over several calls.
		while (received.size() < 4) {
			int count = layer.readData(buffer, buffer.length);
			received.write(buffer, 0, count);
			Thread.sleep(count > 0 ? 0 : 10);
		}
		assertArrayEquals("ping".getBytes(), received.toByteArray());
		layer.writeData("pong".getBytes(), 4);
		InputStream in = client.getInputStream();
		client.setSoTimeout(5000);
		byte[] reply = new byte[4];
		// InputStream.read can return fewer bytes than asked, so the offset advances until four
		// are read; the five-second socket timeout makes a missing reply throw instead of hanging.
		for (int read = 0; read < 4;) {
			read += in.read(reply, read, 4 - read);
		}
		assertArrayEquals("pong".getBytes(), reply);

		// The drop message names the client's side as host and port, so the address is taken while
		// the socket is still open.
		String address = "127.0.0.1:" + client.getLocalPort();
		client.close();
		assertEquals("dropped " + address, m_events.poll(5, TimeUnit.SECONDS));
		assertEquals(0, manager.getConnectedDevices().size());

		assertTrue(beaconRunning());
		manager.terminate();
		// Waits up to three seconds, polling every 50 ms, for the beacon thread to end.
		long end = System.currentTimeMillis() + 3000;
		while (beaconRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("the beacon stops with the method", !beaconRunning());
	}
}
