/*
 * Watches the attached USB devices on behalf of a single listener and prepares them for use in
 * accessory mode. A ScanThread polls UsbManager once a second, compares the result with
 * m_detectedDevices, and calls the listener when devices appear or disappear. USBReceiver handles
 * the results of permission dialogs started by requestPermission() and calls the listener as well.
 * configureUsbDevice() sends the identification strings and the start request that switch a
 * permitted device into accessory mode. The scan thread and the receiver update the device maps
 * and lists under this object's monitor and call the listener outside it.
 */
package com.solrelio.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * MCS implementation for the accessory mode.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbAccessoryManager
{
    /**
     * Action of the broadcast that carries a permission result; the receiver is registered for
     * this action only.
     */
    protected static final String ACTION_USB_PERMISSION = "com.solrelio.mcs.USB_PERMISSION";

    private static final String TAG = UsbAccessoryManager.class.getSimpleName();

    private UsbManager m_usbManager = null;
    private IUsbAccessoryNotification m_usbUpdateListener = null;
    private Handler m_handler = new Handler();

    private ScanThread m_scanThread = null;

    private USBReceiver m_usbReceiver = null;

    /** List of detected devices. */
    private Map<String, UsbDevice> m_detectedDevices = null;

    /**
     * Devices for which a permission result arrived, keyed by device name. Entries are dropped
     * when the device disappears or a new scan starts.
     */
    private Map<String, UsbDevice> m_attachedDevices = null;

    /** List of pending intents. */
    private Map<String, PendingIntent> m_pendingIntents = null;

    /** List of Usb devices to be ignored. */
    private List<UsbDevice> m_ignoredDevices = null;
    
    /** List of Usb devices that failed configuration. */
	private List<UsbDevice> m_failedDevices = null;

    /**
     * Identification strings that setupAOAConnection() sends with indices 0 to 5, in the order
     * manufacturer, model, description, version, URI, serial.
     */
    private String m_manufacturer;
    private String m_modelName;
    private String m_description;
    private String m_version;
    private String m_uri;
    private String m_serialNumber;

    /**
     * Creates a new instance of USB accessory manager. The identification
     * strings are sent to devices when switching them to accessory mode.
     */
    public UsbAccessoryManager(Context context, String manufacturer, String modelName, String description,
                               String version, String uri, String serialNumber)
    {
        m_usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        m_usbReceiver = new USBReceiver();

        m_manufacturer = manufacturer;
        m_modelName = modelName;
        m_description = description;
        m_version = version;
        m_uri = uri;
        m_serialNumber = serialNumber;

        // These collections are created only here and are later only cleared or edited, so they
        // are never null after construction.
        m_detectedDevices = new HashMap<String, UsbDevice>();
        m_pendingIntents = new HashMap<String, PendingIntent>();
        m_attachedDevices = new HashMap<String, UsbDevice>();
        m_ignoredDevices = new ArrayList<UsbDevice>();
        m_failedDevices = new ArrayList<UsbDevice>();
    }

    /**
     * Registers the permission-result receiver. Without it, results are not seen and a device's
     * pending entry stays in m_pendingIntents until the scan restarts, so no new request is made
     * for that device.
     */
    public void RegisterUsbReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(m_usbReceiver, filter);
    }

    public void UnregisterUsbReceiver(Context context)
    {
        context.unregisterReceiver(m_usbReceiver);
    }

    /**
     * Only one listener is kept. Registering replaces the previous one, and unregistering clears
     * it only if it is the same object.
     */
    public void RegisterUsbUpdateListener(IUsbAccessoryNotification listener)
    {
        m_usbUpdateListener = listener;
    }

    public void UnregisterUsbUpdateListener(IUsbAccessoryNotification listener)
    {
        if (m_usbUpdateListener == listener)
        {
            m_usbUpdateListener = null;
        }
    }

    /**
     * Returns false without starting anything if the previous thread is still alive. A thread
     * object whose run has ended is replaced by a new one.
     */
    public boolean startServerScan()
    {
        if ((m_scanThread != null) && (m_scanThread.isAlive()))
        {
            MCSLogger.log(TAG, "startServerScan: thread already running, taking no action.");
            return false;
        }

        // Start new scan thread
        m_scanThread = new ScanThread();
        m_scanThread.start();
        return true;
    }

    /**
     * Interrupts the thread and drops the reference without waiting. The thread may still finish
     * its current pass and call the listener.
     */
    public void stopServerScan()
    {
        if (m_scanThread != null)
        {
            m_scanThread.interrupt();
            m_scanThread = null;
        }
        else
        {
            MCSLogger.log(TAG, "stopServerScan: thread already stopped, taking no action.");
        }
    }

    /**
     * Asks the system once per device. Nothing is done while a request is pending under
     * UsbAddress.toString(), or when permission is already held. Every request shares one
     * PendingIntent (request code 0, FLAG_UPDATE_CURRENT); the receiver tells devices apart by the
     * UsbDevice extra in the result.
     */
    public void requestPermission(Context context, UsbAddress usbAddr)
    {
        synchronized (this)
        {
            String key = usbAddr.toString();
            if (!m_pendingIntents.containsKey(key) && !usbAddr.getManager().hasPermission(usbAddr.getDevice()))
            {
                PendingIntent pendIntent = PendingIntent.getBroadcast(
                    context, 0, new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
                m_usbManager.requestPermission(usbAddr.getDevice(), pendIntent);
                m_pendingIntents.put(key, pendIntent);
            }
        }
    }

    public synchronized boolean isPermissionRequested(UsbAddress usbAddr)
    {
        return m_pendingIntents.containsKey(usbAddr.toString());
    }

    public synchronized boolean isRejected(UsbAddress usbAddr)
    {
        return m_ignoredDevices.contains(usbAddr.getDevice());
    }

    /**
     * Switches a permitted device into accessory mode through interface 0, which is claimed with
     * force so that a kernel driver is detached. Once the device is opened, the interface is
     * released and the connection closed on every path. Only a failed setup puts the device in
     * m_failedDevices, which skips it until it is unplugged or the scan restarts. A failed open or
     * claim is tried again on the next update.
     */
    public boolean configureUsbDevice(final UsbAddress usbAddr)
    {
        final UsbManager usbManager = usbAddr.getManager();
        final UsbDevice usbDevice = usbAddr.getDevice();
        
        if (m_failedDevices.contains(usbDevice)) {
        	MCSLogger.log(TAG, "ignoring previously failed device");
        	return false;
        }
        UsbInterface intf = usbDevice.getInterface(0);
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);

        if (connection == null)
        {
            MCSLogger.log(TAG, "open failed");
            return false;
        }

        if (connection.claimInterface(intf, true))
        {
            MCSLogger.log(TAG, "claim interface successful");
            if (setupAOAConnection(connection))
            {
            	MCSLogger.log(TAG, "AOASetup success");
                connection.releaseInterface(intf);
                connection.close();
                return true;
            }
            else
            {
                connection.releaseInterface(intf);
                MCSLogger.log(TAG, "AOASetup failure");
                
                m_failedDevices .add(usbDevice);
            }
        }
        else
        {
            MCSLogger.log(TAG, "claim interface unsuccessful");
        }
        connection.close();
        return false;
    }

    /**
     * Runs the accessory handshake. A vendor IN request reads the two-byte protocol version, six
     * vendor OUT requests send the identification strings with indices 0 to 5, and a final request
     * starts accessory mode. Each transfer uses timeout 0, meaning no limit. The first negative
     * result aborts with false, so the later strings are not sent.
     */
    private boolean setupAOAConnection(UsbDeviceConnection connection)
    {
        int retVal = 0;
        // get the version
        byte[] buffer = new byte[2];
        
        retVal = connection.controlTransfer(0xC0, 51, 0, 0, buffer, 2, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error starting transfer control " + retVal);
            return false;
        }

        // The version is little-endian, with buffer[0] as the low byte, so {2, 0} gives 2. The
        // value is only logged.
        int ver = (buffer[1] << 8) | buffer[0];

        // transfer manufacturer
        byte[] manufacturerBytes = m_manufacturer.getBytes();

        // getBytes() uses the platform default charset, and the length passed is the encoded byte
        // count.
        retVal = connection.controlTransfer(0x40, 52, 0, 0, manufacturerBytes,  
            manufacturerBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering manufacturer " + retVal);
            return false;
        }            
        
        // transfer model  
        byte[] modelBytes = m_modelName.getBytes();
        retVal = connection.controlTransfer(0x40, 52, 0, 1, modelBytes,
            modelBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering modelName " + retVal);
            return false;
        }

        // transfer description
        byte[] descriptionBytes = m_description.getBytes();
        retVal = connection.controlTransfer(0x40, 52, 0, 2, descriptionBytes, 
            descriptionBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering description " + retVal);
            return false;
        }

        // transfer version
        byte[] versionBytes = m_version.getBytes();
        retVal = connection.controlTransfer(0x40, 52, 0, 3, versionBytes,
            versionBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering version " + retVal);
            return false;
        }

        // transfer uri
        byte[] uriBytes = m_uri.getBytes();
        retVal = connection.controlTransfer(0x40, 52, 0, 4, uriBytes, 
            uriBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering uri " + retVal);
            return false;
        }

        // transfer serial
        byte[] serialBytes = m_serialNumber.getBytes();
        retVal = connection.controlTransfer(0x40, 52, 0, 5, serialBytes,
            serialBytes.length, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error transfering serialNumber " + retVal);
            return false;
        }

        MCSLogger.log(TAG, "Accessory Identification sent " + ver);

        // start accessory communication
        retVal = connection
            .controlTransfer(0x40, 53, 0, 0, null, 0, 0);
        if (retVal < 0)
        {
            MCSLogger.log(TAG, "Error ending transfer control " + retVal);
            return false;
        }
        return true;
    }

    /**
     * Handles a permission result. The device is recorded and its pending request cleared. A
     * refusal adds it to m_ignoredDevices so onUsbAccessoryUpdate() does not ask again. The
     * listener is called in both cases, so a granted device can then be switched into accessory
     * mode.
     */
    private final class USBReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MCSLogger.log(TAG, "Received permission result!");
            String action = intent.getAction();
            if (action.equals(ACTION_USB_PERMISSION))
            {
                // check the result
                UsbDevice device = intent.<UsbDevice> getParcelableExtra(UsbManager.EXTRA_DEVICE);
                synchronized (UsbAccessoryManager.this)
                {
                    // The key is the device name. UsbManager.getDeviceList() uses the same name as
                    // its key, and so does UsbAddress.toString(), which lets this remove the entry
                    // that requestPermission() added.
                    String key = String.valueOf(device.getDeviceName());
                    m_attachedDevices.put(key, device);
                    m_pendingIntents.remove(key);
                }
                if (ACTION_USB_PERMISSION.equals(action))
                {
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    MCSLogger.log(TAG, "permission action for dev=" + device + " received " + permission);
                    if (!permission)
                    {
                    	synchronized (UsbAccessoryManager.this) {
                    		m_ignoredDevices.add(device);
                    	}
                    }
                    
                    // in either case the USB devices list changed
                    if(m_usbUpdateListener != null) {
                    	m_usbUpdateListener.onUsbAccessoryUpdate();
                    } 
                }
            }
        }
    };

    /**
     * Polling thread. It stops through m_stopRequested, which interrupt() sets, together with the
     * interrupt that ends the one-second sleep.
     */
    public class ScanThread extends Thread
    {
        private volatile boolean m_stopRequested = false;

        public ScanThread()
        {
            setName(TAG + "_" + ScanThread.class.getSimpleName());
            m_stopRequested = false;
        }

        @Override
        public void run()
        {
            // Each new scan starts from empty state, so devices refused or failed under an earlier
            // scan are asked and tried again.
            synchronized (UsbAccessoryManager.this)
            {
                m_detectedDevices.clear();
                m_attachedDevices.clear();
                m_pendingIntents.clear();
                m_ignoredDevices.clear();
                m_failedDevices.clear();
            }

            MCSLogger.log(TAG, "USB scan thread started");

            // scan in loop...
            while (!m_stopRequested)
            {
                boolean devicesChanged = false;

                // get the acceccories
                Map<String, UsbDevice> devices = m_usbManager.getDeviceList();

                // find out which devices were removed
                synchronized (UsbAccessoryManager.this)
                {

                    // A device counts as gone when its key is missing from the new list. Its
                    // refusal and failure records are dropped as well, so plugging it back in
                    // starts afresh.
                    Iterator<Map.Entry<String, UsbDevice>> iterator = m_detectedDevices.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        Map.Entry<String, UsbDevice> entry = iterator.next();
                        if (!devices.containsKey(entry.getKey()))
                        {
                            iterator.remove();
                            m_attachedDevices.remove(entry.getKey());
                            m_ignoredDevices.remove(entry.getValue());
                            m_failedDevices.remove(entry.getValue());
                            devicesChanged = true;
                        }
                    }
                }

                // remove the ones that we already have...
                synchronized (UsbAccessoryManager.this)
                {
                    // After this loop, devices holds only keys not seen before. Example: known {A,
                    // B} and current {B, C}; the first loop drops A and sets devicesChanged, and
                    // this loop leaves {C}.
                    Iterator<Map.Entry<String, UsbDevice>> iterator = m_detectedDevices.entrySet().iterator();
                    while (iterator.hasNext())
                    {
                        Map.Entry<String, UsbDevice> entry = iterator.next();
                        devices.remove(entry.getKey());
                    }
                }

                // if we have any left...
                if (devices.size() > 0 || devicesChanged)
                {
                	synchronized (UsbAccessoryManager.this) {
                		m_detectedDevices.putAll(devices);
                	}
                	
                	// Called after the lock is released, because the listener takes its own lock
                	// and calls back into synchronized methods of this manager.
                	if(m_usbUpdateListener != null) {
                		m_usbUpdateListener.onUsbAccessoryUpdate();
                	}
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    m_stopRequested = true;
                }
            }
            MCSLogger.log(TAG, "Thread FINISH!");
        }

        /**
         * Setting the flag as well as interrupting ends the loop even when the interrupt arrives
         * outside sleep(), since the flag is checked at the top of each pass.
         */
        @Override
        public void interrupt()
        {
            m_stopRequested = true;
            super.interrupt();
        }
    }

    public interface IUsbAccessoryNotification
    {

        public void onUsbAccessoryUpdate();
    }

    /**
     * Builds a fresh list from the system on every call, with one UsbAddress per attached device
     * and the device-list key as its address. The list is not filtered by m_detectedDevices and
     * reads no shared state.
     */
    public List<UsbAddress> getUSBDevices()
    {
        List<UsbAddress> lst = new ArrayList<UsbAddress>();

        HashMap<String, UsbDevice> devList = m_usbManager.getDeviceList();

        for (String key : devList.keySet())
        {
            UsbDevice device = devList.get(key);
            lst.add(new UsbAddress(m_usbManager, key, device));
        }

        return lst;
    }
}
