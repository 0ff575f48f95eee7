/*
 * Exposes USB accessory peers to the connection manager as one connection method. start()
 * registers this object with a UsbAccessoryManager, whose scan thread and permission receiver call
 * onUsbAccessoryUpdate(). That callback keeps m_availableDevices in step with the attached
 * devices, asks for permission, or switches permitted devices into accessory mode. scanDevices()
 * reports the permitted accessory-mode devices from that list, and connectDevice() opens a
 * UsbLayer for one of them and registers it with the base class as the single active data layer.
 * The device list and the state are read and written under this object's monitor.
 */
package com.solrelio.mcs.usbhost.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;

public class UsbAccessoryConnectionMethod extends ConnectionMethod implements UsbAccessoryManager.IUsbAccessoryNotification
{
	/**
	 * Names for the STATE_* values. setState() logs State.values()[n], so each constant must equal
	 * an ordinal here: None 0, Listening 1, Connecting 2, Connected 3.
	 */
	enum State
	{
		None,
		Listening,
		@Deprecated
		Connecting,
		@Deprecated
		Connected
	}

	private static final String TAG = UsbAccessoryConnectionMethod.class.getSimpleName();
	private static final String SYSTEM_NAME = "USB";
	public static final String ID = "USB";

    private static final String DEFAULT_AOA_MANUFACTURER = "Example Vendor, Inc.";
    private static final String DEFAULT_AOA_MODEL = "smartlinkClient";
    private static final String DEFAULT_AOA_VERSION = "1.0";
    private static final String DEFAULT_AOA_DESCRIPTION = "SmartLink Client Application";
    private static final String DEFAULT_AOA_URL = "http://www.vendor.example";
    private static final String DEFAULT_AOA_SERIAL = "0123456789";
    
	// Constants that indicate the current connection state
	@Deprecated
	public static final int STATE_CONNECTING      = 2; // now initiating an outgoing connection
	@Deprecated
	public static final int STATE_CONNECTED       = 3; // now connected to a remote device
	public static final int STATE_LISTEN          = 1;
	public static final int STATE_NONE            = 0; 

	// Member fields
	private int m_state;
	private final Context m_context;
	private UsbAccessoryManager m_accessoryManager;
	/**
	 * Last device list seen by onUsbAccessoryUpdate(). It is compared with the next list to find
	 * unplugged devices, and scanDevices() reports from a copy of it.
	 */
	private List<UsbAddress> m_availableDevices = new ArrayList<UsbAddress>();
	/**
	 * The one open UsbLayer. A successful connectUsb() replaces it, and start() closes any layer
	 * still held.
	 */
	private IMCSDataLayer m_dataLayer;
	private final String m_aoaManufacturer;
	private final String m_aoaModel;
	private final String m_aoaVersion;
	private final String m_aoaDescription;
	private final String m_aoaUrl;
	private final String m_aoaSerial;

	/**
	 * Constructor. Prepares a new UsbAccessory connection method.
	 * @param context 	The context used to reach the USB manager
	 */
	public UsbAccessoryConnectionMethod(Context context, String aoaManufacturer, String aoaModel, String aoaVersion, String aoaDescription, String aoaUrl, String aoaSerial)
	{
		m_aoaManufacturer = aoaManufacturer;
		m_aoaModel = aoaModel;
		m_aoaVersion = aoaVersion;
		m_aoaDescription = aoaDescription;
		m_aoaUrl = aoaUrl;
		m_aoaSerial = aoaSerial;
		
		// Starts idle; only start() moves to Listening.
		m_state = STATE_NONE;
		m_context = context;
		
		if(m_context == null) {
			throw new RuntimeException("Context cannot be null!");
		}

		// start listening to the USB manager 
		try 
		{
			// The manager takes description before version, unlike this constructor. If
			// construction throws, m_accessoryManager stays null and start() returns false.
			m_accessoryManager = new UsbAccessoryManager(m_context, m_aoaManufacturer, m_aoaModel, m_aoaDescription, m_aoaVersion, m_aoaUrl, m_aoaSerial);
		}
		catch (Throwable th) 
		{
			MCSLogger.log(TAG, "Error connecting to the UsbManager! The AOA connection will not work! See details below...");
			MCSLogger.log(TAG, th.toString());
		}
	}

