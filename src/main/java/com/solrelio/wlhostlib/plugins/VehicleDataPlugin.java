/*
 * Feeds vehicle data from the WebLink vehicle info service into each WebView. onWebviewCreated
 * gives every wrapper a JSBridge, registered as the JavaScript interface VehicleDataJSPlugin,
 * which asks ServiceHandler for service notifications and subscribes to the vehicle info service
 * once it is ready. Each data bundle it receives becomes navigator.vehicle._setValue calls posted
 * through the plugin's handler to the page. The latest bundle is cached so onWebviewPrepared can
 * replay it after injecting the promise and vehicle info scripts. Bridges are unsubscribed and
 * unregistered in onWebviewDestroyed.
 */
package com.solrelio.wlhostlib.plugins;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLVehicleDataAvailableCallback;
import com.solrelio.weblink.service.interfaces.IWLVehicleInfo;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.wlhostlib.WLHostHandle;

import java.util.HashMap;
import java.util.Set;

public class VehicleDataPlugin implements IJavascriptProvider, IPlugin {
    private static final String TAG = "VehicleDataPlugin";

    private static final String PLUGIN_ID = "com.solrelio.wlhost.VehicleDataPlugin";

    /**
     * Both scripts are read once at class initialisation from the WebLink context and are sent in
     * this order, promise script first, on every prepare.
     */
    private static final String ms_jsInjectVehicleInfo = WebViewJSInjections.getResource("vehicle_info", WEBLINK.getInstance().getContext());
    private static final String ms_jsInjectPromises = WebViewJSInjections.getResource("promiscuous", WEBLINK.getInstance().getContext());

    private HashMap<IWebviewWrapper, JSBridge> m_viewsMap = new HashMap<>();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the plugin;
     * vehicle data callbacks post their JavaScript there.
     */
    private Handler m_handler = new Handler();

    public VehicleDataPlugin(WLHostHandle hostHandle) {
    }

    class JSBridge extends IWLVehicleDataAvailableCallback.Stub implements IServiceHandlerNotification {
        private IWLVehicleInfo m_vehicleInfoService = null;
        private Bundle m_vehicleInfoData = null;
        private IWebviewWrapper m_webview;

        JSBridge(IWebviewWrapper webview) {
            m_webview = webview;

            // Registration happens at construction, so the bridge subscribes as soon as the
            // vehicle info service reports ready and stays registered until terminate.
            ServiceHandler.getInstance().registerNotification(this);
        }

        @Override
        public void onWLServiceReady(EServiceInterface service) {
            // Notifications for other services are ignored; a null binder leaves the bridge
            // unsubscribed without logging.
            if (service == EServiceInterface.VEHICLE_INFO) {
                IBinder binder = ServiceHandler.getInstance().getService(EServiceInterface.VEHICLE_INFO);

                if(binder != null) {
                    m_vehicleInfoService = IWLVehicleInfo.Stub.asInterface(binder);
                    try {
                        m_vehicleInfoService.subscribe(this);
                    } catch (RemoteException e) {
                        MCSLogger.log(TAG, "Error connecting to the WL Vehicle Info service", e);
                    }
                }
            }
        }

        @Override
        public void onWLServiceError(EServiceInterface service) {
            if (service == EServiceInterface.VEHICLE_INFO) {
                MCSLogger.log(TAG, "Error connecting to the WL Vehicle Info service");
            }
        }

        @Override
        public void onWLServiceLost(EServiceInterface service) {
            if (service == EServiceInterface.VEHICLE_INFO) {
                // Dropping the lost service means terminate skips the unsubscribe call.
                m_vehicleInfoService = null;
            }
        }

        public void terminate()
        {
            // Clearing the webview first makes any JavaScript still queued on the handler be
            // skipped.
            m_webview = null;

            // Stops further service notifications and vehicle data from reaching a bridge that no
            // longer has a webview.
            ServiceHandler.getInstance().unregisterNotification(this);
            if (m_vehicleInfoService != null) {
                try {
                    m_vehicleInfoService.unsubscribe(this);
                } catch (RemoteException e) {
                    MCSLogger.log(TAG, "Error disconnecting from the WL Vehicle Info service", e);
                }
            }
        }


        public void onWebviewPrepared() {
            m_webview.sendJSCommand(ms_jsInjectPromises);
            m_webview.sendJSCommand(ms_jsInjectVehicleInfo);

            // Data that arrived before the page was ready is replayed now, after both scripts are
            // in place.
            if(m_vehicleInfoData != null) {
                onVehicleDataAvailable(m_vehicleInfoData);
            }
        }

        @Override
        public void onVehicleDataAvailable(Bundle vehicleInfo) {
            // Only mapped keys produce calls. For example, a bundle holding speed 42.5 yields
            // navigator.vehicle._setValue('vehicleSpeed', 'speed', '42.5');
            if(vehicleInfo != null)
            {
                String functionCalls = "";
                Set<String> keys = vehicleInfo.keySet();

                for (String key: keys) {
                    VehicleInfoProperty currentData = getVehicleInfoProperty(key, vehicleInfo);
                    if(currentData != null) {
                        functionCalls += "navigator.vehicle._setValue('" + currentData.InterfaceName + "', '" + currentData.PropertyName + "', '" + currentData.PropertyValue + "');";
                    }
                }

                if(functionCalls.length() > 0)
                {
                    final String strInject = functionCalls;

                    // The callback comes in through the binder stub, so the JavaScript is posted
                    // to the plugin handler, which also rechecks that the bridge still has a
                    // webview.
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_webview != null) {
                                m_webview.sendJSCommand(strInject);
                            }
                        }
                    });
                }
            }

            // Every bundle, including null or one with no mapped keys, replaces the cache that
            // onWebviewPrepared replays.
            m_vehicleInfoData = vehicleInfo;
        }


        private VehicleInfoProperty getVehicleInfoProperty(String propertyName, Bundle data)
        {
            VehicleInfoProperty currentData = null;

            // Speed is the only key mapped; any other key returns null and is skipped. Its float
            // value is turned into text by string concatenation.
            if(propertyName.compareTo("speed") == 0)
            {
                currentData = new VehicleInfoProperty("vehicleSpeed", "speed", "" + data.getFloat(propertyName));
            }

            return currentData;
        }

        private class VehicleInfoProperty
        {
            public VehicleInfoProperty(String iName, String pName, String pValue) {
                InterfaceName = iName;
                PropertyName = pName;
                PropertyValue = pValue;
            }

            public String InterfaceName = "";
            public String PropertyName = "";
            public String PropertyValue = "";
        }
    }

    @Override
    public void init() {

    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper wrapper) {
        JSBridge helper = m_viewsMap.get(wrapper);

        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper wrapper) {
        // Removing before terminating leaves no bridge for later prepare calls on this wrapper.
        JSBridge helper = m_viewsMap.remove(wrapper);
        if (helper != null) {
            helper.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper wrapper) {
        JSBridge bridge = m_viewsMap.get(wrapper);
        // A repeated call for the same wrapper keeps the existing bridge and its registration.
        if (bridge == null) {
            bridge = new JSBridge(wrapper);
            m_viewsMap.put(wrapper, bridge);

            wrapper.registerJavascriptInterface(bridge, "VehicleDataJSPlugin");
        }
    }

    @Override
    public void terminate() {
    }

    @Override
    public boolean isPermissionRequired() {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }

}
