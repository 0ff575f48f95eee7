/*
 * The call order is init, then start: before start, received bytes stay in the layer and queued
 * commands wait for the sender thread. Two threads meet here. The layer's notifications feed
 * onDataReceived, which parses under the receive-buffer lock, while the sender thread made by
 * start blocks on the queue, and on this object's monitor during suspension. onConnectionClosed
 * ends both sides.
 */
package com.solrelio.weblink.core;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.commandhandling.CloseVirtualConnectionCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.weblink.core.commandhandling.OnCommandSentListener;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The protocol over one data layer. Received bytes collect in a circular buffer until a whole
 * command ('W', 'L', ID, payload length, payload) is there; each command gets a buffer of its own
 * and goes to the pre-handler, the handler registered for its ID and the post-handler, until one
 * of them handles it. Commands are sent from a queue of at most maxCommands on a thread of their
 * own. Received commands are dispatched from start() on, and while not suspended.
 */
public class WebLinkConnection implements IWebLinkConnection {
	private static final String TAG = "WebLinkConnection";
	/**
	 * 'W', 'L', a 2-byte little-endian ID at offset 2, and a 4-byte little-endian payload length
	 * at offset 4.
	 */
	private static final int HEADER_SIZE = 8;

	private final LinkedBlockingQueue<Command> m_sendQueue;
	/**
	 * One handler per command ID; a concurrent map because handlers can be registered while the
	 * receiving thread dispatches.
	 */
	private final Map<Short, ICommandHandler> m_handlers = new ConcurrentHashMap<Short, ICommandHandler>();
	/**
	 * Holds partial commands between reads and grows when a read or an announced command does not
	 * fit.
	 */
	private final CircularByteBuffer m_receiveBuffer = new CircularByteBuffer(64 * 1024);
	private final byte[] m_readChunk = new byte[16 * 1024];
	/**
	 * Scratch space for peeking at a header; used only while m_receiveBuffer is locked.
	 */
	private final byte[] m_header = new byte[HEADER_SIZE];

	private volatile IMCSDataLayer m_layer;
	private volatile boolean m_connected;
	private volatile boolean m_started;
	private volatile boolean m_suspended;
	private volatile ICommandHandler m_preHandler;
	private volatile ICommandHandler m_postHandler;
	private volatile OnCommandDetectedListener m_detectedListener;
	private volatile OnCommandSentListener m_sentListener;
	private Thread m_sender;
	private long m_initTime;
	private long m_bytesReceived;
	private long m_bytesSent;

	public WebLinkConnection(int maxCommands) {
		m_sendQueue = new LinkedBlockingQueue<Command>(maxCommands);
	}

	@Override
	public synchronized boolean init(IMCSDataLayer dataLayer) {
		m_layer = dataLayer;
		m_initTime = System.nanoTime();
		m_connected = dataLayer != null;
		if (m_connected) {
			dataLayer.registerNotification(this);
		}
		return m_connected;
	}

	/** Starts sending, and dispatching what was received so far. */
	public synchronized void start() {
		if (!m_connected || m_started) {
			return;
		}
		m_started = true;
		m_sender = new Thread(TAG + " sender") {
			@Override
			public void run() {
				// Drains bytes that arrived before start, since onDataReceived leaves the layer
				// unread until m_started is set.
				onDataReceived(m_layer);
				sendQueuedCommands();
			}
		};
		m_sender.start();
	}

	private void sendQueuedCommands() {
		try {
			while (m_connected) {
				Command command = m_sendQueue.take();
				synchronized (this) {
					// A command already taken waits here while suspended, so hasCommand and
					// removeCommandsWithID no longer see it.
					while (m_suspended) {
						wait();
					}
				}
				DataBuffer data = command.getRawCommandData();
				// writeData sends from index 0 of the array, so a window that starts elsewhere is
				// copied to a new array first.
				if (data.getPos() != 0) {
					data = data.copy();
				}
				m_layer.writeData(data.getData(), data.getSize());
				m_bytesSent += data.getSize();
				OnCommandSentListener listener = m_sentListener;
				if (listener != null) {
					listener.onCommandSent(command);
				}
			}
		} catch (InterruptedException ex) {
			// onConnectionClosed interrupts this thread, which ends a blocking take or wait.
			MCSLogger.log(TAG, "sender stopped");
		}
	}