	/**
	 * Uses the built-in identification strings that are sent to devices when they are switched
	 * into accessory mode.
	 */
	public UsbAccessoryConnectionMethod(Context context)
	{
		this(context, DEFAULT_AOA_MANUFACTURER, DEFAULT_AOA_MODEL, DEFAULT_AOA_VERSION, DEFAULT_AOA_DESCRIPTION,
				DEFAULT_AOA_URL, DEFAULT_AOA_SERIAL); 
	}

	/**
	 * Returns true only when a new scan thread was started. It returns false if the manager could
	 * not be created or a scan is still running, and the state then stays unchanged. The listener
	 * and receiver are registered before the scan starts, so the first update from the scan thread
	 * can be delivered.
	 */
	public synchronized boolean start()
	{
		MCSLogger.log(TAG, "START");
		// Close any existing data layer

		if (m_dataLayer != null)
		{
			MCSLogger.log(TAG, "Warning! connection method start is stopping an existing data layer!");
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}

		if(m_accessoryManager != null) {
			m_accessoryManager.RegisterUsbUpdateListener(this);
			m_accessoryManager.RegisterUsbReceiver(m_context);
			if(m_accessoryManager.startServerScan()) {
				setState(STATE_LISTEN);
				return true;
			}
		}
		return false;
	}

	/**
	 * Undoes start(). The scan thread is told to end before the listener and receiver are removed.
	 */
	public synchronized void stop()
	{
		MCSLogger.log(TAG, "END");
		// Remove the current connection, if any
		if (m_dataLayer != null)
		{
			removeConnection(m_dataLayer);
		}

		if(m_accessoryManager != null) {
			m_accessoryManager.stopServerScan();
			
			// stop listening
			m_accessoryManager.UnregisterUsbUpdateListener(this);
			m_accessoryManager.UnregisterUsbReceiver(m_context);
		}
		setState(STATE_NONE);
	}

	@Deprecated
	public synchronized void disconnect()
	{
		MCSLogger.log(TAG, "disconnect()");

		if (m_dataLayer != null)
		{
			removeConnection(m_dataLayer);
			m_dataLayer = null;
		}

	}

	protected void onConnectionFailed(UsbAddress device)
	{
		// Start listening again
		setState(STATE_LISTEN);
		super.onConnectFailed(getPeerDevice(device));
	}

	/**
	 * Uses the USB device name as both name and address; connectDevice() later finds the device
	 * again by matching that address. The authorized flag reflects the permission held at the
	 * moment of the call.
	 */
	private PeerDevice getPeerDevice(UsbAddress device)
	{
		PeerDevice pDev = new PeerDevice();
		UsbDevice realDev = device.getDevice();
		pDev.setName(realDev.getDeviceName());
		pDev.setAddress(realDev.getDeviceName());
		pDev.setConnMethodID(getConnectionMethodID());
		pDev.setAuthorized(device.hasPermission());
		return pDev;
	}

	@Override
	public String getConnectionMethodID()
	{
		return ID;
	}

