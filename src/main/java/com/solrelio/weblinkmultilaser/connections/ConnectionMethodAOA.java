/*
 * Turns USB accessory attach events into data connections for a receiver. startListening reads the
 * accessory identity strings from the property map, using keys with an _mtp suffix when built for
 * MTP and built-in defaults when they are missing. It then starts an AndroidAccessoryListener that
 * reports back through this object. When an accessory is attached and permission is held or
 * granted, the open is posted to the main looper, wrapped in an AndroidAccessoryLayer and handed
 * to the receiver. At most one layer is kept in m_dataLayer, and closing it or calling
 * stopListening clears that slot so a later attach can connect again.
 */
package com.solrelio.weblinkmultilaser.connections;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.accessory.android.AndroidAccessoryFilter;
import com.solrelio.mcs.accessory.android.AndroidAccessoryLayer;
import com.solrelio.mcs.accessory.android.AndroidAccessoryListener;
import com.solrelio.mcs.common.IConnectionReceiver;
import com.solrelio.mcs.common.IMCSConnectionClosedNotification;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblinkmultilaser.service.WLVirtualConnectionHandlerImpl;

import java.util.List;
import java.util.Map;

public class ConnectionMethodAOA implements IConnectionMethod, AndroidAccessoryListener.IAndroidAccessoryNotification,
		IMCSConnectionClosedNotification {
	private static final String TAG = "ConnectionMethodAOA";

	/**
	 * Suffix added to each aoa_* property key when m_useMtp is set, so aoa_model becomes
	 * aoa_model_mtp.
	 */
	public static final String PROP_APPEND_MTP = "_mtp";
	
	public static final String ENABLE_SMARTLINK_GATEWAY = "mcs_enable_gateway";
	public static final String YES = "yes";
	
	/**
	 * Fallback identity used when the map gives neither a manufacturer nor a model; only the model
	 * is non-null, which is what lets the model check in startListening pass.
	 */
	private final static String DEFAULT_AOA_MANUFACTURER = null;
	private final static String DEFAULT_AOA_MODEL = "weblinkClient";
	private final static String DEFAULT_AOA_VERSION = null;
	private final static String DEFAULT_AOA_DESCRIPTION = null;
	private final static String DEFAULT_AOA_URL = null;
	private final static String DEFAULT_AOA_SERIAL = null;

	/**
	 * MTP counterpart of the fallback identity above, chosen instead when m_useMtp is set.
	 */
	private final static String DEFAULT_AOA_MANUFACTURER_MTP = null;
	private final static String DEFAULT_AOA_MODEL_MTP = "smartlinkClient";
	private final static String DEFAULT_AOA_VERSION_MTP = null;
	private final static String DEFAULT_AOA_DESCRIPTION_MTP = null;
	private final static String DEFAULT_AOA_URL_MTP = null;
	private final static String DEFAULT_AOA_SERIAL_MTP = null;

	/**
	 * Bound to the main looper, so every open posted by openDeviceConnection, and the m_dataLayer
	 * swap that follows it, runs on the main thread.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	/**
	 * Kept from startListening even if the listener then fails to start; if it is null,
	 * openDeviceConnection only logs and does not keep the opened layer.
	 */
	private IConnectionReceiver m_receiver;

	private AndroidAccessoryListener m_listener;
	private Context m_context;
	private UsbManager m_usbManager;
	private boolean m_useMtp = false;
	private WLVirtualConnectionHandlerImpl m_virtualConnectionHandler;
	/**
	 * The one accessory layer currently handed to the receiver, or null; onAccessoryAttached opens
	 * a new connection only while this is null.
	 */
	private IMCSDataLayer m_dataLayer;

	public ConnectionMethodAOA(Context context) {
		// Non-MTP instance with no virtual connection handler.
		this(null, context, false);
	}

	public ConnectionMethodAOA(WLVirtualConnectionHandlerImpl virtualConnectionHandler, 
			Context context, boolean useMtp) {
		
		m_context = context;
		m_useMtp = useMtp;
		m_virtualConnectionHandler = virtualConnectionHandler;
		// A null UsbManager is tolerated here; openAccessory checks it and fails the open instead.
		m_usbManager = (UsbManager) m_context
				.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public boolean startListening(Map<String, String> connectionProperties,
			IConnectionReceiver receiver) {
		MCSLogger.log(TAG, "START");
		// A layer left from an earlier session is closed first, even when listening is already
		// active and the call then returns false.
		if (m_dataLayer != null) {
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}
		boolean success = false;
		// One listener per instance; a second start while one is running only logs and returns
		// false.
		if (m_listener == null) {
			String enabled = connectionProperties.get("enable_aoa");
			String manufacturer = connectionProperties.get(m_useMtp ? 
					"aoa_manufacturer" + PROP_APPEND_MTP : "aoa_manufacturer");
			String model = connectionProperties.get(m_useMtp ? 
					"aoa_model" + PROP_APPEND_MTP : "aoa_model");
			String version = connectionProperties.get(m_useMtp ? 
					"aoa_version" + PROP_APPEND_MTP : "aoa_version");
			String description = connectionProperties.get(m_useMtp ? 
					"aoa_description" + PROP_APPEND_MTP : "aoa_description");
			String url = connectionProperties.get(m_useMtp ? 
					"aoa_url" + PROP_APPEND_MTP : "aoa_url");
			String serial = connectionProperties.get(m_useMtp ? 
					"aoa_serial" + PROP_APPEND_MTP : "aoa_serial");

			// Defaults replace the whole identity set only when both manufacturer and model are
			// missing or empty. For example, a map holding only aoa_version gets the default
			// model, and its version is replaced by the default null.
			if ((manufacturer == null || manufacturer.isEmpty())
					&& (model == null || model.isEmpty()))
			 {
				 if (m_useMtp)  {
					 manufacturer = DEFAULT_AOA_MANUFACTURER_MTP;
					 model = DEFAULT_AOA_MODEL_MTP;
					 version = DEFAULT_AOA_VERSION_MTP;
					 description = DEFAULT_AOA_DESCRIPTION_MTP;
					 url = DEFAULT_AOA_URL_MTP;
					 serial = DEFAULT_AOA_SERIAL_MTP;
				 }else 
				 {
					 manufacturer = DEFAULT_AOA_MANUFACTURER;
					 model = DEFAULT_AOA_MODEL;
					 version = DEFAULT_AOA_VERSION;
					 description = DEFAULT_AOA_DESCRIPTION;
					 url = DEFAULT_AOA_URL;
					 serial = DEFAULT_AOA_SERIAL;
				 }
			 }

			// A missing enable_aoa flag means enabled; any value other than yes, in any case,
			// disables the method.
			if (enabled == null)
				enabled = YES;

			// A model is required; a map giving only a manufacturer skips the defaults above and
			// is refused here.
			if (YES.equalsIgnoreCase(enabled) && 
					model != null && !model.isEmpty()) {
				try {
					AndroidAccessoryListener listener = new AndroidAccessoryListener(
							m_context, manufacturer, model, version,
							description, url, serial);
					List<AndroidAccessoryFilter> filters = WLServiceSettings.instance
							.getAoaFilterList();
					// A configured filter list replaces the listener's first filter instead of
					// being added next to it.
					if (filters != null && filters.size() > 0) {
						listener.removeFilter(listener.getFilter(0));
						for (AndroidAccessoryFilter filter : filters) {
							listener.addFilter(filter);
						}
					}

					m_receiver = receiver;
					if (listener.start()) {
						m_listener = listener;
						// Callbacks reach this object only after a successful start; a listener
						// whose start failed is discarded without being registered.
						m_listener.setNotification(this);
						success = true;
					}
				} catch (NumberFormatException e) {
					MCSLogger.log(TAG, "Invalid port number - ",
							e);
				}
			} else {
				MCSLogger.log(TAG, "AOA connection method is not enabled");
			}
		} else {
			MCSLogger.log(TAG, "Listening is already started");
		}

		// The event log gets a start on success and an end otherwise, but no end when listening had
		// already started.
		if (success)
			EventLogger
					.logEventStart(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
		else if (m_listener == null)
			EventLogger
					.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);

		return success;
	}

	@Override
	public void stopListening() {
		MCSLogger.log(TAG, "END");
		// The end event is logged on every call, even when nothing was listening.
		EventLogger
				.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);

		if (m_dataLayer != null) {
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}

		// The data layer is closed before the listener stops, and the notification is cleared so
		// the dropped listener no longer points at this object.
		if (m_listener != null) {
			m_listener.stop();
			m_listener.setNotification(null);
			m_listener = null;
		}
	}

	/**
	 * Returns an opened layer with dump info switched off, or null when there is no UsbManager or
	 * the open fails; callers must handle null.
	 */
	private AndroidAccessoryLayer openAccessory(final UsbAccessory accessory) {
		if (m_usbManager != null) {
			MCSLogger.log(TAG, "openAccessory to " + accessory.getModel());
			AndroidAccessoryLayer dataLayer = new AndroidAccessoryLayer(
					m_usbManager);
			if (dataLayer.open(accessory)) {
				dataLayer.setDumpInfo(false);
			} else {
				MCSLogger.log(TAG, "openAccessory failed!");
				dataLayer = null;
			}

			return dataLayer;
		} else {
			MCSLogger.log(TAG,
					"openAccessory failed - null usb manager ");
			return null;
		}
	}

	@Override
	public void onAccessoryAttached(UsbAccessory accessory) {
		MCSLogger.log(TAG,
				"Device attached " + accessory.getModel());

		// Without permission and with no pending request, permission is requested and the open
		// waits for onAccessoryPermissionGranted. With permission and no current layer, the
		// connection opens now. A pending request or an active layer makes the attach a no-op.
		if (m_listener != null && !m_listener.hasPermission(accessory) &&
				!m_listener.isPermissionRequested(accessory)) {
			MCSLogger.log(TAG,
					"Device requires permission " + accessory.getModel());
			m_listener.requestPermission(accessory);
		} else if (m_listener != null && m_listener.hasPermission(accessory)
				&& m_dataLayer == null) {
			openDeviceConnection(accessory);
		}
	}

	@Override
	public void onAccessoryDetached(UsbAccessory accessory) {
		// Detach only logs; clearing m_dataLayer is left to onConnectionClosed.
		MCSLogger.log(TAG, "Device detached: " + accessory.getModel());
	}

	@Override
	public void onAccessoryPermissionGranted(UsbAccessory accessory) {
		// Opens without checking m_dataLayer, so a grant while a layer is active replaces that
		// layer in openDeviceConnection.
		openDeviceConnection(accessory);
	}

	void openDeviceConnection(final UsbAccessory accessory) {

		// The open runs later on the main looper, so this returns before the connection exists.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				AndroidAccessoryLayer newConnection = openAccessory(accessory);
				if (newConnection != null) {
					if (m_receiver != null) {
						// Only one layer is kept, so the previous one is closed before the new one
						// takes its place.
						if (m_dataLayer != null) {
							MCSLogger.log(TAG,
									"openDeviceConnection - closing previous AOA");
							m_dataLayer.closeConnection();
							m_dataLayer = null;
						}

						m_dataLayer = newConnection;
						// With this registration, onConnectionClosed clears m_dataLayer and tells
						// the listener the accessory is gone once this layer closes.
						newConnection.registerCloseNotification(ConnectionMethodAOA.this);

						m_receiver.OnConnectionEstablished(null, null,
								newConnection, null);
					} else {
						MCSLogger.log(TAG,
								"openDeviceConnection - receiver is null");
					}
				} else {
					MCSLogger.log(TAG, "openDeviceConnection - failed");
					// A failed open is reported to the listener as a removed accessory.
					if (m_listener != null) {
						m_listener.onAccessoryRemoved(accessory);
					}
				}
			}
		});
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer dataLayer) {
		MCSLogger.log(TAG, "onConnectionClosed:" + dataLayer);

		// m_dataLayer is cleared only if it still holds this layer, so a late close of a replaced
		// layer does not drop the newer one.
		dataLayer.unregisterCloseNotification(this);
		if (m_dataLayer == dataLayer)
			m_dataLayer = null;

		// The cast relies on openDeviceConnection registering only AndroidAccessoryLayer instances
		// here.
		if (m_listener != null)
			m_listener
					.onAccessoryRemoved(((AndroidAccessoryLayer) dataLayer).getAccessory());
	}
}