	@Override
	public void onDataReceived(IMCSDataLayer dataLayer) {
		// The receive buffer is locked because the layer's thread, the sender's first drain and
		// resume can all call this.
		synchronized (m_receiveBuffer) {
			int count;
			// While suspended or not started, unread bytes stay in the layer, and resume pulls
			// them later.
			while (m_started && !m_suspended && (count = dataLayer.readData(m_readChunk, m_readChunk.length)) > 0) {
				m_bytesReceived += count;
				if (m_receiveBuffer.getCapacity() - m_receiveBuffer.available() < count) {
					// Example: a capacity of 65536 holding 60000 bytes with 16384 arriving leaves
					// 5536 free, so capacity becomes 147456.
					m_receiveBuffer.resize(2 * m_receiveBuffer.getCapacity() + count);
				}
				m_receiveBuffer.put(m_readChunk, 0, count);
				dispatchWholeCommands();
			}
		}
	}

	/** Takes every whole command from the receive buffer, skipping bytes that start no header. */
	private void dispatchWholeCommands() {
		while (m_receiveBuffer.available() >= HEADER_SIZE) {
			m_receiveBuffer.peek(m_header, 0, HEADER_SIZE);
			// A negative length gives a size below 8, and a length of 0x7FFFFFFF plus 8 overflows
			// to a negative size; both fail the check below.
			int size = HEADER_SIZE + new DataBuffer(m_header, 0, HEADER_SIZE).getInt(4);
			if (m_header[0] != 'W' || m_header[1] != 'L' || size < HEADER_SIZE || size > Command.MAX_SIZE) {
				// Resynchronizes by dropping one byte and looking for a header at the next
				// position.
				m_receiveBuffer.discardBytesFromStart(1);
				continue;
			}
			if (m_receiveBuffer.available() < size) {
				if (size > m_receiveBuffer.getCapacity()) {
					// Makes room for the whole announced command, so it can be completed by later
					// reads.
					m_receiveBuffer.resize(size);
				}
				return;
			}
			byte[] bytes = new byte[size];
			// Each command gets its own array, so handlers may keep it after the receive buffer
			// moves on.
			m_receiveBuffer.get(bytes, 0, size);
			dispatch(createCommand(new DataBuffer(bytes, 0, size)));
		}
	}

	/** Virtual connection commands are handed on as their own classes, all others as Command. */
	private static Command createCommand(DataBuffer data) {
		switch (data.getShort(2)) {
			case CloseVirtualConnectionCommand.ID:
				return new CloseVirtualConnectionCommand(data);
			case VirtualConnectionDataCommand.ID:
				return new VirtualConnectionDataCommand(data);
			default:
				return new Command(data);
		}
	}

	private void dispatch(Command command) {
		OnCommandDetectedListener listener = m_detectedListener;
		if (listener != null) {
			// The listener sees every parsed command, whether handled or not.
			listener.onCommandDetected(command);
		}
		// The order is the pre-handler, the handler for this ID, then the post-handler; the first
		// that returns true stops the rest, and unset slots are skipped.
		ICommandHandler[] handlers = {m_preHandler, m_handlers.get(command.getCommandID()), m_postHandler};
		for (ICommandHandler handler : handlers) {
			if (handler != null && handler.handleCommand(command)) {
				return;
			}
		}
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer dataLayer) {
		Thread sender;
		synchronized (this) {
			// Only the first call acts.
			if (!m_connected) {
				return;
			}
			m_connected = false;
			// Clearing m_started also stops onDataReceived from reading the layer.
			m_started = false;
			sender = m_sender;
			m_sender = null;
		}
		dataLayer.unRegisterNotification(this);
		if (sender != null) {
			sender.interrupt();
		}
		m_sendQueue.clear();
	}

