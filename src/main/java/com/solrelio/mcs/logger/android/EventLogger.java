/*
 * Records timed events as fixed-size binary records, which a background writer thread appends to a
 * file. init opens the file, creates the queue and starts the writer. logEventStart, logEventEnd
 * and logEventTick build a record on the caller's thread and queue it, and the writer takes
 * records off the queue and writes them in order. Shared static state is guarded by the class
 * lock, and stop tears it down so a later init can open a new file.
 */
package com.solrelio.mcs.logger.android;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventLogger {

	private static final String TAG = "EventLogger";

	/**
	 * 8 bytes of time, 4 of event value and 4 of specifier, in that order.
	 */
	private static final int MSG_SIZE = 16;

	public enum EWLLogEvents {
		WL_SERVICE_INIT				(0x01),
		WL_SERVICE_ACTIVE			(0x02),
		WL_SERVER_INIT				(0x03),
		WL_SERVER_ACTIVE			(0x04),
		WL_SERVER_CONNECTION_ESTABLISHED	(0x05),
		WL_DEVICE_IDENTITY_RECEIVED	(0x06),
		WL_CLIENT_CONNECTED			(0x07),

		WL_CONNECTION_AOA_LISTENING	(0x3E8),
		WL_CONNECTION_TCPIP_LISTENING	(0x3E9),
		WL_CONNECTION_WIFIDIRECT_LISTENING(0x3EA),
		WL_CONNECTION_BLUETOOTH_LISTENING	(0x3EB),
		WL_ACCESSORY_ATTACHED		(0x3EC),
		WL_ACCESSORY_DETACHED		(0x3ED),
		WL_ACCESSORY_OPENED			(0x3EE),
		WL_AOA_STREAM_READ			(0x3EF),
		WL_AOA_STREAM_WRITE			(0x3F0),
		WL_WRITE_AUDIO				(0x3F1),

		WL_COMM_THREAD_SEND_COMMAND	(0x7D0),
		WL_COMM_THREAD_ACTIVE		(0x7D1),
		WL_SEND_COMMAND				(0x7D2),
		WL_RECEIVE_COMMAND			(0x7D3),
		WL_CLI_INIT_PING			(0x7D4),
		WL_SERV_INIT_PING			(0x7D5),

		WL_ENCODER_THREAD_ACTIVE	(0xBB8),
		WL_ENCODER_ON				(0xBB9),
		WL_ENCODER_RELEASE			(0xBBA),
		WL_ENCODE_FRAME				(0xBBB);

		private final int m_value; // The entity's value.

		private EWLLogEvents(int value) {
			this.m_value = value;
		}

		public int getValue() {
			return m_value;
		}
	}

	/**
	 * Records store the ordinal, so reordering these constants changes how existing files decode.
	 */
	public enum EWLEventSpecifiers {
		WL_EVENT_RAISE, WL_EVENT_FALL, WL_EVENT_TICK, ;
	}

	private static class ELogEntry {
		protected final byte[] m_data;

		public ELogEntry(EWLLogEvents event,
				EWLEventSpecifiers specifiers) {

			// Milliseconds times 1000 gives microsecond units at millisecond resolution; for
			// example, 1500 ms after m_startTime becomes 1500000.
			long time = (System.currentTimeMillis() - m_startTime) * 1000;
			ByteBuffer buffer = ByteBuffer.allocate(MSG_SIZE);
			// Little-endian: a WL_ENCODE_FRAME tick stores the time, then BB 0B 00 00, then 02 00
			// 00 00.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putLong(time);
			buffer.putInt(event.getValue());
			buffer.putInt(specifiers.ordinal());

			m_data = buffer.array();
		}
	}

	private static BlockingQueue<ELogEntry> m_logsQueue;
	private static boolean m_initialized = false;
	private static boolean m_enabled = true;
	private static long m_startTime = 0;
	private static FileOutputStream m_foStream;
	private static WriteThread m_writeThread;
	private static boolean m_useSystemTime = true;

	public synchronized static void init(File filesDir, String fileName) {
		if (!m_enabled) {
			MCSLogger.log(TAG, "EventLogger is disabled.");
			return;
		}

		if (m_initialized || !m_enabled)
			return;

		stop();

		try {
			if (!filesDir.exists() && !filesDir.mkdir()) {
				MCSLogger.log(MCSLogger.ELogType.eError, TAG,
						"Can't create EventLogger folder!");
				return;
			}

			File externalLogFile = new File(filesDir, fileName);
			m_foStream = new FileOutputStream(externalLogFile);
			// With m_useSystemTime set the base is 0, so record times are absolute epoch time
			// rather than time since this init.
			m_startTime = m_useSystemTime ? 0 : System.currentTimeMillis();

			m_logsQueue = new LinkedBlockingQueue<EventLogger.ELogEntry>();
			m_writeThread = new WriteThread();
			m_writeThread.start();

			m_initialized = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records still queued are discarded, not written; the finally block resets all state even if
	 * close fails.
	 */
	public synchronized static void stop() {
		try {
			if (m_writeThread != null)
				m_writeThread.interrupt();
			if (m_foStream != null) {
				m_foStream.close();
			}
			if (m_logsQueue != null)
				m_logsQueue.clear();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			m_writeThread = null;
			m_foStream = null;
			m_logsQueue = null;
			m_initialized = false;
		}

	}

	public synchronized static void logEventStart(EWLLogEvents event) {
		logEvent(event, EWLEventSpecifiers.WL_EVENT_RAISE);
	}

	public synchronized static void logEventEnd(EWLLogEvents event) {
		logEvent(event, EWLEventSpecifiers.WL_EVENT_FALL);
	}

	public synchronized static void logEventTick(EWLLogEvents event) {
		logEvent(event, EWLEventSpecifiers.WL_EVENT_TICK);
	}

	private synchronized static void logEvent(EWLLogEvents event,
			EWLEventSpecifiers specifier) {

		// Drops events before init, after stop, or once the writer has died, so no queue fills up
		// without a reader.
		if (m_initialized && m_writeThread != null && m_writeThread.isAlive()) {
			ELogEntry entry = new ELogEntry(event, specifier);
			m_logsQueue.add(entry);
		}
	}

	private static class WriteThread extends Thread {
		WriteThread() {
			super();
			setName("EventLoggerWriteThread");
		};

		@Override
		public void run() {
			try {
				FileOutputStream fos = null;
				BlockingQueue<ELogEntry> queue = null;

				// The stream and queue are read once under the class lock. stop() interrupts this
				// thread, which ends the blocking take.
				synchronized (EventLogger.class) {
					// A writer replaced by stop or a later init finds nulls and exits. Since init
					// holds this lock until it returns, the fields are complete when read.
					if (m_writeThread == this) {
						fos = m_foStream;
						queue = m_logsQueue;
					}
				}

				while (!isInterrupted() && fos != null && queue != null) {
					ELogEntry entry = queue.take();
					fos.write(entry.m_data);
				}

			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				synchronized (EventLogger.class) {
					// Cleared only if no newer writer took its place, so after a write error
					// logEvent stops queuing.
					if (m_writeThread == this)
						m_writeThread = null;
				}
			}
		};

	}
}
