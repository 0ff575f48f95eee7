/*
 * Tests command handling on top of the TCP server connection method: a loopback client writes raw
 * framed bytes, WLConnectionManager parses them into commands and hands each to the handler
 * registered for its ID, and commands it sends come out on the client socket byte for byte. The
 * wiring follows the server: a scanning listener connects each found device, a one-step scenario
 * uses the server socket method, and WLConnectionManager follows that scenario through a
 * WLScenarioConnection. After terminate the client sees end of stream and sendCommand reports
 * failure.
 */
package com.solrelio.weblink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.connectionmethods.ServerSocketConnectionMethod;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FrameDiagnosticCommand;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebLinkConnectionTest {

	/**
	 * Serializes a command to its wire bytes, taken from a copy of its raw command data.
	 */
	private static byte[] bytes(Command command) {
		return command.getRawCommandData().copy().getData();
	}

	/**
	 * The port is free when the socket closes at the end of the try block; another process could
	 * take it before the method binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A client on loopback, through the TCP method, its scenario and the manager, as the server wires them. */
	@Test(timeout = 20000)
	public void commandsReachTheHandlerForTheirIdAndQueuedOnesReachTheClient() throws Exception {
		int port = freePort();
		final ConnectionManager connectionManager = new ConnectionManager();
		final WLConnectionManager manager = new WLConnectionManager(connectionManager, 16);
		connectionManager.registerScanningNotification(new IDeviceScanningNotification() {
			@Override
			public boolean onDeviceScanningBegin(String connMethodID) {
				return true;
			}

			@Override
			public boolean onDeviceFound(PeerDevice device) {
				// Returning connectDevice's result tells the manager whether the found device was
				// taken.
				return connectionManager.connectDevice(device);
			}

			@Override
			public void onDeviceLost(PeerDevice device) {
			}

			@Override
			public void onDeviceScanningEnd(String connMethodID) {
			}
		});
		ServerSocketConnectionMethod method = new ServerSocketConnectionMethod(port, "WLServer Test", null, freePort(), false);
		connectionManager.registerConnectionMethod(method);
		ConnectionScenario scenario = new ConnectionScenario(1, ServerSocketConnectionMethod.ID, connectionManager);
		scenario.addNextStepConnectionMethod(ServerSocketConnectionMethod.ID);
		connectionManager.addScenario(scenario);
		manager.addScenarioConnection(new WLScenarioConnection(scenario, ServerSocketConnectionMethod.ID,
				ServerSocketConnectionMethod.ID));
		final BlockingQueue<Command> pings = new LinkedBlockingQueue<Command>();
		final BlockingQueue<Command> data = new LinkedBlockingQueue<Command>();
		manager.registerHandler(PingCommand.ID, new ICommandHandler() {
			@Override
			public boolean handleCommand(Command command) {
				return pings.add(command);
			}
		});
		manager.registerHandler(VirtualConnectionDataCommand.ID, new ICommandHandler() {
			@Override
			public boolean handleCommand(Command command) {
				return data.add(command);
			}
		});
		assertTrue(connectionManager.init());
		connectionManager.scanDevices(ServerSocketConnectionMethod.ID, false);

		Socket client = null;
		// Retries refused connections every 100 ms, for about five seconds, until the method is
		// listening.
		for (int attempt = 0; client == null; attempt++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (ConnectException ex) {
				if (attempt > 50) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
		try {
			// A stray byte, a ping split across two writes, a header too large, then virtual connection data.
			OutputStream out = client.getOutputStream();
			PingCommand ping = new PingCommand();
			ping.setIsResponse(true);
			byte[] pingBytes = bytes(ping);
			// A lone byte before the first frame; the parser has to skip it to find the ping.
			out.write(7);
			out.write(pingBytes, 0, 5);
			out.flush();
			// The pause makes the ping arrive in two reads, so the parser must keep the first five
			// bytes and wait for the rest.
			Thread.sleep(100);
			out.write(pingBytes, 5, pingBytes.length - 5);
			// A header stating a 512 MB payload starts no command.
			out.write(new byte[] {'W', 'L', 0, 0, 0, 0, 0, 0x20});
			out.write(bytes(new VirtualConnectionDataCommand(new byte[] {1}, new byte[] {2}, new byte[] {3})));
			out.flush();

			// Rebuilding a PingCommand from the received raw data checks that the response flag
			// set by the client survived parsing.
			assertTrue(new PingCommand(pings.poll(5, TimeUnit.SECONDS).getRawCommandData()).isResponse());
			Command received = data.poll(5, TimeUnit.SECONDS);
			assertArrayEquals(new byte[] {3}, ((VirtualConnectionDataCommand) received).getData());
			// Only one ping reached the handler: neither the stray byte nor the oversized header
			// produced another command.
			assertTrue(pings.isEmpty());
			assertTrue(manager.isConnected());

			// The bytes read from the client must equal a fresh serialization of an identical
			// command.
			assertTrue(manager.sendCommand(new FrameDiagnosticCommand(1, 2, 3, 4)));
			byte[] sent = bytes(new FrameDiagnosticCommand(1, 2, 3, 4));
			byte[] read = new byte[sent.length];
			client.setSoTimeout(5000);
			// readFully blocks until every expected byte is in, bounded by the five-second timeout
			// set above.
			new DataInputStream(client.getInputStream()).readFully(read);
			assertArrayEquals(sent, read);

			manager.terminate();
			// -1 shows the server side closed the socket on terminate.
			assertEquals(-1, client.getInputStream().read());
			assertFalse(manager.sendCommand(new PingCommand()));
		} finally {
			client.close();
			// In finally so the connection manager is shut down even when an assertion fails.
			connectionManager.terminate();
		}
	}
}