	@Override
	public void terminate() {
		IMCSDataLayer layer = m_layer;
		if (layer != null) {
			// The close path runs first, so the layer's own close notification then finds
			// m_connected false and returns.
			onConnectionClosed(layer);
			layer.closeConnection();
		}
	}

	@Override
	public synchronized boolean suspend() {
		// The sender finishes the write in progress and waits before its next one; receiving stops
		// at the next loop check.
		m_suspended = true;
		return true;
	}

	@Override
	public boolean resume() {
		synchronized (this) {
			m_suspended = false;
			notifyAll();
		}
		IMCSDataLayer layer = m_layer;
		if (layer != null) {
			// Pulls the bytes the layer kept while suspended, outside this object's lock, since
			// the layer need not notify again.
			onDataReceived(layer);
		}
		return true;
	}

	@Override
	public boolean isSuspended() {
		return m_suspended;
	}

	@Override
	public boolean isConnected() {
		return m_connected;
	}

	@Override
	public void registerHandler(short commandID, ICommandHandler handler) {
		// A later registration for the same ID replaces the earlier handler.
		m_handlers.put(commandID, handler);
	}

	@Override
	public void unregisterHandler(ICommandHandler handler) {
		// Removes the handler from every ID it was registered under, matching by identity.
		m_handlers.values().removeIf(registered -> registered == handler);
	}

	@Override
	public void registerPreHandler(ICommandHandler preHandler) {
		m_preHandler = preHandler;
	}

	@Override
	public void registerPostHandler(ICommandHandler postHandler) {
		m_postHandler = postHandler;
	}

	/** Queues the command; false when not connected or the queue is full. */
	@Override
	public boolean sendCommand(Command command) {
		// offer never blocks; with a full queue it returns false at once.
		return m_connected && m_sendQueue.offer(command);
	}

	@Override
	public boolean forwardCommand(Command command) {
		return sendCommand(command);
	}

	@Override
	public boolean canSendCommand() {
		return m_connected && m_sendQueue.remainingCapacity() > 0;
	}

	@Override
	public boolean hasCommand(int commandID) {
		for (Command command : m_sendQueue) {
			if (command.getCommandID() == commandID) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeCommandsWithID(int commandID) {
		return m_sendQueue.removeIf(command -> command.getCommandID() == commandID);
	}

	@Override
	public int getReceiveDataRate() {
		return rate(m_bytesReceived);
	}

	@Override
	public int getSendDataRate() {
		return rate(m_bytesSent);
	}

	/** Bytes per second since init. */
	private int rate(long bytes) {
		// Example: 5000000 bytes 2 s after init give 5000000 × 1e9 / 2e9 = 2500000 bytes per
		// second; max(1, …) avoids dividing by zero.
		return (int) (bytes * 1000000000L / Math.max(1, System.nanoTime() - m_initTime));
	}

	@Override
	public void setCommandDetectedListener(OnCommandDetectedListener listener) {
		m_detectedListener = listener;
	}

	@Override
	public void setCommandSentListener(OnCommandSentListener listener) {
		m_sentListener = listener;
	}

	/** Sends one ping request; the peer answers with a ping response. */
	@Override
	public void sendPingCommand(boolean withPayload, boolean block) {
		sendCommand(new PingCommand());
	}

	/** Pings go out only when sendPingCommand is called, so there is no interval to keep. */
	@Override
	public void setPingTimeInterval(long intervalMillis) {
	}

	@Override
	public <T> T getCapabilityInterface(Class<T> interfaceType) {
		IMCSDataLayer layer = m_layer;
		// Null before init, or when init was given no layer.
		return layer != null ? layer.getCapabilityInterface(interfaceType) : null;
	}
}
