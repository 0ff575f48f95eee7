/*
 * Accepts RFCOMM clients over Bluetooth and hands each one to the receiver as a BluetoothLayer.
 * startListening reads the enable flag, service name and UUID, using _mtp-suffixed keys when built
 * for MTP. It opens the server socket in the BluetoothAcceptThread constructor and starts that
 * thread only if the socket opened. The thread loops on accept and reopens the socket after
 * failures while Bluetooth is on, until stopListening cancels it.
 */
package com.solrelio.weblinkmultilaser.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.weblinkmultilaser.service.WLVirtualConnectionHandlerImpl;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class ConnectionMethodBluetooth implements IConnectionMethod {
	private static final String TAG = "ConnectionMethodBluetooth";

	public static final String PROP_APPEND_MTP = "_mtp";

	public static final String PROP_ENABLE_BT = "bt_enabled";
	public static final String PROP_SERVER_NAME = "server_name";
	public static final String PROP_MTP_PORT = "mtp_port";
	public static final String PROP_SERVICE_ID = "bt_service_id";
	public static final String ENABLE_SMARTLINK_GATEWAY = "mcs_enable_gateway";

	private static final String DEF_SERVER_NAME = "WEBLINK";
	private static final String YES = "yes";
	/**
	 * RFCOMM service UUID used when the map gives none; a malformed UUID string makes
	 * UUID.fromString throw, which the catch-all logs, and the start fails.
	 */
	private static final String DEF_SERVICE_ID = "00001101-0000-1000-8000-00805F9B34FB";
	private static final String DEF_MTP_PORT = "8776";

	/**
	 * Volatile because startListening and stopListening write it while the accept thread reads it
	 * for each client; a null value makes the thread close the new socket.
	 */
	private volatile IConnectionReceiver m_receiver;

	/**
	 * Set only while a thread with an open server socket exists; it is the only guard against
	 * starting twice.
	 */
	private BluetoothAcceptThread m_btAcceptThread;

	private boolean m_useMtp = false;
	private WLVirtualConnectionHandlerImpl m_virtualConnectionHandler;

	public ConnectionMethodBluetooth() {
	}
	
	public ConnectionMethodBluetooth(WLVirtualConnectionHandlerImpl virtualConnectionHandler, boolean useMtp) {
		m_useMtp = useMtp;
		m_virtualConnectionHandler = virtualConnectionHandler;
	}

	@Override
	public boolean startListening(Map<String, String> connectionProperties,
			IConnectionReceiver receiver) {
		boolean success = false;
		// A repeated start returns early and logs no end event.
		if (m_btAcceptThread == null) {
			String enabled = connectionProperties.get(PROP_ENABLE_BT);
			String serverName = connectionProperties
					.get(m_useMtp ? "server_name_mtp" : "server_name");
			String serviceId = connectionProperties
					.get(m_useMtp ? "bt_service_id_mtp" : "bt_service_id");

			// Name, enable flag and UUID each fall back on their own; the flag defaults to
			// enabled.
			if (serverName == null)
				serverName = DEF_SERVER_NAME;
			

			if (enabled == null)
				enabled = YES;

			if (serviceId == null)
				serviceId = DEF_SERVICE_ID;
		
			if (YES.equalsIgnoreCase(enabled)) {
				try {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Parsed before the adapter checks, so an invalid UUID fails the start even
					// when Bluetooth is off.
					UUID bluetoothServiceID = UUID.fromString(serviceId);
					if (bluetoothAdapter != null) {
						if (bluetoothAdapter.isEnabled()) {
							try {
								// Stored before the thread exists, so the first accepted client
								// already sees it.
								m_receiver = receiver;
								
								m_btAcceptThread = new BluetoothAcceptThread(serverName,
										bluetoothAdapter, bluetoothServiceID);
								// The constructor sets m_isListening only when the server socket
								// opened; otherwise the thread is dropped, the IOException goes to
								// the outer catch and success stays false.
								if (!m_btAcceptThread.m_isListening) {
									m_btAcceptThread = null;
									throw new IOException("Unable to open Bluetooth server socket");
								}
								
								m_btAcceptThread.start();

								success = true;
							} catch (final NumberFormatException e) {
								MCSLogger.log(MCSLogger.eError, TAG,
											"Invalid port number - ", e);
							}
						} else {
							MCSLogger.log(MCSLogger.eDebug, TAG,
									"Bluetooth is not enabled.\nWEBLINK server won't be accessible thru Bluetooth!");
						}
					} else {
						MCSLogger
								.log(MCSLogger.eDebug, TAG,
										"No Bluetooth device found.\nWEBLINK server won't be accessible thru Bluetooth");
					}
				}
				catch(Exception ex) 
				{
					MCSLogger.log(MCSLogger.eError, TAG, "Error starting Bluettoth service", ex);
				}
			} else {
				MCSLogger.log(MCSLogger.eDebug, TAG,
						"Bluetooth connection method is not enabled");
			}
		} else {
			MCSLogger.log(MCSLogger.eDebug, TAG, "Listening is already started");
			return false;
		}

		// Any failed start, including a disabled method, logs an end event.
		if (success)
			EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_CONNECTION_BLUETOOTH_LISTENING);
		else 
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_BLUETOOTH_LISTENING);

		return success;
	}

	@Override
	public void stopListening() {
		// cancel clears the loop flag and closes the server socket, so the blocking accept
		// returns and the thread ends.
		if (m_btAcceptThread != null) {
			m_btAcceptThread.cancel();
			m_btAcceptThread = null;
		}

		// Cleared after cancel; a client accepted just before the cancel finds no receiver and its
		// socket is closed.
		m_receiver = null;
		EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_BLUETOOTH_LISTENING);
	}
	
	/**
	 * Owns the server socket: the constructor opens it, run accepts in a loop and recreates it
	 * after errors, and cancel closes it from another thread, hence the volatile socket and flag.
	 */
	private class BluetoothAcceptThread extends Thread {
		private volatile BluetoothServerSocket m_serverSocket = null;
		private BluetoothSocket m_clientSocket = null;
		private BluetoothAdapter m_bluetoothAdapter = null;
		private UUID m_bluetoothServiceID = null;
		private volatile boolean m_isListening = false;
		private String m_serverName;

		/**
		 * Opens the socket on the caller's thread, so startListening learns of a failure before
		 * start; on IOException every field stays unset.
		 */
		public BluetoothAcceptThread(String serverName, BluetoothAdapter adapter, UUID uuid) {
			BluetoothServerSocket tmp = null;
			try {
				tmp = adapter.listenUsingRfcommWithServiceRecord(serverName,
						uuid);
				m_serverName = serverName;
				m_bluetoothServiceID = uuid;
				m_bluetoothAdapter = adapter;
				m_serverSocket = tmp;
				m_isListening = true;
			} catch (IOException e) {
				MCSLogger.log(MCSLogger.eError, TAG, "Unable to open Bluetooth server socket", e);
			}
		}

		public void run() {

			setName("BluetoothAcceptThread");

			if (m_serverSocket != null) {
				// Keep accepting clients until cancelled
				while (m_isListening) {
					try {
						
						// Blocks until a client connects or the socket is closed, as cancel does.
						m_clientSocket = m_serverSocket.accept();
					} catch (Exception e) {
						// Any accept failure lands here, including the close done by cancel; the
						// socket is discarded and recreated only while still listening.
						m_clientSocket = null;

						try {
							if (m_serverSocket != null) {
								m_serverSocket.close();
								m_serverSocket = null;
							}
						} catch (IOException ex) {
							// eat exception
						}

						// reopen the server socket if Bluetooth is on
						if (m_isListening && m_bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
								&& m_serverSocket == null) {
							try {
								m_serverSocket = m_bluetoothAdapter
										.listenUsingRfcommWithServiceRecord(
												m_serverName,
												m_bluetoothServiceID);
							} catch (IOException ex) {
								m_serverSocket = null;
							}
						}
						// Without a server socket, wait a moment before the next try instead of
						// spinning.
						if (m_serverSocket == null && m_isListening) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ex) {
								// An interrupt during the pause ends the loop; interrupt() has
								// already called cancel.
								break;
							}
						}
					}

					// Non-null only after a successful accept in this pass, because every failure
					// sets it to null above.
					if (m_clientSocket != null) {
						// notify the receiver
						BluetoothLayer layer = new BluetoothLayer();
						// Read once into a local, so a concurrent stopListening cannot null it
						// between the check and the call.
						IConnectionReceiver receiver = m_receiver;
						if (layer.attachBluetooth(m_clientSocket) && receiver != null) {
							receiver.OnConnectionEstablished(null, null,
									layer, null);
						} else {
							// A socket the layer could not attach, or one with no receiver, is
							// closed here rather than left open.
							try {
								m_clientSocket.close();
							} catch (Exception e1) {
							}
						}
					}
				}
			}

			// Close the listening socket
			if (m_serverSocket != null) {
				try {
					m_serverSocket.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void interrupt() {
			// Cancels before interrupting, so a blocked accept is also released by the socket
			// close.
			cancel();
			super.interrupt();
		}

		/** Stops the accept loop; the thread finishes once the current accept returns */
		public void cancel() {
			m_isListening = false;
			// Copied to a local because run may null or replace the field at the same time.
			BluetoothServerSocket serverSocket = m_serverSocket;
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