	@Override
	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * Lookup by address is not supported here, so this always returns null.
	 */
	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress address)
	{
		return null;
	}

	/**
	 * Returns true only if a non-null notification accepted the begin call; otherwise nothing is
	 * reported. Only devices that already have permission and are in accessory mode are reported.
	 * A device still waiting for permission or for the mode switch shows up in a later scan.
	 */
	@Override
	public boolean scanDevices(IDeviceScanningNotification notification, boolean resetScanning)
	{

		boolean scanningStarted = false;

		// call onDeviceScanningBegin
		if (notification != null && notification.onDeviceScanningBegin(getConnectionMethodID()))
		{

			List<UsbAddress> devices;
			// get the devices list
			synchronized (this)
			{
				// The list is copied under the lock, so the notification callbacks run without
				// holding this object's monitor.
				devices = new ArrayList<UsbAddress>(m_availableDevices);
			}

			for (UsbAddress device : devices)
			{
				if (!device.hasPermission())
				{
					continue;
				}

				if (device.isAOADevice())
				{
					notification.onDeviceFound(getPeerDevice(device));
				}
			}

			// call onDeviceScanningEnd
			notification.onDeviceScanningEnd(getConnectionMethodID());
			scanningStarted = true;
		}

		return scanningStarted;
	}

	/**
	 * The PeerDevice is matched to a current USB device by its address. Permission and accessory
	 * mode are checked again because either may have changed since the scan.
	 */
	@Override
	public boolean connectDevice(PeerDevice device)
	{
		boolean connected = false;
		UsbAddress usbDevice = findAccessoryForDevice(device);
		if (usbDevice != null && usbDevice.hasPermission() && usbDevice.isAOADevice())
		{
			MCSLogger.log(TAG, "Connecting to " + device.getName()); 
			connected = connectUsb(usbDevice);
		}
		else 
		{
			MCSLogger.log(TAG, "UsbAccessory for device " + device.getName() + " not found! ");
		}
		return connected;
	}

	// The actual connection
	private boolean connectUsb(UsbAddress usbAddr) 
	{
		boolean result = false;
		if (usbAddr != null)
		{
			MCSLogger.log(TAG, "Opening connection to " + usbAddr.getDevice().getDeviceName());
			UsbLayer usbLayer = new UsbLayer();
			// The previous data layer is removed only after the new one has connected, so a failed
			// attempt leaves the existing connection in place.
			if (usbLayer.connect(usbAddr))
			{
				if (m_dataLayer != null)
				{
					removeConnection(m_dataLayer);
				}
				m_dataLayer = usbLayer;
				MCSLogger.log(TAG, "USB layers attached! =" + usbAddr);
				PeerDevice device = getPeerDevice(usbAddr);
				addConnection(device, usbLayer);
				result = true;
			}
		}
		return result;
	}

	/**
	 * There is nothing to stop, because scanDevices() reports synchronously from the cached list.
	 */
	@Override
	protected boolean stopScan()
	{
		return true;
	}

	@Override
	protected boolean disconnectDevice(PeerDevice device)
	{

		return removeConnection(device);

	}

	/**
	 * Succeeds only for devices that belong to this connection method; the password is not used.
	 */
	@Override
	protected boolean authorizeDevice(PeerDevice device, String password)
	{
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice device)
	{
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected String getSystemName()
	{
		return SYSTEM_NAME;
	}

	private synchronized void setState(int state)
	{
		MCSLogger.log(TAG, "setState() " + State.values()[m_state].name() + " -> " + State.values()[state].name());
		m_state = state;
	}

	public synchronized int getState()
	{
		return m_state;
	}

	/**
	 * Searches a fresh device list from the manager rather than m_availableDevices, so a device
	 * attached since the last update can still be found. The address is compared with the device
	 * name that getPeerDevice() stored.
	 */
	private UsbAddress findAccessoryForDevice(PeerDevice device)
	{
		synchronized (this)
		{
			List<UsbAddress> usbDevices = m_accessoryManager.getUSBDevices();
			for (UsbAddress usbDevice : usbDevices)
			{
				if (device.getAddress().compareTo(usbDevice.getDevice().getDeviceName()) == 0)
				{
					return usbDevice;
				}
			}
		}
		return null;
	}

	/**
	 * Called by the manager's scan thread and by its permission receiver. Devices in the old list
	 * but not in the new one are disconnected, then the list is replaced. Example: old [A, B] and
	 * new [B, C]; removeAll leaves [A], A is disconnected, and the list becomes [B, C]. Each
	 * device then gets at most one step. It gets a permission request if it has no permission and
	 * none is pending or was refused. It gets an accessory-mode switch if it is permitted but not
	 * yet in accessory mode.
	 */
	@Override
	public void onUsbAccessoryUpdate()
	{
		synchronized (this)
		{
			List<UsbAddress> usbDevices = m_accessoryManager.getUSBDevices();
			// Matching uses UsbAddress.equals, which requires both the device-list key and the
			// UsbDevice to be equal.
			m_availableDevices.removeAll(usbDevices);
			for (UsbAddress badDevice : m_availableDevices)
			{
				disconnectDevice(getPeerDevice(badDevice));
			}
			m_availableDevices.clear();
			m_availableDevices.addAll(usbDevices);

			for (UsbAddress device : usbDevices)
			{
				if (!device.hasPermission() && !m_accessoryManager.isPermissionRequested(device) && !m_accessoryManager.isRejected(device))
				{
					m_accessoryManager.requestPermission(m_context, device);
				}
				else if (device.hasPermission() && !device.isAOADevice())
				{
					m_accessoryManager.configureUsbDevice(device);
				}
			}
		}
	}
}
