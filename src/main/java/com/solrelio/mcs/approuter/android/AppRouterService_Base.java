/*
 * Runs an Android bound service that hosts the gateway's app router and lets other processes use
 * it through one binder: they register apps, app servers and client callbacks, and they open or
 * close direct stream connections. A subclass builds the stack in initCommunicationStack, which
 * onCreate calls; it must set m_transportLayer, m_gateway and m_router before the listener is
 * registered and before clients bind. Bluetooth connection events and every log line are posted to
 * m_handler, which passes them to each registered client callback. A direct connection is reserved
 * by openStreamConnection, attached to the transport in newConnectionRequested, and released by
 * closeStreamConnection.
 */
package com.solrelio.mcs.approuter.android;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.solrelio.mcs.approuter.AppID;
import com.solrelio.mcs.approuter.IAppRouter;
import com.solrelio.mcs.bluetooth.android.BluetoothConnectionMethod;
import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayer;
import com.solrelio.mcs.common.IMCSMultiPointLayerNotification;
import com.solrelio.mcs.common.IMCSMultiPointListeningLayerNotification;
import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.EConnectionResult;
import com.solrelio.mcs.connectionmanager.IConnectionMethodNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.gateway.GatewayLayerBase;
import com.solrelio.mcs.logger.IMCSLogHandler;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.LoggerAndroid;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.mcs.tcpip.TCPIPAddressPool;
import com.solrelio.mcs.tcpip.TCPIPPacketPool;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Implements a base service for the Software Gateway<br>
 * The service is using the Bluetooth connection to connect to remote devices
 */
public abstract class AppRouterService_Base extends Service implements IConnectionMethodNotification{
	// Service debug tag
	protected static final String				TAG 				= "AppRouterService";	
	
	/**
	 * IPv4 address that openStreamConnection pairs with a port to build each direct-connection
	 * key, so an incoming request is accepted only when its local address equals this address plus
	 * a reserved port.
	 */
	protected final static byte[]				MyAddress			= new byte[] { (byte) 192, (byte) 168, 0, 1 };
	
	// Members
	private BluetoothConnectionMethod			m_bluetoothMethod 		= null;

	// Pointer to transport layer (for direct connection)
	protected IMCSMultiPointLayer				m_transportLayer;
	
	// Software Gateway
	protected GatewayLayerBase					m_gateway;
	/**
	 * Set by the subclass in initCommunicationStack; appServerStarted is the only binder method
	 * that checks it for null.
	 */
	protected IAppRouter						m_router;

	// Service clients
	private ArrayList<IAppRouterClient_Android>	m_clients			= new ArrayList<IAppRouterClient_Android>();

	// Message types sent from service to clients
	public static final int						MESSAGE_STATE_CHANGE= 1;
	public static final int						MESSAGE_DEVICE_NAME	= 4;
	public static final int						MESSAGE_TOAST		= 5;
	/**
	 * Log text travels in msg.obj rather than a Bundle, and the handler passes obj on only when it
	 * is a String.
	 */
	public static final int						MESSAGE_LOG_TEXT	= 11;

	// Keys sent by service
	public static final String					DEVICE_NAME			= "device_name";
	/**
	 * Bundle keys used by onDeviceConnected; TOAST is the key for MESSAGE_TOAST text.
	 */
	public static final String					DEVICE_ADDRESS		= "device_address";
	public static final String					TOAST				= "toast";
	
	// Map of the direct connections
	private HashMap<IMCSConnectionAddress, MCSDataLayer_Android> m_directConnMap;
	
