package com.solrelio.mcs.accessory.android;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.EConnectionResult;
import com.solrelio.mcs.connectionmanager.IConnectionMethodNotification;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * AndroidAccessoryConnectionMethodOld implements support of Connection Method AOA (Android Open Accessory). With this connecton method
 * devices can be connected through USB cable.
 */
public class AndroidAccessoryConnectionMethodOld extends ConnectionMethod implements AndroidAccessoryListener.IAndroidAccessoryNotification {
	
	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0; // we're doing nothing
	/**
	 * These values index State.values() in setState, so they must stay 0 to 3 in the enum's order.
	 * Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final int STATE_LISTEN = 1; // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	
	/**
	 * Possible states on the connection method
	 */
	enum State
	{	
		/**
		 * The connection method has no attached device. Nothing is happening.
		 */
		None,
		
		/**
		 * The connection method is in listening mode.
		 */
		Listening,
		
		/**
		 * The connection method is trying to connect to a device.
		 */
		Connecting,
		
		/**
		 * The connection method has a connected device. 
		 */
		Connected
	}

	private static final String TAG = AndroidAccessoryConnectionMethodOld.class.getSimpleName();
	
	private static final boolean DEBUG = true;

	/** 
	 * ID of the connection method	
	 */
	public static final String ID = "AOA";

	/**
	 * Name of the system.
	 */
	private static final String SYSTEM_NAME = "AOA";	
	
	private Context m_context;
	private UsbManager m_usbManager;
	private AndroidAccessoryListener m_listener;
	
	/**
	 * Bound to the main looper, where connectDevice opens the accessory.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/**
	 * The single active data layer. Each new connection removes the previous one.
	 */
	private IMCSDataLayer m_dataLayer;
	
	private List<UsbAccessory> m_attachedDevices = new ArrayList<UsbAccessory>();	
	/**
	 * Read and written only through the synchronized setState and getState.
	 */
	private int m_state = STATE_NONE;
	
	
	/**
	 * Constructor with filter
	 * @param context - Context for the USB accessory manager
	 * @param aoaManufacturer - Manufacturer filter
	 * @param aoaModel - Model filter
	 * @param aoaVersion - Version filter
	 * @param aoaDescription - Description filter
	 * @param aoaURL - URL filter
	 * @param aoaSerial - Serial filter
	 */
	public AndroidAccessoryConnectionMethodOld(Context context, String aoaManufacturer, String aoaModel, String aoaVersion, String aoaDescription, String aoaURL, String aoaSerial) {
		m_context = context;
		if(m_context == null)
			throw new RuntimeException("Context cannot be null!"); 
		
		try {
			m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
			m_listener = new AndroidAccessoryListener(m_context, aoaManufacturer, aoaModel, aoaVersion, aoaDescription, aoaURL, aoaSerial);
			m_listener.setNotification(this);
		}
		catch(Throwable t)
		{
			// Cannot access the UsbManager on this device
			m_usbManager = null;
			
			MCSLogger.log(TAG, "Error conencting to the UsbManager! The AOA connection will not work! See details below...");
			MCSLogger.log(TAG, t.toString());
		}
	}
	
	/**
	 * Constructor
	 * @param context - Context for the USB accessory manager
	 */
	public AndroidAccessoryConnectionMethodOld(Context context) {
		m_context = context;
		if(m_context == null)
			throw new RuntimeException("Context cannot be null!"); 
		
		try {
			m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
			m_listener = new AndroidAccessoryListener(m_context);
			m_listener.setNotification(this);
		}
		catch(Throwable t)
		{
			// Cannot access the UsbManager on this device
			m_usbManager = null;
			
			MCSLogger.log(TAG, "Error conencting to the UsbManager! The AOA connection will not work! See details below...");
			MCSLogger.log(TAG, t.toString());
		}
	}
	
	
	/**
	 * Adds additional filter for accessories.
	 * @param filter The new filter to add.
	 */
	public void addAccessoryFilter(AndroidAccessoryFilter filter)
	{
		m_listener.addFilter(filter);
	}
	
	/**
	 * Remove one filter from the list of filters.
	 * @param filter The filter to remove.
	 */
	public void removeAccessoryFilter(AndroidAccessoryFilter filter)
	{
		m_listener.removeFilter(filter);
	}
		
