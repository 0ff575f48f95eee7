/*
 * Tracks USB accessories attached to an Android device in accessory mode and tells a registered
 * listener when ones matching the configured filters appear, vanish or gain permission. start
 * registers three broadcast receivers (permission result, the custom attach action and the system
 * detach action) and launches a polling thread. After a ten second delay, that thread compares
 * UsbManager's accessory list with the known list once per second. The receivers and the thread
 * all change the shared connected, rejected and pending-permission collections while holding this
 * object's monitor. Each notification runs on a new thread rather than under the caller's lock,
 * and stop unregisters the receivers and interrupts the thread.
 */
package com.solrelio.mcs.accessory.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidAccessoryListener
{
	/**
	 * Custom action the attach receiver listens for; that receiver fires only when this action is
	 * broadcast with the accessory in UsbManager.EXTRA_ACCESSORY.
	 */
	public static final String ACTION_USB_ACCESSORY_ATTACHED = "com.solrelio.weblink.ACTION_USB_ACCESSORY_ATTACHED";
	/**
	 * Action of the broadcast PendingIntent handed to UsbManager.requestPermission; the permission
	 * receiver reacts to it.
	 */
	public static final String ACTION_USB_PERMISSION_REQUEST_RESULT = "com.solrelio.weblink.USBPERMISSION";
	private static final String TAG = "AndroidAccessoryListener";
	private static final boolean DEBUG = true;

    
	private Context m_context;
	private boolean m_started;
	private List<AndroidAccessoryFilter> m_filterList;
	/**
	 * The polling thread replaces this list reference after each pass, so a list obtained earlier
	 * from getConnectedDevices can show an old set of accessories.
	 */
	private List<UsbAccessory> m_connectedDevices;
	/**
	 * The permission receiver adds accessories whose permission was denied; the polling thread
	 * empties it when no accessory is present.
	 */
	private List<UsbAccessory> m_rejectedDevices;
	private UsbManager m_usbManager;
    private IAndroidAccessoryNotification m_notification;
    private USBAccessoryListenThread m_listenThread;
    /**
     * Permission requests awaiting a result, keyed by the accessory's toString(); the permission
     * receiver removes an entry when its result broadcast arrives.
     */
    private Map<String, PendingIntent> m_pendingIntents;
	/**
	 * Set true by the polling thread once it begins and false when its loop ends.
	 */
	private boolean m_running;

	private void log(AndroidAccessoryFilter filter)
	{
	}

    /**
     * Each callback is invoked on a freshly started thread, so an implementation may block without
     * stalling polling or broadcast handling.
     */
    public interface IAndroidAccessoryNotification
    {
        public void onAccessoryAttached(UsbAccessory accessory);
        public void onAccessoryDetached(UsbAccessory accessory);
        public void onAccessoryPermissionGranted(UsbAccessory accessory);
    }
    
    
    public boolean isRunning()
    {
        return m_running;
    }

    public IAndroidAccessoryNotification getNotification()
    {
        return m_notification;
    }

    public void setNotification(IAndroidAccessoryNotification notification)
    {
        synchronized (this)
        {
            m_notification = notification;
        }
    }
    
    public boolean hasPermission(final UsbAccessory accessory)
    {
        boolean result = false;
        
        // With no UsbManager available this reports no permission.
        if(m_usbManager != null)
        {
            result = m_usbManager.hasPermission(accessory);
        }
        return result;
    }
    
    public boolean isPermissionRequested(final UsbAccessory accessory)
    {
        synchronized (this)
        {
            // Lookup is by toString(), so two accessory objects with the same string form count as
            // the same request.
            if (!m_pendingIntents.containsKey(accessory.toString()))
            {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean requestPermission(final UsbAccessory accessory)
    {
        boolean result = false;
        
        // While a request for the same accessory is still pending, a second call does nothing and
        // returns false.
        if (false == m_pendingIntents.containsKey(accessory.toString()))
        {
            // Request code 0 and a fixed action mean every call yields the same PendingIntent; the
            // receiver tells accessories apart by the EXTRA_ACCESSORY the system puts in the
            // result.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(
                    m_context, 0, new Intent(ACTION_USB_PERMISSION_REQUEST_RESULT), 0);
            
            synchronized (this)
            {
                m_pendingIntents.put(accessory.toString(), permissionIntent);
            }
            
            if (m_usbManager != null)
            {
                m_usbManager.requestPermission(accessory, permissionIntent);
            }
            result = true;
            MCSLogger.log(TAG, "Request permission for accessory: " + accessory);
        }

        return result;
    }
    

    public List<UsbAccessory> getConnectedDevices()
    {
        return m_connectedDevices;
    }
    
    /**
     * Detach notification fires only if the accessory was in the connected list, so repeated calls
     * notify once.
     */
    public void onAccessoryRemoved(UsbAccessory accessory)
    {
        synchronized (this)
        {
            MCSLogger.log(TAG, "onAccessoryRemoved(): ");
			if(m_connectedDevices.remove(accessory))
			{
				notifyForOnAccessoryDetached(accessory);
			}
        }
    }
	/**
	 * Polling loop that reconciles the connected list with the list UsbManager reports.
	 */
	private class USBAccessoryListenThread extends Thread
	{
		private boolean m_canceled;

		public USBAccessoryListenThread()
		{
			setName("USBAccessoryAcceptThread");
			m_canceled = false;
		}

		@Override
		public void run()
		{
			// Each discovery run starts from empty state, so entries left from an earlier run
			// cannot suppress fresh attach notifications.
			synchronized(AndroidAccessoryListener.this)
			{
				m_connectedDevices.clear();
				m_pendingIntents.clear();
				m_rejectedDevices.clear();
			}
			
			MCSLogger.log(TAG, "BEGIN");
			AndroidAccessoryListener.this.m_running = true;

			// Initial delay before polling the accessory list
			try
			{
				// An interrupt during this first wait is only logged; if it came from interrupt(),
				// m_canceled is already true and the loop below exits before any poll.
				Thread.sleep(10 * 1000);
			}
			catch(InterruptedException e)
			{
				MCSLogger.log(TAG, "USB accessory discovery thread interrupted");
			}
			MCSLogger.log(TAG, "BEGIN - complete");
			
			while(!m_canceled)
			{
				synchronized(AndroidAccessoryListener.this)
				{
					UsbAccessory[] accessoryList = m_usbManager.getAccessoryList();

					List<UsbAccessory> detached = new ArrayList<UsbAccessory>();
					
					// With nothing attached, every known accessory is reported detached and the
					// rejected list is reset, so a denied accessory is considered again after
					// being re-plugged.
					if(accessoryList == null || accessoryList.length == 0)
					{
						List<UsbAccessory> connectedDevices = new ArrayList<UsbAccessory>(
								m_connectedDevices);
						m_connectedDevices.clear();
						m_rejectedDevices.clear();

						for(UsbAccessory accessory : connectedDevices)
						{
							notifyForOnAccessoryDetached(accessory);
						}
					}
					else if(accessoryList.length > 0)
					{
						// Convert to List
						List<UsbAccessory> accessoryListList = new ArrayList<UsbAccessory>(
								Arrays.asList(accessoryList));

						List<UsbAccessory> connectedDevices = new ArrayList<UsbAccessory>(
								m_connectedDevices);
						
						List<UsbAccessory> rejectedDevices = new ArrayList<UsbAccessory>(
								m_rejectedDevices);

						// Example: known [A, B] and system list [B, C]; A is not found, so it is
						// reported detached, retainAll leaves known as [B], and removeAll leaves
						// [C] as the only candidate for an attach notification.
						for(UsbAccessory accessory : connectedDevices)
						{
							boolean found = false;
							for(UsbAccessory usbAccessory : accessoryListList)
							{
								if(usbAccessory.equals(accessory))
								{
									found = true;
									break;
								}
							}
							if(!found)
							{
								MCSLogger.log(TAG, "Accessory " + accessory.toString() + " has been removed!");
								detached.add(accessory);
							}
						}

						for(UsbAccessory detachedDevice : detached)
						{
							notifyForOnAccessoryDetached(detachedDevice);
						}

						connectedDevices.retainAll(accessoryListList);
						accessoryListList.removeAll(connectedDevices);
						// Accessories whose permission was denied are dropped from the known list
						// and from the new-accessory list here.
						connectedDevices.removeAll(rejectedDevices);
						accessoryListList.removeAll(rejectedDevices);
						rejectedDevices.removeAll(detached);
						
						// Only new accessories matching at least one filter join the known list
						// and are announced; others stay out and are checked again on every pass.
						for(int i = 0; i < accessoryListList.size(); i++)
						{
							UsbAccessory usbAccessory = accessoryListList.get(i);
							if(matchFilters(usbAccessory))
							{
								MCSLogger.log(TAG, "Accessory matched: " + usbAccessory);
								connectedDevices.add(usbAccessory);
								notifyForOnAccessoryAttached(usbAccessory);
							}
						}

						// The rebuilt list is published by swapping the reference while the lock
						// is held.
						m_connectedDevices = connectedDevices;
					}
				}
				
				try
				{
					// One second poll interval; an interrupt during this sleep ends the loop at
					// once.
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					MCSLogger.log(TAG, "USB accessory discovery thread interrupted");
					break;
				}
			}
			
			MCSLogger.log(TAG, "USBAccessoryAcceptThread END");
			AndroidAccessoryListener.this.m_running = false;
		}

		@Override
		public void interrupt()
		{
			// The flag is set before interrupting, so an interrupt that lands outside this sleep,
			// or in the initial sleep that swallows it, still stops the loop at its next check.
			m_canceled = true;
			super.interrupt();
		}
	}
    
    protected void notifyForOnAccessoryAttached(final UsbAccessory accessory)
    {
        // The event tick and the log run on the caller's thread, and only the listener call moves
        // to a new thread, so attach and detach callbacks for the same accessory have no
        // guaranteed order.
        EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_ACCESSORY_ATTACHED);
		MCSLogger.log(TAG, "Accessory attached: " + accessory);
        // The listener is read once into a local, so a concurrent setNotification cannot change it
        // between the null check and the call.
        final IAndroidAccessoryNotification notification = m_notification;
        if(notification != null)
        {
            Thread t=new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    notification.onAccessoryAttached(accessory);
                }
            });
            t.setName("Notify accessory attached");
            t.start();
        }
    }
    protected void notifyForOnAccessoryDetached(final UsbAccessory accessory)
    {
        EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_ACCESSORY_DETACHED);
		MCSLogger.log(TAG, "Accessory detached: " + accessory);
        final IAndroidAccessoryNotification notification = m_notification;
        if(notification != null)
        {
            Thread t=new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    notification.onAccessoryDetached(accessory);
                }
            });
            t.setName("Notify accessory detached");
            t.start();
        }
    }
    /**
     * Same pattern as the attach and detach notifications, but with no event tick.
     */
    protected void nofityForOnAccessoryPermissionGranted(final UsbAccessory accessory)
    {
		MCSLogger.log(TAG, "Permission granted for accessory: " + accessory);
        final IAndroidAccessoryNotification notification = m_notification;
        if(notification != null)
        {
            Thread t=new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    notification.onAccessoryPermissionGranted(accessory);
                }
            });
            t.setName("Notify accessory permission granted");
            t.start();
        }
    }
    
    
	private final BroadcastReceiver m_accessoryPermissionRequestReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
            synchronized (AndroidAccessoryListener.this)
            {
    			// The access check must pass as well as the granted extra; if either fails, the
    			// accessory is recorded as rejected.
    			if (ACTION_USB_PERMISSION_REQUEST_RESULT.equals(intent.getAction()))
    			{
    				MCSLogger.log(TAG, "onReceive(): ACTION_USB_PERMISSION_REQUEST_RESULT intent received.");
    				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
    				if(accessory != null)
    				{
                        // The pending entry is cleared whether permission was granted or denied,
                        // so requestPermission can ask again afterwards.
                        m_pendingIntents.remove(accessory.toString());
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                && hasPermission(accessory))
                        {
        					MCSLogger.log(TAG, "Permission granted for accessory: " + accessory);
        					nofityForOnAccessoryPermissionGranted(accessory);
                        }
                        else
                        {
        					MCSLogger.log(TAG, "Permission denied for accessory: " + accessory);
        					m_rejectedDevices.add(accessory);
                        }
    				}
                }
            }
		}
	};

	private final BroadcastReceiver m_accessoryAttachedReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
            synchronized (AndroidAccessoryListener.this)
            {
    			if (intent.getAction().equals(ACTION_USB_ACCESSORY_ATTACHED))
    			{
    				MCSLogger.log(TAG, "onReceive(): ACTION_USB_ACCESSORY_ATTACHED intent received.");
    				UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
    				// The accessory is checked against UsbManager's current list, so a broadcast
    				// for an accessory already unplugged is ignored.
    				if(!isAccessoryPresent(accessory))
    				{
    					MCSLogger.log(TAG, "Attached accessory not present: " + accessory);
    					return;
    				}
    				// The accessory joins the connected list even when no filter matches; the
    				// polling thread then treats it as known and never announces it.
    				if(!m_connectedDevices.contains(accessory))
					{
    					m_connectedDevices.add(accessory);
					}

    				if(matchFilters(accessory))
					{
    					MCSLogger.log(TAG, "Attached accessory matched: " + accessory);
						notifyForOnAccessoryAttached(accessory);
					}
					else
    					MCSLogger.log(TAG, "Attached accessory NOT matched: " + accessory);
					
    			}
            }
		}
	};
    
    private final BroadcastReceiver m_accessoryDetachedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            synchronized (AndroidAccessoryListener.this)
            {
                if (intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
                {
                    MCSLogger.log(TAG, "onReceive(): ACTION_USB_ACCESSORY_DETACHED intent received.");
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                    // Only accessories in the connected list produce a detach callback, so
                    // duplicate detach broadcasts notify once.
                    if(m_connectedDevices.remove(accessory))
                    {
                        notifyForOnAccessoryDetached(accessory);
                    }
                }
            }
        }
    };
    
    private boolean isAccessoryPresent(final UsbAccessory accessory)
    {
        if(accessory == null || m_usbManager == null)
        {
            return false;
        }
        UsbAccessory[] accessoryList = m_usbManager.getAccessoryList();
        // Membership relies on UsbAccessory.equals, the same comparison the polling thread uses.
        return accessoryList != null && Arrays.asList(accessoryList).contains(accessory);
    }
    
    /**
     * An empty filter list matches nothing, so no attach is announced until addFilter has been
     * called.
     */
    private boolean matchFilters(final UsbAccessory accessory)
    {
        for(AndroidAccessoryFilter filter : m_filterList)
        {
            if(matchFilter(filter, accessory))
			{
                return true;
			}
        }
        
        return false;
    }
    
	/**
	 * Every field must pass; the accessory's URI is compared with the filter's getURL().
	 */
	private boolean matchFilter(AndroidAccessoryFilter filter, final UsbAccessory accessory)
	{
		return compareString(accessory.getManufacturer(), filter.getManufacturer())
				&& compareString(accessory.getDescription(), filter.getDescription())
				&& compareString(accessory.getModel(), filter.getModel())
				&& compareString(accessory.getSerial(), filter.getSerial())
				&& compareString(accessory.getUri(), filter.getURL())
				&& compareString(accessory.getVersion(), filter.getVersion());
	}
    
	
	private String printStrings(String acc, String filter)
	{
		acc = acc == null ? "" : acc;
		filter = filter == null ? "" : filter;
		return String.format("|%s|%s|", acc, filter);
	}
	
	/**
	 * A null or empty filter value acts as a wildcard; otherwise the match is exact and
	 * case-sensitive. Example: filter "" accepts any value including null, while filter "ABC"
	 * accepts only "ABC".
	 */
	private boolean compareString(String accVal, String filterVal)
	{
		return (filterVal == null) || (filterVal.isEmpty()) || (filterVal.equals(accVal));
	}

	/**
	 * Builds a listener with no filters, so nothing matches until addFilter is called.
	 */
	public AndroidAccessoryListener(Context context)
	{    	
		m_context = context;
		if(m_context == null)
		{
			throw new IllegalArgumentException("UsbManager cannot be null");
		}
		m_filterList = new ArrayList<AndroidAccessoryFilter>();
		m_connectedDevices = new ArrayList<UsbAccessory>();
        m_pendingIntents = new HashMap<String, PendingIntent>();
        m_rejectedDevices = new ArrayList<UsbAccessory>();
        m_usbManager = ((UsbManager)m_context.getSystemService(Context.USB_SERVICE));
    }
	
	public AndroidAccessoryListener(Context context, 
								String manufacturer,
								String model, 
								String version, 
								String description, 
								String uri,
								String serial)
	{
		// Null arguments become empty strings, which compareString treats as wildcards; passing
		// only a manufacturer therefore matches any model, version, description, URI and serial.
		manufacturer = (manufacturer!= null) ? manufacturer : "";
		model = (model!= null) ? model : "";
		version = (version != null) ? version : "";
		description = (description != null) ? description : "";
		uri = (uri != null) ? uri : "";
		serial = (serial != null) ? serial : "";
		
		m_context = context;
		if(m_context == null)
		{
			throw new IllegalArgumentException("UsbManager cannot be null");
		}
		m_filterList = new ArrayList<AndroidAccessoryFilter>();
		m_connectedDevices = new ArrayList<UsbAccessory>();
        m_pendingIntents = new HashMap<String, PendingIntent>();
        m_rejectedDevices = new ArrayList<UsbAccessory>();
        m_usbManager = ((UsbManager)m_context.getSystemService(Context.USB_SERVICE));
		addFilter(new AndroidAccessoryFilter(manufacturer, model, version, description, uri, serial));
	}

	/**
	 * Returns true only for the first call after construction or stop; a repeat call while started
	 * registers nothing and returns false.
	 */
	public synchronized boolean start()
	{
		MCSLogger.log(TAG, "START");

        if(!m_started)
		{
            m_context.registerReceiver(m_accessoryPermissionRequestReceiver, new IntentFilter(AndroidAccessoryListener.ACTION_USB_PERMISSION_REQUEST_RESULT));
            m_context.registerReceiver(m_accessoryAttachedReceiver, new IntentFilter(AndroidAccessoryListener.ACTION_USB_ACCESSORY_ATTACHED));
            m_context.registerReceiver(m_accessoryDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));

            // startAccessoryDiscovery always returns true, so a first call always marks the
            // listener started.
            m_started = startAccessoryDiscovery();
            
            return m_started;
        }
        
        return false;
	}
    
    public void addFilter(AndroidAccessoryFilter filter)
	{
		log(filter);
    	synchronized(this)
    	{
    		m_filterList.add(filter);
    	}
    }

    public void removeFilter(AndroidAccessoryFilter filter)
	{
		log(filter);
    	synchronized (this)
    	{
    		m_filterList.remove(filter);
    	}
    }

    public int getFilterCount()
	{
		synchronized (this)
		{ 
			return m_filterList.size();
		}
    }

    public AndroidAccessoryFilter getFilter(int idx)
	{
		synchronized (this)
		{
			// An out-of-range or negative index yields null instead of throwing.
			return m_filterList.size() > idx && idx >=0 ? m_filterList.get(idx) : null;
		}
    }

    /**
     * The connected list is cleared without sending detach notifications.
     */
    public synchronized void stop()
	{
        if(m_started)
        {
			MCSLogger.log(TAG, "stopping...");
            m_context.unregisterReceiver(m_accessoryPermissionRequestReceiver);
            m_context.unregisterReceiver(m_accessoryAttachedReceiver);
            m_context.unregisterReceiver(m_accessoryDetachedReceiver);
            m_connectedDevices.clear();
            m_started = false;

            stopAccessoryDiscovery();
        }
    }
	
	private boolean startAccessoryDiscovery()
	{
		// Any leftover thread is interrupted before a new one starts; each thread clears the
		// shared lists under the lock when it begins.
		if(m_listenThread != null)
		{
			MCSLogger.log(TAG, "Interrupting previous AOA discovery!");
			m_listenThread.interrupt();
		}
		m_listenThread = new USBAccessoryListenThread();
		MCSLogger.log(TAG, "startAccessoryDiscovery(): ");
		m_listenThread.start();
		return true;
		
	}
	
	private void stopAccessoryDiscovery()
	{
		if(m_listenThread != null)
		{
			MCSLogger.log(TAG, "Interrupting AOA discovery!");
			m_listenThread.interrupt();
		}
		// The thread is not joined, so isRunning can still return true briefly after stop returns.
		m_listenThread = null;
	}

}