	/**
	 * AppRouter service binder
	 */
	private final IAppRouter_Android.Stub				m_binder			= new IAppRouter_Android.Stub() {
	
		// The config is wrapped in a StartupConfigBridge for the router; if the router throws, the
		// remote caller receives null.
		public AppID_Android registerApp(String appName, IStartupConfig_Android config) {
			AppID_Android appId = null;
			try {
				AppID registeredId = m_router.registerApp(appName, new StartupConfigBridge(config));
				MCSLogger.log(MCSLogger.eDebug, TAG, appName + " App Server Registered");
				appId = new AppID_Android(registeredId);
			} catch (MCSException e) {
				MCSLogger.log(MCSLogger.eDebug, TAG, appName + " App Server Register ERROR");
			}
			return appId;
		}
	
		// Router failures are swallowed, so the caller gets no sign that unregistering failed.
		public void unregisterApp(AppID_Android appId) {
			try {
				m_router.unregisterApp(appId);
			} catch (MCSException e) {
			}
		}
	
		// Returns null when the router throws; otherwise the router's result is wrapped in an
		// AppID_Android.
		public AppID_Android findAppByName(String appName) {
			AppID_Android appId = null;
			try {
				appId = new AppID_Android(m_router.findAppByName(appName));
			} catch (MCSException e) {
			}
			return appId;
		}
	
		public void appServerStarted(AppID_Android appId, IAppServer_Android appServer) {
			if (m_router != null) {
				try {
					m_router.appServerStarted(appId, new AppServerBridge(appServer));
					MCSLogger.log(MCSLogger.eDebug, TAG, appId.m_appName + " App Server Started");
				} catch (MCSException e) {
					MCSLogger.log(MCSLogger.eDebug, TAG, appId.m_appName + " App Server Start ERROR");
				}
			} else {
				MCSLogger.log(MCSLogger.eDebug, TAG, appId.m_appName + " App Server Start ROUTER NULL");
			}
		}
	
		public void appServerStopped(AppID_Android appId) {
			try {
				m_router.appServerStopped(appId);
				MCSLogger.log(MCSLogger.eDebug, TAG, appId.m_appName + " App Server Stopped");
			} catch (MCSException e) {
				MCSLogger.log(MCSLogger.eDebug, TAG, appId.m_appName + " App Server Stop ERROR");
			}
		}

		// The message goes to the router unchanged.
		public void sendAppResponse(AppMessage_Android message) {
			m_router.sendAppResponse(message);
		}
		
		// Does nothing if the device is null or onCreate has not yet created the Bluetooth method.
		public void connectDevice(BluetoothDevice device) throws RemoteException {
			// connect bluetooth device
			if (device!=null && m_bluetoothMethod!=null) {
				m_bluetoothMethod.connect(device);
			} 		
		}
		
		public IMCSDataLayer_Android openStreamConnection(AppID_Android appId, int port) throws RemoteException {
			TCPIPAddress addr = new TCPIPAddress(MyAddress, port);
			MCSDataLayer_Android directLayer = null;
			
			boolean bContains = false;
			synchronized(m_directConnMap) {
				bContains = m_directConnMap.containsKey(addr);
			if (!bContains) {
				synchronized(m_directConnMap) {
					m_gateway.addException(addr);
					directLayer = new MCSDataLayer_Android();
					m_directConnMap.put(addr, directLayer);
				}
			} else {
				MCSLogger.log("MTPLayer", "Connection on this port is already opened: " + port);
			}
			}
			return directLayer;
		}
		
		// Close errors are ignored so that the map entry and the gateway exception are still
		// removed. The entry is found by identity of the layer object, and the loop breaks right
		// after removing through the map, because the iterator must not be advanced after the map
		// is changed.
		public void closeStreamConnection(AppID_Android appId, IMCSDataLayer_Android mtpConnection) {
			if (mtpConnection != null) {
				try {
					// close the MTP connection
					mtpConnection.closeConnection();
				} catch(Exception ex) {
				}
				
				synchronized(m_directConnMap) {
					Iterator<Entry<IMCSConnectionAddress, MCSDataLayer_Android>> iter = m_directConnMap.entrySet().iterator();
					while (iter.hasNext()) {
						Entry<IMCSConnectionAddress, MCSDataLayer_Android> entry = iter.next();
						if (entry.getValue() == mtpConnection) {
							// drop the direct connection and its gateway exception
							m_directConnMap.remove(entry.getKey());
							m_gateway.removeException(entry.getKey());
							break;
						}
					}
				}
			}
		}

		// The list allows duplicates, so a client registered twice is notified twice;
		// unregisterClient removes only one occurrence.
		public void registerClient(IAppRouterClient_Android client) {
			synchronized(m_clients) {
				m_clients.add(client);
			}
		}
	
		public void unregisterClient(IAppRouterClient_Android client) {
			synchronized(m_clients) {
				m_clients.remove(client);
			}
		}
	};

