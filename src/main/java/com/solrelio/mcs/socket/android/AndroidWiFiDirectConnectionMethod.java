/*
 * Advertises this device over Wi-Fi Direct while a device scan runs, and hands every connection
 * task to a wrapped socket connection method. scanDevices registers a Wi-Fi P2P receiver, opens a
 * channel and adds a DNS-SD local service before delegating, and stopScan tears all of that down
 * again. The receiver answers the P2P state broadcast by removing any group and creating a new
 * one, followed by peer discovery, or by only removing the group, and it stops discovery once a
 * P2P connection comes up. Manager callbacks write shared flags, and m_channel serves as a session
 * token so late group callbacks can tell that scanning was switched off.
 */
package com.solrelio.mcs.socket.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.IDeviceScanningNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;

import java.util.HashMap;
import java.util.Map;

public class AndroidWiFiDirectConnectionMethod extends ConnectionMethod
{
	/**
	 * Wrapped socket method that does all connecting, authorizing and device lookup; it is built
	 * in the constructor from the server port and never replaced.
	 */
	AndroidSocketConnectionMethod m_socketConnectionMethod;
	public final static String ID = "Socket";
	private static final String SYSTEM_NAME = "Socket";
	/**
	 * Last value passed to setWifiDirectBroadcastEnabled, read back by
	 * isWifiDirectBroadcastEnabled.
	 */
	private boolean m_isEnabled;
    /**
     * Set from the receiver's state broadcast: true only for the enabled P2P state.
     */
    private boolean m_wifiDirectEnabled = false;
    /**
     * Set from the receiver's connection broadcast according to NetworkInfo.isConnected.
     */
    private boolean m_wifiDirectConnected = false;
    /**
     * True after createGroup succeeds, or after an existing group could not be removed; false
     * after a removal or a failed creation. It is written from manager callbacks, which run on the
     * looper the channel was built with.
     */
    private boolean m_wifiDirectGroupCreated = false;
    private boolean m_wifiDirectServiceRegistered = false;
    /**
     * Non-null exactly while a receiver is registered; it is the guard that stops a second enable
     * from registering twice.
     */
    private BroadcastReceiver m_broadcastReceiver = null;
    private WifiP2pManager m_manager;
    /**
     * Current P2P channel, null while disabled and replaced on every enable, so callbacks compare
     * against it to detect a stale session.
     */
    private WifiP2pManager.Channel m_channel;
    
    private final Context m_context;
  
    
    public AndroidWiFiDirectConnectionMethod(Context context, int serverPort)
    {
        // The application context is kept so the receiver registration does not depend on the
        // lifetime of the caller's context, such as an Activity.
        m_context = (context != null) ? context.getApplicationContext() : null;
		m_socketConnectionMethod = new AndroidSocketConnectionMethod(serverPort);
    }
	
	@Override
	public boolean start()
	{
		return m_socketConnectionMethod.start();
	}

	@Override
	public void stop()
	{
		m_socketConnectionMethod.stop();
	}

	@Override
	public boolean scanDevices(IDeviceScanningNotification scanNotification, boolean activeScan)
	{
        // Wi-Fi Direct setup happens before the socket scan starts; a repeated call finds the
        // receiver already registered and only delegates again.
        setWifiDirectBroadcastEnabled(true);
		return m_socketConnectionMethod.scanDevices(scanNotification, activeScan);
	}

	@Override
	protected boolean stopScan()
	{
        // Tears down the receiver and P2P activity first, then stops the socket scan.
        setWifiDirectBroadcastEnabled(false);
		return m_socketConnectionMethod.stopScan();
	}

	@Override
	public boolean connectDevice(PeerDevice device)
	{
		return m_socketConnectionMethod.connectDevice(device);
	}

	@Override
	protected boolean disconnectDevice(PeerDevice device)
	{
		return m_socketConnectionMethod.disconnectDevice(device);
	}

	@Override
	protected boolean authorizeDevice(PeerDevice device, String password)
	{
		return m_socketConnectionMethod.authorizeDevice(device, password);
	}

	@Override
	protected boolean deauthorizeDevice(PeerDevice device)
	{
		return m_socketConnectionMethod.deauthorizeDevice(device);
	}

	@Override
	public PeerDevice getDeviceForAddress(IMCSConnectionAddress address)
	{
		return m_socketConnectionMethod.getDeviceForAddress(address);
	}

	@Override
	public String getConnectionMethodID()
	{
		return ID;
	}

	@Override
	protected String getSystemName()
	{
		return SYSTEM_NAME;
	}
    
    @Override
    public boolean isAvailable()
    {
        // Reported as available without checking for Wi-Fi Direct hardware or the P2P service.
        return true;
    }
    
    private void setWifiP2pState(boolean enabled) 
    {
    	m_wifiDirectEnabled = enabled;
    }
    
    private void setWifiP2pConnectedState(boolean connected) 
    {
    	m_wifiDirectConnected = connected;
    }
    
