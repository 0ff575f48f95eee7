package com.solrelio.mcs.sockettransport;

import com.solrelio.mcs.common.MCSDataLayerBase;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A data layer over a connected TCP socket or another stream link. A reader thread fills the
 * buffer and tells the data listeners; it reads again once they have drained it, and tells them
 * again every 10 ms while bytes are left. End of stream or an error closes the layer.
 */
public class SocketLayer extends MCSDataLayerBase {
	private static final String TAG = "SocketLayer";

	private final byte[] m_buffer = new byte[16 * 1024];
	private int m_offset;
	private int m_available;
	private Closeable m_link;
	private OutputStream m_output;
	private boolean m_closed;

	public void attachSocket(Socket socket) {
		try {
			attach(socket.getInputStream(), socket.getOutputStream(), socket, socket.getRemoteSocketAddress().toString());
		} catch (IOException e) {
			MCSLogger.log(TAG, "attachSocket()", e);
			m_closed = true;
		}
	}

	/**
	 * Starts reading a connected link; closing the layer closes the link.
	 */
	protected void attach(final InputStream input, OutputStream output, Closeable link, String name) {
		m_output = output;
		m_link = link;
		Thread reader = new Thread(TAG + " " + name) {
			@Override
			public void run() {
				readLoop(input);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop(InputStream input) {
		try {
			while (isReady()) {
				synchronized (m_buffer) {
					if (m_available > 0) {
						m_buffer.wait(10);
					}
				}
				if (m_available == 0) {
					int count = input.read(m_buffer, 0, m_buffer.length);
					if (count < 0) {
						break;
					}
					synchronized (m_buffer) {
						m_offset = 0;
						m_available = count;
					}
				}
				notifyForData();
			}
		} catch (IOException e) {
			MCSLogger.log(TAG, "read: " + e);
		} catch (InterruptedException e) {
			// closing
		}
		closeConnection();
	}

	@Override
	public int readData(byte[] buffer, int maxLength) {
		synchronized (m_buffer) {
			int count = Math.min(maxLength, m_available);
			System.arraycopy(m_buffer, m_offset, buffer, 0, count);
			m_offset += count;
			m_available -= count;
			if (m_available == 0) {
				m_buffer.notifyAll();
			}
			return count;
		}
	}

	@Override
	protected void writeDataInternal(byte[] data, int length) {
		OutputStream output = m_output;
		if (data == null || length <= 0 || output == null) {
			return;
		}
		try {
			synchronized (output) {
				output.write(data, 0, length);
				output.flush();
			}
		} catch (IOException e) {
			MCSLogger.log(TAG, "write: " + e);
			closeConnection();
		}
	}

	@Override
	public synchronized boolean isReady() {
		return m_link != null && !m_closed;
	}

	/**
	 * Closes the socket and tells the listeners once.
	 */
	@Override
	public void closeConnection() {
		synchronized (this) {
			if (m_closed) {
				return;
			}
			m_closed = true;
		}
		try {
			if (m_link != null) {
				m_link.close();
			}
		} catch (IOException e) {
			// already closed
		}
		notifyForConnectionClosed();
	}
}