	/**
	 * Direct connection interface
	 */
	private final IMCSMultiPointLayerNotification m_directConnListener = new IMCSMultiPointListeningLayerNotification() {

		// Closing and listening events are ignored, so a reservation stays in m_directConnMap
		// until closeStreamConnection removes it.
		public void onConnectionClosed(final IMCSDataLayer dataLayer, final IMCSConnectionAddress localAddr, 
				IMCSConnectionAddress remoteAddr) {
		}

		public void newListeningConnectionRequested(SocketChannel socketChannel, final IMCSConnectionAddress addr) {
		}

		// The map lookup is done under the lock and the layer is attached outside it; returning
		// true accepts the incoming connection.
		public boolean newConnectionRequested(final IMCSMultiPointLayer multipointLayer, 
				final IMCSConnectionAddress remoteAddress, final IMCSConnectionAddress localAddress, byte[] initialData) {
			boolean bConfirm = false;
			
			// Only addresses opened through openStreamConnection are accepted; any other local
			// address is refused by returning false.
			final MCSDataLayer_Android directLayer;
			synchronized(m_directConnMap) {
				directLayer = m_directConnMap.get(localAddress);
			}
			if (directLayer != null) {
				
				// Only one client may be attached to a direct connection
				if (!directLayer.isDataLayerSet()) {
					try {
						// If this returns null or throws, the reserved layer stays unattached and
						// bConfirm stays false, so a later request on the same port can still
						// attach.
						IMCSDataLayer clientLayer = m_transportLayer.createConnectionPoint(remoteAddress, localAddress);
						if (clientLayer != null) {
							bConfirm = true;
							directLayer.setDataLayer(clientLayer);
						}
					} catch (MCSException e) {
						MCSLogger.log("HttpLayer.newConnectionRequested", e.toString());
					}
				} else {
					MCSLogger.log("MTPLayer", "Other client is already connected to this port");
				}
			}

			return bConfirm;
		}
	};

	/**
	 * Forwards service messages to the registered clients
	 */
	private final Handler m_handler = new Handler() {
		
		// Runs on the handler's thread, so Bluetooth and logging callbacks reach clients there
		// rather than on their own threads. Clients are walked from the last index down, so
		// removing one whose callback throws RemoteException does not skip another: with three
		// clients, if index 1 fails, it is removed and the loop goes on to index 0.
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {

			// send the message to the connected clients
			synchronized(m_clients) {
			int nCount = m_clients.size();
			for (int i = nCount - 1; i >= 0; i--) {
				final IAppRouterClient_Android client = m_clients.get(i);
				try {
					client.notify(msg.what, msg.arg1, msg.arg2, (msg.obj instanceof String
							? (String) msg.obj : null), msg.getData());
				} catch (RemoteException e) {
					m_clients.remove(i);
				}
			}
			}
		}
	};

	/**
	 * Feeds every log line to the clients as MESSAGE_LOG_TEXT, with a non-null tag put in front as
	 * "tag: message".
	 */
	private final IMCSLogHandler m_log = new IMCSLogHandler() {

		@Override
		public void log(MCSLogger.ELogType type, String message) {
			// Passes a null tag, so the text is sent without a prefix.
			log(null, null, message);
		}

		@Override
		public void log(MCSLogger.ELogType type, String tag, String message) {
			if (tag != null) {
				message = tag + ": " + message;
			}

			m_handler.obtainMessage(MESSAGE_LOG_TEXT, -1, -1, message)
			.sendToTarget();
		}

		@Override
		public void log(MCSLogger.ELogType type, String tag, String message,
				Throwable throwable) {
			// Appends " -> " and the throwable's message; throwable must be non-null here.
			message += " -> " + throwable.getMessage();
			log(type, tag, message);
		}
	};

