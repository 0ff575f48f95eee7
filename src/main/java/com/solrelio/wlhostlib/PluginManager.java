/*
 * Keeps the registered plugins and works out which JavaScript providers each application gets. It
 * listens to the app manager: onAppsAvaialble, which onAppsChanged also runs, rebuilds a map from
 * app ID to the plugin IDs that the app's permissions allow, then fills each entry with matching
 * registered providers. Plugins registered after apps are ready are slotted into that map, and
 * unregistering a JavaScript provider rebuilds both shared lists and the map. Every JavaScript
 * provider also goes into m_nonPermissionJSPlugins, which getJavascriptPluginsForApp merges into
 * each answer. init must run before registering plugins, since registration uses the account
 * manager that init sets.
 */
package com.solrelio.wlhostlib;

import com.solrelio.plugininterfaceslib.interfaces.AppPermissions;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IUserAccountProvider;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PluginManager implements IWLAppManagerNotification {	
	private ArrayList<IPlugin> m_plugins = new ArrayList<IPlugin>();
	private WLHost m_host = WLHost.getInstance();
	private WLAppManager m_appManager;
	private WLUserAccountManager m_accountManager;
	private AppPlugins m_nonPermissionJSPlugins = new AppPlugins("");
	private AppPlugins m_allJSPlugins = new AppPlugins("");
	/**
	 * Maps an app ID to that app's permitted plugin IDs and providers; the map is replaced, not
	 * edited, on each rebuild.
	 */
	private HashMap<String, AppPlugins> m_appPlugins = new HashMap<String, AppPlugins>();
	private List<AppInfo> m_applications;
	/**
	 * Set true only after the map is fully built, so registerPlugin does not fill an empty or
	 * half-built map.
	 */
	private boolean m_appsReady;

	PluginManager() {
	}

	public void init() {
		synchronized (this)	{
			m_appsReady = false;
			m_appManager = m_host.getAppManager();
			m_appManager.registerNotification(this);
			m_accountManager = m_host.getAccountManager();
		}
		// This runs outside the block because onAppsAvaialble takes the lock itself; without it,
		// apps loaded before init would never be mapped.
		if (m_appManager.areAppsAvaialble()) {
			onAppsAvaialble();
		}
	}
	
	public synchronized void terminate() {
		m_appManager.unregisterNotification(this);
		m_appManager = null;
		m_accountManager = null;
		
		// Each plugin is terminated once and the list is emptied, so the same instance can later
		// be registered again.
		for (IPlugin plugin : m_plugins)
			plugin.terminate();
		
		m_plugins.clear();
	}	

	public synchronized void registerPlugin(IPlugin plugin) {
		// Null and already registered plugins are ignored, so init is never called twice on one
		// registered instance.
		if(plugin == null || m_plugins.contains(plugin) == true)
			return;

		m_plugins.add(plugin);
		plugin.init();

		if(m_appsReady) {
		    processAppPlugin(plugin);
		}

		// create all javascript plugins list
		if(plugin instanceof IJavascriptProvider) {
			m_nonPermissionJSPlugins.addPluginID(plugin.getPluginID());
			m_nonPermissionJSPlugins.addJavascriptProvider((IJavascriptProvider)plugin);
			m_allJSPlugins.addJavascriptProvider((IJavascriptProvider)plugin);
		}

		// register user account provider
		if(plugin instanceof IUserAccountProvider) {
			m_accountManager.addAccountProvider((IUserAccountProvider)plugin);
		}
	}

	/**
	 * Adds a JavaScript provider to each app whose permissions list its plugin ID; other kinds of
	 * plugin are ignored.
	 */
	private void processAppPlugin(IPlugin plugin) {
        if(plugin instanceof IJavascriptProvider) {
            for(AppPlugins ap : m_appPlugins.values()) {
                if(ap.isPluginEnabled(plugin.getPluginID())) {
                    ap.addJavascriptProvider((IJavascriptProvider)plugin);
                }
            }
        }
	}

	public synchronized void unregisterPlugin(IPlugin plugin) {
		if (plugin != null) {
			m_plugins.remove(plugin);
		}

		if(plugin instanceof IJavascriptProvider) {
			// The shared lists are rebuilt from the remaining plugins rather than edited in place.
			m_nonPermissionJSPlugins = new AppPlugins("");
			m_allJSPlugins = new AppPlugins("");
			for(IPlugin p : m_plugins) {
				if(p instanceof IJavascriptProvider) {
					m_nonPermissionJSPlugins.addPluginID(p.getPluginID());
					m_nonPermissionJSPlugins.addJavascriptProvider((IJavascriptProvider)p);
					m_allJSPlugins.addJavascriptProvider((IJavascriptProvider)p);
				}
			}
			// The per-app map also holds the removed provider, so it is rebuilt when it exists.
			if(m_appsReady && m_appManager != null) {
				onAppsAvaialble();
			}
		}

        if(plugin instanceof IUserAccountProvider) {
            m_accountManager.removeAccountProvider((IUserAccountProvider)plugin);
        }
	}
    
    public synchronized List<IJavascriptProvider> getJavascriptPluginsForApp(String appID) {
        List<IJavascriptProvider> ret = null;
        // A null, blank or unknown app ID falls back to the shared list.
        if(appID != null && appID.trim().isEmpty() == false) {
            if(m_appPlugins.containsKey(appID)) {
                ret = m_appPlugins.get(appID).getJSPlugins();
            }
        }
        
        if(ret == null) {
        	ret = m_nonPermissionJSPlugins.getJSPlugins();
        } else {
        	// a permitted plugin is in both lists and is handed out once
        	ret.removeAll(m_nonPermissionJSPlugins.getJSPlugins());
        	// For example, an app list [A, B] and a shared list [B, C] give [A] after removeAll
        	// and [A, B, C] after this line.
        	ret.addAll(m_nonPermissionJSPlugins.getJSPlugins());
        }

        return ret;
    }
    
    public synchronized List<IJavascriptProvider> getAllJavascriptPlugins() {
    	return m_allJSPlugins.getJSPlugins();
    }

    @Override
    public synchronized void onAppsAvaialble() {
        // A new map is built each time, so apps the app manager no longer returns lose their
        // entries.
        m_appPlugins = new HashMap<String, AppPlugins>();
        m_applications = m_appManager.getApplications();
        // A null app list is treated as empty.
        if(m_applications == null) {
            m_applications = new ArrayList<AppInfo>();
        }

        for(AppInfo app : m_applications) {
            AppPlugins ap = new AppPlugins(app.getAppID());
            AppPermissions permissions = app.getAppPermissions();
            List<String> pluginPermissions = permissions == null ? null : permissions.getAllowedPermissions();
            if(pluginPermissions != null && pluginPermissions.size() > 0) {
                for(String p : pluginPermissions) {
                    if(p != null) {
                        // Permission names are trimmed and blank ones skipped, e.g. " nav "
                        // becomes "nav".
                        p = p.trim();
                        if(p.isEmpty() == false) {
                            ap.addPluginID(p);
                        }
                    }
                }
            }

            // If two apps share an ID, the later one replaces the earlier entry.
            m_appPlugins.put(app.getAppID(), ap);
        }

        for(IPlugin plugin : m_plugins) {
            processAppPlugin(plugin);
        }
        
        // Set last so that plugins registered from now on are added straight into the finished
        // map.
        m_appsReady = true;
    }
    
    //
    // Dummy methods
    @Override
    public void onAppsStartedLoading() {
    }

    @Override
    public void onAppsFailedLoading(EBackendError error) {
    }

    @Override
    public void onAppsFinishedLoading() {
    }

    @Override
    public void onAppDownloadProgress(double progress, int appIndex, int appCount) {
    }

    @Override
    public void onAppsChanged(boolean needHomeRestart) {
    	// Any change to the apps rebuilds the whole permission map from the current app list.
    	onAppsAvaialble();
    }    
    
    @Override
    public void onAppsWillChange(boolean needHomeRestart) {
    }

    @Override
    public void onUninstalledNativeAppLaunchRequested(String aAppId, String aAppName, String aInstallLocation)
    {
        // DO NOTHING
    }
}