	@Override
	public synchronized boolean start() 
	{
		MCSLogger.log(TAG, "START");

		//remove any prior connection 
		if (m_dataLayer != null)
		{
			// A layer left from an earlier run is closed before listening again.
			m_dataLayer.closeConnection();
			m_dataLayer = null;
		}
		
		boolean started = m_listener.start();
		if (started)
		{
			// Re-registered because stop clears the listener's notification.
			m_listener.setNotification(this);
			setState(STATE_LISTEN);
		}
		
		return started;
	}


	@Override
	public synchronized void stop() 
	{
		MCSLogger.log(TAG, "END");

		// Remove the active connection
		if(m_dataLayer != null)
		{
			removeConnection(m_dataLayer);
			m_dataLayer = null;
		}

		// Remove notifications
		if(m_listener != null)
		{
			m_listener.stop();
			m_listener.setNotification(null);
		}
		
		setState(STATE_NONE);
	}


	/**
	 * Connect to the device.
	 * 
	 * @param accessory Device to connect
	 */
	public synchronized void connect(final UsbAccessory accessory) 
	{
		MCSLogger.log(TAG, "connect(" + accessory.toString() + ")");

		// Start the thread to try to connect to the device 
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs on its own thread so the synchronized caller returns at once. The result is
				// reported via addConnection or onDeviceConnectFailed.
				AndroidAccessoryLayer layer = openAccessory(accessory);
				// The previous layer is removed before being replaced. If opening failed,
				// m_dataLayer ends up null.
				synchronized (AndroidAccessoryConnectionMethodOld.this)
				{
					if (m_dataLayer != null) 
					{
						removeConnection(m_dataLayer);
					}
					m_dataLayer = layer;
				}
				MCSLogger.log("AOA layers attached! =" + String.valueOf(accessory));
				if (layer != null) 
				{
					addConnection(getPeerDevice(accessory), layer);
					setState(STATE_CONNECTED);
				}
				else
				{
					IConnectionMethodNotification notification = getNotification();
					if(notification != null)
					{
						notification.onDeviceConnectFailed(AndroidAccessoryConnectionMethodOld.this, getPeerDevice(accessory), EConnectionResult.CR_Fail);
					}
				}
			}
		}).start();
	}

	/**
	 * Disconnect from the device.
	 */
	public synchronized void disconnect() 
	{
		MCSLogger.log(TAG, "disconnect()");

		// Remove the active connection
		if(m_dataLayer != null)
		{
			removeConnection(m_dataLayer);
			m_dataLayer = null;
		}
	}

	@Override
	public void onAccessoryAttached(UsbAccessory accessory) 
	{
		synchronized(this)
		{
			if(!m_attachedDevices.contains(accessory))
				m_attachedDevices.add(accessory);
			if(DEBUG)
				MCSLogger.log(TAG, "Device attached " + accessory.getModel());
		}
	}
	


	@Override
	public void onAccessoryPermissionGranted(UsbAccessory accessory) 
	{
		synchronized(this)
		{
			if(!m_attachedDevices.contains(accessory))
			{
				m_attachedDevices.add(accessory);
			}
			if(DEBUG)
				MCSLogger.log(TAG, "Device permission granted " + accessory.getModel());
		}
	}


	@Override
	public void onAccessoryDetached(UsbAccessory accessory) 
	{
		synchronized(this)
		{
			m_attachedDevices.remove(accessory);
		}
		MCSLogger.log(TAG, "Device detached! Attached devices: " + m_attachedDevices.size());
	}
	
	/**
	 * Handles failed connection to the specified USB accessory.
	 * @param accessory The accessory to which the connection attempt failed.
	 */
	protected void onConnectionFailed(UsbAccessory accessory)
	{
		// A failed attempt returns the method to listening.
		setState(STATE_LISTEN);

		super.onConnectFailed(getPeerDevice(accessory));
	}
	
	/**
	 * Converts from USB accessory to peer device.
	 * @param accessory Details the USB device that needs to be converted to a peer device.
	 * @return PeerDevice representing the USB device.
	 */
	private PeerDevice getPeerDevice(UsbAccessory accessory) 
	{
		PeerDevice peerDevice = new PeerDevice();
		peerDevice.setName(accessory.getModel());
		// Same "manufacturer,model,version" address that findAccessoryForDevice compares against.
		// The serial goes into settings.
		peerDevice.setAddress(accessory.getManufacturer() + "," + accessory.getModel() + "," + accessory.getVersion());
		peerDevice.setConnMethodID(getConnectionMethodID());
		peerDevice.setSettings(accessory.getSerial());
		peerDevice.setAuthorized(m_usbManager.hasPermission(accessory));
		return peerDevice;
	}


	@Override
	public boolean scanDevices(IDeviceScanningNotification notification, boolean refreshDevices) 
	{
		if(notification != null)
		{
			synchronized(this)
			{
				// Attached accessories are listed only if the notification accepts the scan, but
				// the end callback is sent either way. The whole scan completes within this call.
				if (notification.onDeviceScanningBegin(getConnectionMethodID()))
				{
					for(UsbAccessory accessory : m_attachedDevices)
						notification.onDeviceFound(getPeerDevice(accessory));
				}
			}
			notification.onDeviceScanningEnd(getConnectionMethodID());
		}
		return true;
	}


	@Override
	protected boolean stopScan()
	{
		// Nothing to stop, because scanDevices reports everything synchronously.
		return true;
	}	


	/**
	 * Must not be called on the main thread, because the opening runnable is posted there and this
	 * method blocks until it finishes.
	 */
	@Override
	public boolean connectDevice(PeerDevice peerDevice) 
	{
		final UsbAccessory accessory = findAccessoryForDevice(peerDevice);
		if (accessory != null) 
		{
	        MCSLogger.log(TAG, "Connecting to " + peerDevice.getName());
	        
			Runnable openAccessoryTask = new Runnable() 
			{
				@Override
				public void run() 
				{
					AndroidAccessoryLayer layer = openAccessory(accessory);
					if (m_dataLayer != null) 
					{
						removeConnection(m_dataLayer);
					}
					m_dataLayer = layer;
					MCSLogger.log("AOA layers attached! =" + String.valueOf(accessory));
	
					if (layer != null)
					{
						addConnection(getPeerDevice(accessory), layer);
						setState(STATE_CONNECTED);
					}
					// Inside the anonymous Runnable, this is the Runnable itself, the same object
					// connectDevice waits on.
					synchronized (this)
					{
						this.notifyAll();
					}
				}
			};
			
			
			// the layer is opened on the main thread; wait until it is done
			try
			{
				synchronized (openAccessoryTask)
				{
					m_handler.post(openAccessoryTask);
					openAccessoryTask.wait();
				}
				// Reached once the runnable signals. An interrupt instead falls through to return
				// false.
				return true;
			} 
			catch (InterruptedException e) 
			{
				Thread.currentThread().interrupt();
			}
		}
		else
		{
	        MCSLogger.log(TAG, "UsbAccessory for device " + peerDevice.getName() + " not found! ");
			
		}
		return false;
	}


	@Override
	protected boolean disconnectDevice(PeerDevice device) 
	{
		boolean success = removeConnection(device);
		// The method returns to listening whether or not removal succeeded.
		setState(STATE_LISTEN);
		return success;
	}


	@Override
	protected boolean authorizeDevice(PeerDevice device, String pinCode) 
	{
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice device) 
	{
		// the device must belong to this connection method
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}


	/**
	 * Sets the current state of the connection method
	 * @param state An integer defining the current connection state
	 */
	private synchronized void setState(int state) 
	{
		// Logs both states by name, e.g. 1 -> 3 prints "setState() Listening -> Connected".
		MCSLogger.log(TAG, "setState() " + State.values()[m_state].name() + " -> " + State.values()[state].name());
		
		m_state = state;
	}
	
	/**
	 * Return the current connection state. 
	 */
	public synchronized int getState() 
	{
		return m_state;
	}

	private UsbAccessory findAccessoryForDevice(PeerDevice device) 
	{
		synchronized(this)
		{
			for(UsbAccessory a : m_attachedDevices) 
			{
				// Exact match on the address built by getPeerDevice. The first match wins.
				if (device.getAddress().compareTo(a.getManufacturer() + "," + a.getModel() + "," + a.getVersion()) == 0)
				{
					return a;
				}
			}
		}
		return null;
	}	


	private AndroidAccessoryLayer openAccessory(UsbAccessory accessory) 
	{
		if (m_usbManager != null) 
		{
			if(DEBUG)
				MCSLogger.log(TAG, "Opening connection to " + accessory.getModel());
			AndroidAccessoryLayer layer = new AndroidAccessoryLayer(m_usbManager);
			if (layer.open(accessory))
			{
				layer.setDumpInfo(false);
				return layer;
			}
		}
		// Null when there is no UsbManager or the accessory cannot be opened.
		return null;
	}

	
	@Override		
	public boolean isAvailable() {
		return true;
	}	
	
	@Override
	public String getConnectionMethodID() {
		return ID;
	}


	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress address) 
	{
		return null;
	}


	@Override
	protected String getSystemName() 
	{
		return SYSTEM_NAME;
	}
}