	@Override
	public void onCreate() {
		// Loggers are registered first so that errors later in startup also reach clients. A
		// memory pool failure is only logged, and startup continues.
		MCSLogger.registerLogger(m_log);
		// add Android specific logger as well
		MCSLogger.registerLogger(new LoggerAndroid());
		// initialize the memory pool
		try {
			MemoryPool.init(MemoryPool.BufferSizeBig, MemoryPool.BufferCount);
		} catch (MCSException e) {
			MCSLogger.log(MCSLogger.eError, "INIT Memory Pool",e.toString());
		}

		// initialize the direct connection map
		m_directConnMap = new HashMap<IMCSConnectionAddress, MCSDataLayer_Android>();

		// The notification target is set before start so that the first connection events already
		// reach this service.
		m_bluetoothMethod = new BluetoothConnectionMethod(this);
		m_bluetoothMethod.setNotification(this);
		// 0 - the connection method is idle
		if (m_bluetoothMethod.getState()==BluetoothConnectionMethod.STATE_NONE) {
			// Start the Bluetooth service
			m_bluetoothMethod.start();
		}
		
		//use this flag to track for memory leaks
		boolean trackMemory = false;
		// Checking of freed memory is on, while memory, packet and address pool dumps are off.
		boolean bCheckFree = true;

		MemoryPool.setCheckFreedMemory(bCheckFree);
		MemoryPool.setDumpMemoryInfo(trackMemory);
		
		TCPIPPacketPool.setDumpInfo(trackMemory);
		TCPIPAddressPool.setDumpInfo(trackMemory);

		// Must run before registerNotification, because the subclass assigns m_transportLayer
		// here.
		initCommunicationStack();
		// add multipoint layer listener
		m_transportLayer.registerNotification(m_directConnListener);
		
		Toast.makeText(getApplicationContext(), "App Router Service Started", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate: detaches the direct-connection listener and stops Bluetooth.
		m_transportLayer.unregisterNotification(m_directConnListener);
		if (m_bluetoothMethod != null) {
			m_bluetoothMethod.stop();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same binder instance.
		return m_binder;
	}

	/**
	 * Returns the app router
	 * 
	 * @return IAppRouter object
	 */
	public IAppRouter getAppRouter() {
		return m_router;
	}

	/**
	 * Initializes the communication stack
	 * 
	 * @return True if the initialization succeeded
	 */
	protected abstract boolean initCommunicationStack();

	/**
	 * Sends the peer's name and address to clients through the handler and always returns true,
	 * whatever the device is.
	 */
	@Override
	public boolean onDeviceConnected(ConnectionMethod method, PeerDevice device, IMCSDataLayer connection) {
		// Send the name of the connected device to the clients
		Message msg = m_handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(DEVICE_NAME, device.getName());
		bundle.putString(DEVICE_ADDRESS, device.getAddress());
		msg.setData(bundle);
		m_handler.sendMessage(msg);
		return true;
	}

	@Override
	public void onDeviceConnectFailed(ConnectionMethod method, PeerDevice device, EConnectionResult errorCode) {
		// Send a failure message to the clients
		Message msg = m_handler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, "Unable to connect device");
		msg.setData(bundle);
		m_handler.sendMessage(msg);
	}

	@Override
	public void onDeviceDisconnected(ConnectionMethod method, PeerDevice device) {
		// Send a failure message to the clients
		Message msg = m_handler.obtainMessage(MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(TOAST, "Device connection was lost");
		msg.setData(bundle);
		m_handler.sendMessage(msg);
	}
}
