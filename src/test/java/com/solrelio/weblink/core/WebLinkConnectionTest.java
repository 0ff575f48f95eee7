package com.solrelio.weblink.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrelio.mcs.sockettransport.SocketLayer;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FrameDiagnosticCommand;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebLinkConnectionTest {

	private static byte[] bytes(Command command) {
		return command.getRawCommandData().copy().getData();
	}

	@Test(timeout = 20000)
	public void dispatchesReceivedCommandsByIdAndSendsQueuedOnes() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket accepted = server.accept()) {
			SocketLayer layer = new SocketLayer();
			layer.attachSocket(accepted);
			WebLinkConnection connection = new WebLinkConnection(16);
			final BlockingQueue<Command> pings = new LinkedBlockingQueue<Command>();
			final BlockingQueue<Command> others = new LinkedBlockingQueue<Command>();
			connection.registerHandler(PingCommand.ID, new ICommandHandler() {
				@Override
				public boolean handleCommand(Command command) {
					return pings.add(command);
				}
			});
			connection.registerPostHandler(new ICommandHandler() {
				@Override
				public boolean handleCommand(Command command) {
					return others.add(command);
				}
			});
			assertTrue(connection.init(layer));
			assertTrue(connection.isConnected());

			// A stray byte, then a ping split across two writes, then virtual connection data.
			OutputStream out = client.getOutputStream();
			PingCommand ping = new PingCommand();
			ping.setIsResponse(true);
			byte[] pingBytes = bytes(ping);
			out.write(7);
			out.write(pingBytes, 0, 5);
			out.flush();
			connection.start();
			Thread.sleep(100);
			out.write(pingBytes, 5, pingBytes.length - 5);
			out.write(bytes(new VirtualConnectionDataCommand(new byte[] {1}, new byte[] {2}, new byte[] {3})));
			out.flush();

			PingCommand received = new PingCommand(pings.poll(5, TimeUnit.SECONDS).getRawCommandData());
			assertTrue(received.isResponse());
			Command data = others.poll(5, TimeUnit.SECONDS);
			assertTrue(data instanceof VirtualConnectionDataCommand);
			assertArrayEquals(new byte[] {3}, ((VirtualConnectionDataCommand) data).getData());
			assertTrue(pings.isEmpty());

			assertTrue(connection.sendCommand(new FrameDiagnosticCommand(1, 2, 3, 4)));
			byte[] sent = bytes(new FrameDiagnosticCommand(1, 2, 3, 4));
			byte[] read = new byte[sent.length];
			client.setSoTimeout(5000);
			new DataInputStream(client.getInputStream()).readFully(read);
			assertArrayEquals(sent, read);

			connection.terminate();
			assertFalse(connection.isConnected());
			assertFalse(connection.sendCommand(new PingCommand()));
			assertEquals(-1, client.getInputStream().read());
		}
	}
}
