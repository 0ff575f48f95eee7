package com.solrelio.weblinkmultilaser.service;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.solrelio.headunit.HeadUnit;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostappmultilaser.HostAppStart;
import com.solrelio.wlhostlib.plugins.WebApps;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * WLService under Robolectric, bound and started as the host does it, and the head-unit stand-in
 * against it over loopback TCP. Host and service share the process (the main looper is turned
 * by the waits here); every command the stand-in receives is also kept in received.
 */
final class HeadUnitSession {
	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	private static final long TIMEOUT_MS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<WLService> controller = Robolectric.buildService(WLService.class).create();
	final IWLServicePrivate servicePrivate;
	final BlockingQueue<Command> received = new LinkedBlockingQueue<Command>();
	HeadUnit headUnit;
	private Socket m_socket;
	private File m_frames;

	/** The binder the service gives for the interface's action, as an app that binds it gets it. */
	IBinder bind(String interfaceName) {
		return controller.get().onBind(new Intent("com.solrelio.weblink.service.interfaces." + interfaceName));
	}

	/** Creates the service and answers each action's bind with the binder onBind gives. */
	HeadUnitSession() {
		HostAppStart.bindActions(controller.get());
		servicePrivate = IWLServicePrivate.Stub.asInterface(bind("IWLServicePrivate"));
	}

	/** Starts the server on a free port, connects the stand-in and returns the answer to its video config. */
	Command connect(int encoding) throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		servicePrivate.setProperty("tcpip_listen_port", String.valueOf(port));
		servicePrivate.startWLServer();
		// The server listens from its own thread, a moment after startWLServer returns.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (m_socket == null) {
			try {
				m_socket = new TappedSocket(port);
			} catch (ConnectException ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(20);
			}
		}
		m_frames = Files.createTempDirectory("frames").toFile();
		headUnit = new HeadUnit(m_socket, m_frames);
		headUnit.start(encoding, WIDTH, HEIGHT);
		return await((short) 32);
	}

	/** The next command with this ID that the stand-in receives; the ones before it are dropped. */
	Command await(final short id) throws InterruptedException {
		final Command[] found = new Command[1];
		WebApps.pumpUntil("command " + id, () -> {
			Command command;
			while (found[0] == null && (command = received.poll()) != null) {
				if (command.getCommandID() == id) {
					found[0] = command;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	void closeSocket() throws IOException {
		m_socket.close();
	}

	void close() throws Exception {
		if (m_socket != null) {
			m_socket.close();
		}
		servicePrivate.stopWLServer();
		// the frames the stand-in wrote
		if (m_frames != null) {
			for (File frame : m_frames.listFiles()) {
				frame.delete();
			}
			m_frames.delete();
		}
		controller.destroy();
		// The service's singletons, its log level and restriction level outlive a test in the
		// shared class loader.
		MCSLogger.setLogLevel(MCSLogger.eAll);
		DriverDistractionManager_Private.getInstance().setRestrictionLevel(0, false);
		for (Class<?> type : Arrays.asList(WLServiceImpl.class,
				com.solrelio.weblinkmultilaser.keyboard.WLKeyboardManager.class)) {
			Field instance = type.getDeclaredField("ms_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** A client socket that also splits what it reads into commands for received. */
	private final class TappedSocket extends Socket {
		private DataBuffer m_pending = new DataBuffer(0);

		TappedSocket(int port) throws IOException {
			super("127.0.0.1", port);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					int count = super.read(buffer, offset, length);
					if (count > 0) {
						split(buffer, offset, count);
					}
					return count;
				}
			};
		}

		private void split(byte[] buffer, int offset, int count) {
			byte[] data = Arrays.copyOf(m_pending.getData(), m_pending.getSize() + count);
			System.arraycopy(buffer, offset, data, m_pending.getSize(), count);
			int pos = 0;
			while (data.length - pos >= 8) {
				int size = 8 + new DataBuffer(data, pos, 8).getInt(4);
				if (data.length - pos < size) {
					break;
				}
				received.add(new Command(new DataBuffer(Arrays.copyOfRange(data, pos, pos + size), 0, size)));
				pos += size;
			}
			byte[] rest = Arrays.copyOfRange(data, pos, data.length);
			m_pending = new DataBuffer(rest, 0, rest.length);
		}
	}
}
