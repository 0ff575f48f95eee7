/*
 * Accepts TCP/IP connections through a SocketConnListener. startListening reads the enable flag,
 * listen port, broadcast flag and server name from the map and fills in defaults. It checks that
 * both the listen port and mtp_port are integers, then starts the listener on the port. The
 * returned address is kept so stopListening stops that same listener, and m_listener, set only on
 * success, blocks a second start.
 */
package com.solrelio.weblinkmultilaser.connections;

import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.weblink.servercore.SocketConnListener;
import com.solrelio.weblinkmultilaser.service.WLServiceConstants;
import com.solrelio.weblinkmultilaser.service.WLVirtualConnectionHandlerImpl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Map;

public class ConnectionMethodTCPIP implements IConnectionMethod {
	private static final String TAG = "ConnectionMethodTCPIP";

	private SocketConnListener m_listener;
	private IMCSConnectionAddress m_address;
	
	private boolean m_useMtp = false;
	private WLVirtualConnectionHandlerImpl m_virtualConnectionHandler;

	public ConnectionMethodTCPIP() 
	{		
		
	}
	
	public ConnectionMethodTCPIP(WLVirtualConnectionHandlerImpl virtualConnectionHandler, boolean useMtp) {
		m_useMtp = useMtp;
		m_virtualConnectionHandler = virtualConnectionHandler;
	}
	
	@Override
	public boolean startListening(Map<String, String> connectionProperties,
			IConnectionReceiver receiver) {
		boolean success = false;
		if (m_listener == null) {
			// Defaults are enabled, port 12345, no broadcast, a fixed server name and MTP port
			// 8776; only yes, in any case, enables the method.
			String enabled = connectionProperties.get("enable_tcpip");
			String port = connectionProperties.get("tcpip_listen_port");
			String broadcast = connectionProperties.get("tcpip_broadcast");
			String serverName = connectionProperties.get("server_name");
			String mtpPort = connectionProperties.get("mtp_port");

			if (enabled == null) {
				enabled = "yes";
			}
			if (port == null) {
				port = "12345";
			}
			if (broadcast == null) {
				broadcast = "no";
			}
			if (serverName == null) {
				serverName = "WLServer Android";
			}
			if (mtpPort == null) {
				mtpPort = "8776";
			}
			if ("yes".equalsIgnoreCase(enabled)) {
				try {
					// A non-numeric port such as "12a" throws NumberFormatException and is logged
					// as an invalid port, so the start fails.
					final int portNum = Integer.parseInt(port);

					TCPIPAddress tcpipAddress = new TCPIPAddress(portNum);
					
					boolean bBroadCast = "yes".equalsIgnoreCase(broadcast);
					// an invalid MTP port fails the start
					Integer.parseInt(mtpPort);
					
					String gatewayEnabled = connectionProperties.get("mcs_enable_gateway");
					
					
					SocketConnListener listener = new SocketConnListener(serverName, null, WLServiceConstants.SERVER_DEFAULT_BROADCAST_PORT, bBroadCast);
					
					// A null address means the listener did not start; it is then discarded and
					// m_listener stays null.
					m_address = listener.StartListening(tcpipAddress, 1,
							receiver);
					if (m_address != null) {
						m_listener = listener;
						success = true;
					} else {
						MCSLogger.log(TAG, "Failed listenng on port - " + port);
					}
				} catch (NumberFormatException e) {
					MCSLogger.log(TAG, "Invalid port number - " + port);
				} catch (Exception e) {
					MCSLogger.log(TAG, "Error startring listenng on port - "
							+ port, e);
				}
			} else {
				MCSLogger.log(TAG, "TCP/IP connection method is not enabled");
			}
		} else {
			MCSLogger.log(TAG, "Listening is already started");
		}

		if (success)
			EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_CONNECTION_TCPIP_LISTENING);
		else if (m_listener == null)
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_TCPIP_LISTENING);

		return success;
	}

	@Override
	public void stopListening() {
		
		// Stopping when not started does nothing, not even an end event.
		if (m_listener != null) {
			m_listener.StopListening(m_address);
			m_listener = null;
			m_address = null;
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_TCPIP_LISTENING);
		}
	}

	/**
	 * Returns the first IPv4 broadcast address on wlan0, or null when that interface is missing,
	 * has none, or cannot be read.
	 */
	private InetAddress getBroadcastAddress() {
		InetAddress bcast = null;
		try {
			NetworkInterface ni = NetworkInterface.getByName("wlan0");

			if (ni != null) {
				for (InterfaceAddress interfaceAddress : ni
						.getInterfaceAddresses()) {
					InetAddress candidate = interfaceAddress.getBroadcast();
					if (candidate instanceof Inet4Address) {
						bcast = candidate;
						break;
					}
				}
			}
		} catch (SocketException e) {
			MCSLogger
					.log(MCSLogger.eError, TAG,
							"Can't identify broadcast address", e);
		}

		return bcast;
	}
}