    private void wifiDirectDestroyGroup()
    {
    	// Uses the outer manager and channel; unlike wifiDirectCreateGroup it does not check
    	// whether the channel was replaced before acting on the answer.
    	m_manager.requestGroupInfo(m_channel, new WifiP2pManager.GroupInfoListener()
    	{
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group)
            {
            	if (group != null)
            	{
		            m_manager.removeGroup(m_channel, new WifiP2pManager.ActionListener()
		            {
		                @Override
		                public void onSuccess() 
		                {
		                	// The flag only clears when removal succeeds; on failure it keeps its
		                	// previous value.
		                	m_wifiDirectGroupCreated = false;
		                }
		
		                @Override
		                public void onFailure(int reason) 
		                {
		                }
		            });
            	}
            	else
            	{
            		// No group exists, so there is nothing to remove and the flag is cleared
            		// directly.
            		m_wifiDirectGroupCreated = false;
            	}
            }
        });

    }

    /**
     * Enabling creates a new channel and a new receiver unless one is already registered. Disabling does anything only if a
     * receiver was registered. Either way, m_isEnabled records the last request.
     */
    private void setWifiDirectBroadcastEnabled(boolean enabled)
    {
        if (m_manager == null)
        {
            // Looked up lazily on the first call and kept for all later calls, including disables.
            m_manager = (WifiP2pManager) m_context.getSystemService(Context.WIFI_P2P_SERVICE);
        }
        
        if (enabled == true)
        {
            if (m_broadcastReceiver != null)
            {
                return;
            }
            
            // A new channel for each enable, bound to the main looper, so every manager callback
            // in this class runs on the main thread.
            m_channel = m_manager.initialize(m_context, m_context.getMainLooper(), null);
        
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            
            // The receiver keeps its own reference to this channel, so its discovery stop keeps
            // using it even after the outer field is nulled.
            m_broadcastReceiver = new WiFiDirectBroadcastReceiver(m_manager, m_channel);
            m_context.registerReceiver(m_broadcastReceiver, filter);
            
            // Registered on the channel just created; clearLocalServices removes it again on
            // disable.
            registerDnsService();
        }
        else if ((m_context != null) && (m_broadcastReceiver != null))
        {
            m_context.unregisterReceiver(m_broadcastReceiver);
            m_broadcastReceiver = null;
            
            // Each teardown request is fire-and-forget with empty callbacks, so a failure in one
            // does not stop the others; they go out as stop discovery, cancel connect, clear
            // service requests, clear local services, remove group.
            if (m_channel != null)
            {
                //clear all activity
                m_manager.stopPeerDiscovery(m_channel, new WifiP2pManager.ActionListener() 
                {
                    @Override
                    public void onSuccess() 
                    {
                    }
                    
                    @Override
                    public void onFailure(int reason) 
                    {
                    }
                });     
                
                m_manager.cancelConnect(m_channel, new WifiP2pManager.ActionListener() 
                {
                    @Override
                    public void onSuccess() 
                    {
                    }
                    
                    @Override
                    public void onFailure(int reason) 
                    {
                    }
                });     
                
                m_manager.clearServiceRequests(m_channel, new WifiP2pManager.ActionListener() 
                {
                    @Override
                    public void onSuccess() 
                    {
                    }
                    
                    @Override
                    public void onFailure(int reason) 
                    {
                    }
                });     
                
                m_manager.clearLocalServices(m_channel, new WifiP2pManager.ActionListener() 
                {
                    @Override
                    public void onSuccess() 
                    {
                    }
                    
                    @Override
                    public void onFailure(int reason) 
                    {
                    }
                });     
                
                m_manager.removeGroup(m_channel, new WifiP2pManager.ActionListener() 
                {
                    @Override
                    public void onSuccess() 
                    {
                    }
                    
                    @Override
                    public void onFailure(int reason) 
                    {
                    }
                });     
                // Nulling the channel makes any pending wifiDirectCreateGroup callback see channel
                // != m_channel and return without creating a group.
                m_channel = null;
            }
        }
        
        // Reached by every disable and by enables that registered a new receiver; an enable that
        // found a receiver already present returned earlier and left the flag unchanged.
        m_isEnabled = enabled;
    }
    
    boolean isWifiDirectBroadcastEnabled()
    {
    	return m_isEnabled;
    }
    
    /**
     * Registered only between an enable and the next disable; it writes the outer object's state
     * flags and drives group creation and removal.
     */
    private class WiFiDirectBroadcastReceiver extends BroadcastReceiver 
    {
        private WifiP2pManager 				m_manager;
        private WifiP2pManager.Channel 		m_channel;

        WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel) 
        {
            super();
            m_manager = manager;
            m_channel = channel;
        }

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) 
            {
                // Check to see if Wi-Fi Direct is enabled

                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                // Any other state, including the -1 default when the extra is missing, is treated
                // as disabled and removes the group.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) 
                {
                    // Wifi Direct is enabled
                	setWifiP2pState(true);
                	// Each enabled broadcast restarts the group: an existing one is removed and a
                	// new one created.
                	wifiDirectCreateGroup();
                } 
                else 
                {
                    // Wi-Fi Direct is not enabled
                	setWifiP2pState(false);
                	wifiDirectDestroyGroup();
                }
            } 
            else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) 
            {
                // Respond to new connection or disconnections
            	if (m_manager == null)
            	{
            		// Guards the manager calls below; the manager given by the outer class is
            		// normally non-null.
            		return;
            	}
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                
                // Once a P2P link is up, discovery on this receiver's channel is stopped; a
                // disconnect only clears the flag.
                if (networkInfo.isConnected()) 
                {
                	setWifiP2pConnectedState(true);
                	//clear all activity
                	if (m_channel != null)
                	{
	                    m_manager.stopPeerDiscovery(m_channel, new WifiP2pManager.ActionListener() 
	                    {
	                        @Override
	                        public void onSuccess() 
	                        {
	                        }
	
	                        @Override
	                        public void onFailure(int reason) 
	                        {
	                        }
	                    });     
	
                	}
                }
                else
                {
                	setWifiP2pConnectedState(false);
                }
            } 
            else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) 
            {
            }
        }
    }
    
    private void wifiDirectCreateGroup()
    {
    	// The channel is captured so every nested callback keeps working on the session that
    	// started the request.
    	final WifiP2pManager.Channel channel = m_channel;
    	m_manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener()
    	{
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group)
            {
            	// Drops the answer if scanning was disabled or re-enabled with a new channel since
            	// the request; only this first callback checks, and the nested ones proceed on the
            	// captured channel.
            	if (channel != m_channel)
            	{
            		return;
            	}
            	if (group != null)
            	{
		            // An existing group is removed first, and a new group is created only after
		            // that removal succeeds.
		            m_manager.removeGroup(channel, new WifiP2pManager.ActionListener()
		            {
		                @Override
		                public void onSuccess() 
		                {
		                	m_wifiDirectGroupCreated = false;
		                	
		                	m_manager.createGroup(channel, new WifiP2pManager.ActionListener()
		                    {
		                      	@Override
		                        public void onSuccess() 
		                      	{
		                      		m_wifiDirectGroupCreated = true;
		                      		
		                      		// Peer discovery starts only after the group exists; its
		                      		// result is ignored.
		                      		m_manager.discoverPeers(channel, new WifiP2pManager.ActionListener() 
		                  			{
		                  	            @Override
		                  	            public void onSuccess() 
		                  	            {
		                  	            	
		                  	            }
		                  	
		                  	            @Override
		                  	            public void onFailure(int reasonCode) 
		                  	            {
		                  	            }
		                  	        });
		                      	}
		                      	
		                    	@Override
		                        public void onFailure(int reason) 
		                    	{		                            
		                    		m_wifiDirectGroupCreated = false;
		                		}
		                    });
		                }
		
		                @Override
		                public void onFailure(int reason) 
		                {
		                	// Removal failed, so the earlier group is taken as still existing and
		                	// the flag is set true; no new group is created.
		                	m_wifiDirectGroupCreated = true; 
		                }
		            });	            	
                }
            	else
            	{
                	// No group exists, so creation goes ahead directly, with the same discovery
                	// step and flag handling as the branch above.
                	m_manager.createGroup(channel, new WifiP2pManager.ActionListener()
                    {
	                  	@Override
	                    public void onSuccess() 
	                  	{
	                  		m_wifiDirectGroupCreated = true;
	                  		
	                  		m_manager.discoverPeers(channel, new WifiP2pManager.ActionListener() 
	              			{
	              	            @Override
	              	            public void onSuccess() 
	              	            {
	              	            	
	              	            }
	              	
	              	            @Override
	              	            public void onFailure(int reasonCode) 
	              	            {
	              	            }
	              	        });
	                  	}
	                  	
	                	@Override
	                    public void onFailure(int reason) 
	                	{		                            
	                		m_wifiDirectGroupCreated = false;
	            		}
                	});
            	}
            }
        });
    }
    
    private void registerDnsService()
	{
        // TXT record values must be strings, so the port is converted: a listen port of 5000 is
        // sent as "5000".
        Map<String, String> txtMap = new HashMap<String, String>();   
        // The advertised port is the serverPort given to the constructor.
        txtMap.put("listenport", String.valueOf(m_socketConnectionMethod.m_listenPort));
        // Second TXT key with a fixed value, published on every registration.
        txtMap.put("available", "visible");
        
		// Fixed instance name and service type; peers browsing for this type receive the TXT
		// record with the two keys above.
		WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("WebLink", "_wl._tcp", txtMap);
		m_manager.addLocalService(m_channel, serviceInfo, new WifiP2pManager.ActionListener()
		{
			@Override
			public void onSuccess() 
			{
				// Tracks whether the local service was accepted; a failure leaves the scan running
				// without the advertisement.
				m_wifiDirectServiceRegistered = true;
			}
			
			@Override
			public void onFailure(int code) 
			{
				m_wifiDirectServiceRegistered = false;
			}
		});
	}
    
}
