/*
 * Sends log messages as pipe-separated text lines to a remote host over a socket and reconnects
 * when the link drops. The constructor starts a connect thread that retries every second until a
 * socket opens. It then registers for close notifications and starts a send thread that takes
 * encoded entries from a shared queue and writes them out. log calls encode on the caller's thread
 * and enqueue only while connected. On close, pending entries are discarded and a new connect
 * thread starts.
 */
package com.solrelio.mcs.logger.android;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketTransportLayer;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LoggerSocket implements IMCSLogHandler, IMCSDataLayerNotification {

	private static final String TAG = "LoggerSocket";

	/**
	 * Wire record: time|pid|tid|type|tag|message|throwable message|stack trace| then a newline. A
	 * null type, tag, message or throwable leaves out both its field and its separator.
	 */
	private static class SLogEntry {
		protected final byte[] m_data;

		public SLogEntry(String type, String tag, String message,
				Throwable throwable) {

			byte[] pid = Integer.toString(android.os.Process.myPid())
					.getBytes();
			// The size is counted first: each field adds its length plus one separator, and the
			// pid step also reserves the final newline. For example, time 2001-07-04T12:08:56.235,
			// pid 1234, tid 1240, type eError, no tag and message hi give 6+5+24+7+3 = 45 bytes:
			// 2001-07-04T12:08:56.235|1234|1240|eError|hi| plus a newline.
			int allocateBytes = pid.length;
			// separate by vertical line
			allocateBytes++;
			// terminating newline
			allocateBytes++;

			byte[] tid = Integer.toString(android.os.Process.myTid()).getBytes();
			allocateBytes += tid.length + 1;

			SimpleDateFormat formatter = S_LOG_TIME_FORMAT.get();
			byte[] time = formatter.format(new Date()).getBytes();
			allocateBytes += time.length + 1;

			byte[] typeBytes = null;
			if (type != null) {
				typeBytes = type.getBytes();
				allocateBytes += typeBytes.length + 1;
			}

			byte[] messageBytes = null;
			if (message != null) {
				messageBytes = message.getBytes();
				allocateBytes += messageBytes.length + 1;
			}

			byte[] tagBytes = null;
			if (tag != null) {
				tagBytes = tag.getBytes();
				allocateBytes += tagBytes.length + 1;
			}

			byte[] throwableMessage = null;
			byte[] stackStraceBytes = null;
			if (throwable != null) {
				// String.valueOf turns a null exception message into the text null, so this field
				// is always present when a throwable is given.
				throwableMessage = String.valueOf(throwable.getMessage()).getBytes();
				allocateBytes += throwableMessage.length + 1;

				StringBuilder builder = new StringBuilder();
				StackTraceElement[] stackTrace = throwable.getStackTrace();
				// The trace starts on a new line and each frame ends with a pipe, so with the
				// field separator the record ends in two pipes before the newline.
				if (stackTrace.length > 0)
					builder.append('\n');

				for (StackTraceElement stackTraceElement : stackTrace) {
					builder.append(stackTraceElement.toString()).append('|');
				}
				stackStraceBytes = builder.toString().getBytes();
				allocateBytes += stackStraceBytes.length + 1;
			}

			byte[] data = new byte[allocateBytes];

			int pos = 0;
			if (time != null) {
				System.arraycopy(time, 0, data, pos, time.length);

				pos += time.length;
				data[pos] = '|'; // separate time from pid
				pos++;
			}

			if (pid != null) {
				System.arraycopy(pid, 0, data, pos, pid.length);

				pos += pid.length;
				data[pos] = '|'; // separate pid from tid
				pos++;
			}

			if (tid != null) {
				System.arraycopy(tid, 0, data, pos, tid.length);

				pos += tid.length;
				data[pos] = '|'; // separate tid from type
				pos++;
			}

			if (typeBytes != null) {
				System.arraycopy(typeBytes, 0, data, pos, typeBytes.length);

				pos += typeBytes.length;
				data[pos] = '|'; // separate type from tag
				pos++;
			}

			if (tagBytes != null) {
				System.arraycopy(tagBytes, 0, data, pos, tagBytes.length);
				pos += tagBytes.length;

				data[pos] = '|'; // separate tag from message
				pos++;
			}

			if (messageBytes != null) {
				System.arraycopy(messageBytes, 0, data, pos, messageBytes.length);
				pos += messageBytes.length;

				data[pos] = '|'; // separate message from throwable message
				pos++;
			}

			if (throwableMessage != null) {
				System.arraycopy(throwableMessage, 0, data, pos,
						throwableMessage.length);

				pos += throwableMessage.length;

				data[pos] = '|'; // separate throwable message from stack trace
				pos++;
			}

			if (stackStraceBytes != null) {
				System.arraycopy(stackStraceBytes, 0, data, pos,
						stackStraceBytes.length);

				pos += stackStraceBytes.length;
				data[pos] = '|';
				pos++;
			}

			data[pos] = '\n'; // separate messages from each other
			m_data = data;
		}
	}

	private final String m_host;
	private final int m_port;
	private BlockingQueue<SLogEntry> m_messages;
	private IMCSDataLayer m_connection;
	private ConnectThread m_connThread;
	private CommThread m_commThread;

	/**
	 * SimpleDateFormat is not thread-safe, and entries are built on whichever thread logs, so each
	 * thread gets its own formatter; the overrides only delegate.
	 */
	private static ThreadLocal<SimpleDateFormat> S_LOG_TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		public SimpleDateFormat get() {
			return super.get();
		}

		@Override
		public void set(SimpleDateFormat value) {
			super.set(value);
		}

		@Override
		public void remove() {
			super.remove();
		}

		@Override
		public SimpleDateFormat initialValue() {
			// "2001-07-04T12:08:56.235"
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
		}
	};

	public LoggerSocket(String host, int port) {
		this.m_messages = new LinkedBlockingQueue<SLogEntry>();

		this.m_host = host;
		this.m_port = port;

		this.m_connThread = new ConnectThread();
		this.m_connThread.start();
	}

	/**
	 * Closes the link first so log calls stop queuing, then interrupts the connect and send
	 * threads to end any retry sleep or blocking take.
	 */
	public void terminate() {
		if (m_connection != null) {
			m_connection.closeConnection();
			m_connection = null;
		}

		if (m_connThread != null) {
			m_connThread.interrupt();
			m_connThread = null;
		}

		if (m_commThread != null) {
			m_commThread.interrupt();
			m_commThread = null;
		}
	}

	@Override
	public void log(MCSLogger.ELogType type, String message) {
		// Entries are dropped while no connection is set, so the queue does not grow while the
		// host is unreachable.
		if (m_connection != null) {
			SLogEntry entry = new SLogEntry(type.toString(), null, message,
					null);
			m_messages.add(entry);
		}
	}

	@Override
	public void log(MCSLogger.ELogType type, String tag, String message) {

		if (m_connection != null) {
			SLogEntry entry = new SLogEntry(type.toString(), tag, message, null);
			m_messages.add(entry);
		}
	}

	@Override
	public void log(MCSLogger.ELogType type, String tag, String message,
			Throwable throwable) {

		if (m_connection != null) {
			SLogEntry entry = new SLogEntry(type.toString(), tag, message,
					throwable);
			m_messages.add(entry);
		}

	}

	@Override
	public void onDataReceived(IMCSDataLayer dataLayer) {
		// unused data received
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer dataLayer) {
		// Shares the lock with onConnectionEstablished so a close and a new connection cannot
		// interleave. Queued entries are thrown away and a fresh ConnectThread begins the
		// reconnect loop.
		synchronized (this) {
			dataLayer.unRegisterNotification(this);
			m_connection = null;
			m_messages.clear();

			if (m_commThread != null) {
				m_commThread.interrupt();
			}

			this.m_connThread = new ConnectThread();
			this.m_connThread.start();
		}
	}

	private void onConnectionEstablished(IMCSDataLayer dataLayerObject) {
		synchronized (this) {
			m_connection = dataLayerObject;
			m_connection.registerNotification(this);

			this.m_commThread = new CommThread();
			this.m_commThread.start();
		}
	}

	public class ConnectThread extends Thread {

		ConnectThread() {
			super();
			setName("LoggerServerSocket");
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					try {
						// A failed connect or an MCSException waits one second and tries again. An
						// interrupt during the sleep ends the thread, and one success ends it too.
						Socket socket = new Socket(m_host, m_port);

						onConnectionEstablished(new SocketTransportLayer(socket));

						break;
					} catch (IOException e) {
						// retry
						Thread.sleep(1000);
					} catch (MCSException e) {
						MCSLogger.log(TAG, "internal-error", e);
						Thread.sleep(1000);
					}
				}
			} catch (InterruptedException ex) {
				// ignore and terminate the thread
			} finally {
				synchronized (LoggerSocket.this) {
					// Clears the field only if it still refers to this thread, so a newer
					// ConnectThread started by onConnectionClosed is kept.
					if (m_connThread == this) {
						m_connThread = null;
					}
				}
			}
		};
	}

	public class CommThread extends Thread {

		CommThread() {
			super();
			setName("LoggerServerSocket");
		};

		@Override
		public void run() {
			try {

				while (!isInterrupted() && m_connection != null) {
					IMCSDataLayer connection = null;
					// The connection is copied under the lock. take then blocks until an entry
					// arrives, and an interrupt from onConnectionClosed or terminate ends the
					// wait.
					synchronized (LoggerSocket.this) {
						connection = m_connection;
					}

					SLogEntry entry = m_messages.take();
					connection.writeData(entry.m_data, entry.m_data.length);
				}

			} catch (InterruptedException ex) {
				// ignore and terminate the thread
			} finally {
				synchronized (LoggerSocket.this) {
					if (m_commThread == this) {
						m_commThread = null;
					}
				}
			}
		};
	}

}
