package com.solrelio.mcs.accessory.android;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * AndroidAccessoryConnectionMethod implements support of Connection Method AOA (Android Open Accessory). 
 * With this connecton method devices can be connected through USB cable.
 */

public class AndroidAccessoryConnectionMethod extends ConnectionMethod 	implements AndroidAccessoryListener.IAndroidAccessoryNotification {
	
	private static final String TAG = AndroidAccessoryConnectionMethod.class.getSimpleName();
	private static final boolean DEBUG = false;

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
     * Set by scanDevices and cleared by stopScan. Attach, permission and detach events are
     * forwarded only while it is non-null. Accessed under the lock on this.
     */
    IDeviceScanningNotification m_notification;
	/**
	 * Accessories reported as attached or granted, without duplicates and guarded by this.
	 * findAccessoryForDevice looks devices up here.
	 */
	private List<UsbAccessory> m_attachedDevices = new ArrayList<UsbAccessory>();	
	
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
	public AndroidAccessoryConnectionMethod(Context context, String aoaManufacturer, String aoaModel, String aoaVersion, String aoaDescription, String aoaURL, String aoaSerial) {
		m_context = context;
		if(m_context == null)
			throw new RuntimeException("Context cannot be null!"); 
		
		// Any failure is logged and swallowed so construction still succeeds. m_usbManager is then
		// null and openAccessory returns null.
		try {
			m_usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
			m_listener = new AndroidAccessoryListener(m_context, aoaManufacturer, aoaModel, aoaVersion, aoaDescription, aoaURL, aoaSerial);
			// The listener reports attach, detach and permission events back to this object.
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
	public AndroidAccessoryConnectionMethod(Context context) {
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
	
	/**
	 * Get filter at specified index.
	 * @param index The index of the filter to get .
	 */	public AndroidAccessoryFilter getAccessoryFilter(int index)
	{
		return m_listener.getFilter(index);
	}	@Override
	public synchronized boolean start() 
	{
		// Nothing to do here, because listening starts in scanDevices.
		return true;
	}


	@Override
	public synchronized void stop() 
	{
		
		// Remove notifications
		if (m_listener != null) {
			// Stops listening and detaches this object so no further accessory events arrive. It
			// also ends the listening log event.
			m_listener.stop();
			m_listener.setNotification(null);
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
		}
		
	}


	@Override
	public void onAccessoryAttached(UsbAccessory accessory) 
	{
		synchronized(this)
		{
			// Attach and permission-granted can both arrive for the same accessory, and the
			// contains check keeps a single entry.
			if(!m_attachedDevices.contains(accessory))
				m_attachedDevices.add(accessory);

            if(m_notification != null)
            {
                // The notification is called while holding the lock on this.
                m_notification.onDeviceFound(getPeerDevice(accessory));
            }
        }
	}
	

	@Override
	public void onAccessoryPermissionGranted(UsbAccessory accessory) 
	{
		synchronized(this)
		{
			if(!m_attachedDevices.contains(accessory))
				m_attachedDevices.add(accessory);

            // report device to notification
            if(m_notification != null)
            {
                m_notification.onDeviceFound(getPeerDevice(accessory));
            }
        }
	}


	@Override
	public void onAccessoryDetached(UsbAccessory accessory) 
	{
		synchronized(this)
		{
	      // Removing an accessory that is not in the list does nothing, but the loss is still
	      // reported.
	      m_attachedDevices.remove(accessory);

            // report lost device to notification
            if(m_notification != null)
            {
                m_notification.onDeviceLost(getPeerDevice(accessory));
            }
        }
	}
	/**
	 * Handles failed connection to the specified USB accessory.
	 * @param accessory The accessory to which the connection attempt failed.
	 */
	protected void onConnectionFailed(UsbAccessory accessory)
	{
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
		// The address is "manufacturer,model,version", e.g. "M,Dock,2.1", and
		// findAccessoryForDevice rebuilds the same string to match it. The serial goes into
		// settings instead, so accessories differing only by serial share one address.
		peerDevice.setAddress(accessory.getManufacturer() + "," + accessory.getModel() + "," + accessory.getVersion());
		peerDevice.setConnMethodID(getConnectionMethodID());
		peerDevice.setSettings(accessory.getSerial());
		// Reflects the current USB permission and needs a non-null m_usbManager.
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
				
				// save the notification interface and start listening for device attach/detach
				m_notification = notification;
				// If the listener cannot start, the scan is not reported as begun and false is
				// returned.
				if (!m_listener.start())
				{
					EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
					return false;
				}
				// Re-registered because stop and stopScan clear the listener's notification.
				m_listener.setNotification(this);
				EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
				
			}
			// Called outside the lock.
			notification.onDeviceScanningBegin(getConnectionMethodID());
			return true;
		}

		return false;
	}


	@Override
	protected boolean stopScan()
	{
		IDeviceScanningNotification saveNotification;
		synchronized(this)
		{
			// stop listening and nullify the notification
			m_listener.stop();
			m_listener.setNotification(null);
			EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_CONNECTION_AOA_LISTENING);
			// The notification is taken and cleared under the lock, then called outside it.
			saveNotification = m_notification;
			m_notification = null;
		}
		saveNotification.onDeviceScanningEnd(getConnectionMethodID());
		return true;
	}	


	@Override
	public boolean connectDevice(PeerDevice peerDevice) 
	{
		UsbAccessory accessory = findAccessoryForDevice(peerDevice);
		if (accessory != null) 
		{
			AndroidAccessoryLayer layer = openAccessory(accessory);
			// The peer device is rebuilt from the accessory so its address and authorized flag are
			// current.
			return addConnection(getPeerDevice(accessory), layer);
		}
		return false;
	}


	@Override
	protected boolean disconnectDevice(PeerDevice device) 
	{
		return removeConnection(device);
	}

	@Override
	protected boolean authorizeDevice(PeerDevice device, String pinCode) 
	{
		// Accepted only when the device belongs to this connection method ID.
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice device) 
	{
		// the device must belong to this connection method
		return device.getConnectionMethodID().equals(getConnectionMethodID());
	}

	private UsbAccessory findAccessoryForDevice(PeerDevice device) 
	{
		synchronized(this)
		{
			for(UsbAccessory a : m_attachedDevices) 
			{
				// compareTo == 0 is exact, case-sensitive equality. The first attached accessory
				// with that address wins.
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
		// Stays null when there is no UsbManager or open fails.
		AndroidAccessoryLayer layer = null;
		if (m_usbManager != null) 
		{
			layer = new AndroidAccessoryLayer(m_usbManager);
			if (layer.open(accessory))
			{
				layer.setDumpInfo(false);
			}
			else
			{
				layer = null;
				MCSLogger.log(TAG, "openAccessory failed!");
			}
		}
		else
		{
            MCSLogger.log(TAG, "openAccessory failed - null usb manager ");
		}
		
	   return layer;
		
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
		// Lookup by address is not supported, so this always returns null.
		return null;
	}


	@Override
	protected String getSystemName() 
	{
		return SYSTEM_NAME;
	}
}
