/*
 * Exposes the notification list of a bound display-notification service to web pages, with one
 * JavaScript bridge per WebView. The plugin keeps a map from each WebView wrapper to its helper.
 * onWebviewCreated builds the helper and registers it under the JS name
 * WebLinkHostDynNotifications, onWebviewPrepared injects the script read from a raw resource, and
 * onWebviewDestroyed removes and terminates the helper. Each helper subscribes to the service
 * handler and, once the notification manager is ready, stores its interface and registers a
 * listener that tells the page to call _onListChanged. onWebviewCreated must run before
 * onWebviewPrepared for the same wrapper.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationListEventListener;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager;
import com.solrelio.weblink.service.interfaces.WLDisplayNotificationDataParcelable;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicNotificationsPlugin implements IPlugin, IJavascriptProvider {

    private static final String TAG = "DynNotificationsPlugin";
    private static final String PLUGIN_ID = "com.solrelio.wlhost.DynamicNotificationsPlugin";
    /**
     * Holds one helper per wrapper. Entries are added in onWebviewCreated and removed by
     * onWebviewDestroyed or cleared by terminate.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<>();
    /**
     * Loaded once when the class is initialized, then passed unchanged to the wrapper's
     * sendJSCommand for every prepared WebView.
     */
    private static final String ms_jsInjectDynNotifications = WLHostUtils.readResource(R.raw.dynamic_notifications_inject);

    public DynamicNotificationsPlugin(WLHostHandle wlHostHandle) {

    }

    @Override
    public void init() {
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webview) {
        // A missing helper means onWebviewCreated was not called for this wrapper, so nothing is
        // injected.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        if(helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }
        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webview) {
        // Removing the entry first means a later prepare call cannot find this helper. terminate
        // then detaches the helper from the WebView and from the service handler.
        JavascriptProviderHelper helper = m_viewsMap.remove(webview);;
        if(helper != null) {
            helper.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webview) {
        // Repeated create calls for the same wrapper keep the first helper, so the JS interface is
        // registered only once.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        if(helper == null) {
            helper = new JavascriptProviderHelper(webview);
            webview.registerJavascriptInterface(helper, "WebLinkHostDynNotifications");
            m_viewsMap.put(webview, helper);
        }
    }

    @Override
    public void terminate() {
        // Drops all helpers from the map without calling terminate on them.
        m_viewsMap.clear();
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }

    @Override
    public boolean isPermissionRequired() {
        return true;
    }

    /**
     * This class serves as a Javascript bridge for this plugin. It allows js to execute
     * its own methods. One instance of JavascriptProviderHelper relates to one WebView.
     */
    @SuppressLint("UseSparseArrays")
    private static class JavascriptProviderHelper implements IServiceHandlerNotification {

        private static final String KEY_ICON_URL = "icon";
        private static final String KEY_TITLE = "title";
        private static final String KEY_HAS_CANCEL_BUTTON = "hasCancelButton";
        /**
         * Null until onWLServiceReady receives the display notification manager, and null again
         * after onWLServiceLost. JS calls copy it into a local first, so a reset during a call
         * does not change the instance that call is using.
         */
        private IWLDisplayNotificationManager m_notificationManager = null;
        private IWebviewWrapper m_webview;
        private Handler m_handler;

        JavascriptProviderHelper(IWebviewWrapper webview) {
            // Scripts from sendJSCommand are posted to the WebView manager's handler, so loadUrl
            // runs on that handler's looper rather than on the calling thread.
            m_handler = WLHost.getInstance().getWebviewManager().getHandler();
            m_webview = webview;
            // Because registration happens in the constructor, service ready and lost callbacks
            // can arrive before the page is prepared.
            ServiceHandler.getInstance().registerNotification(this);
        }

        void sendJSCommand(final String jsUrl){
             m_handler.post(new Runnable() {
             @Override
             public void run() {
                // Copied to a local because terminate may null the field between the null check
                // and the load.
                IWebviewWrapper webview = m_webview;
                if(webview != null && webview.getWebView() != null)
                    ((WebView)webview.getWebView()).loadUrl(jsUrl);
             }
            });
        }

        @JavascriptInterface
        public String getNotificationsList(int filter){

            // Returned unchanged when there is no manager, when the service returns null, or when
            // any step throws. The page therefore always receives a JSON array string.
            String notificationsList = "[]";

            IWLDisplayNotificationManager notificationManager = m_notificationManager;
            if(notificationManager != null) {
                try {
                    // Each entry becomes an object with title, icon and hasCancelButton keys. For
                    // example, two notifications yield a two-element array of such objects.
                    List<WLDisplayNotificationDataParcelable> list = notificationManager.getNotifications(filter);
                    if(list != null) {
                        JSONArray listToSend = new JSONArray();
                        for (WLDisplayNotificationDataParcelable notificationData : list) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put(KEY_TITLE,notificationData.getTitle());
                            jsonObject.put(KEY_ICON_URL,notificationData.getBitmapURL());
                            jsonObject.put(KEY_HAS_CANCEL_BUTTON,notificationData.getHasCancelButton());
                            listToSend.put(jsonObject);
                        }
                        notificationsList = listToSend.toString();
                    }
                } catch (Exception e) {
                    MCSLogger.log(MCSLogger.eError, TAG, "Exception in getNotificationsList",e);
                }
            }
            return  notificationsList;
        }

        @JavascriptInterface
        public void setNotificationManagerDrawingEnabled(boolean enable)
        {
            // If the manager is not bound yet, the request is dropped and the page is not told.
            IWLDisplayNotificationManager notificationManager = m_notificationManager;
            if (notificationManager != null)
            {
                try {
                    notificationManager.setNotificationManagerDrawingEnabled(enable);
                } catch (RemoteException e)
                {
                    MCSLogger.log(MCSLogger.eError, TAG, "Error enabling drawing of Notification Manager",e);
                }

            }
        }

        public void terminate() {
            // Once this is null, any pending or later sendJSCommand post does nothing.
            m_webview = null;
            ServiceHandler.getInstance().unregisterNotification(this);
        }

        void onWebviewPrepared() {
            // Uses the wrapper's own sendJSCommand, not this helper's handler post.
            m_webview.sendJSCommand(ms_jsInjectDynNotifications);
        }

        @Override
        public void onWLServiceReady(EServiceInterface serviceInterface) {
            if (serviceInterface == EServiceInterface.DISPLAY_NOTIFICATION_MANAGER) {
                // The binder is fetched again by enum rather than passed in. A null binder leaves
                // the current manager unchanged.
                IBinder notificationManagerService = ServiceHandler.getInstance().getService(
                        EServiceInterface.DISPLAY_NOTIFICATION_MANAGER);

                if (notificationManagerService != null) {
                    // Uses the same lock as onWLServiceLost, so assignment and reset do not
                    // interleave. A new listener is registered on every ready call that brings a
                    // non-null binder.
                    synchronized (this) {
                        m_notificationManager = IWLDisplayNotificationManager.Stub.asInterface(notificationManagerService);
                        IWLDisplayNotificationListEventListener.Stub eventListener =
                                new IWLDisplayNotificationListEventListener.Stub() {
                            @Override
                            public void onNotificationListChanged() throws RemoteException {
                                // Runs on a binder thread, so the script goes through
                                // sendJSCommand, which posts it to the WebView handler.
                                sendJSCommand("javascript: WebLink.dynNotifications._onListChanged();");

                            }
                        };
                        try {
                            m_notificationManager.registerEventListener(eventListener);
                        } catch (RemoteException e) {
                            MCSLogger.log(MCSLogger.eError, TAG, "RemoteException",e);
                        }
                    }
                }
            }
        }

        @Override
        public void onWLServiceError(EServiceInterface serviceInterface) {
          if (serviceInterface == EServiceInterface.DISPLAY_NOTIFICATION_MANAGER) {
          }
        }

        @Override
        public void onWLServiceLost(EServiceInterface serviceInterface) {
            if (serviceInterface == EServiceInterface.DISPLAY_NOTIFICATION_MANAGER) {
                synchronized (this) {
                    // From here on, page calls get "[]" and drawing requests are dropped until the
                    // service is ready again.
                    m_notificationManager = null;
                }
            }
        }
    }
}
