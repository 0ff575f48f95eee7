/*
 * Exposes SMS features to webview JavaScript under the interface name "smsPlugin". For each
 * webview, onWebviewCreated builds a helper that owns one SmsListener registered for incoming and
 * delivered SMS broadcasts. onWebviewPrepared then injects the bundled script, and
 * onWebviewDestroyed unregisters the helper and drops it. Calls from the page are posted to a
 * handler and served by one SmsManager shared by all views. Query results go back through the
 * JavaScript callback named by the caller. The host must call onWebviewCreated for a view before
 * onWebviewPrepared.
 */
package com.solrelio.smsplugin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SmsPlugin implements IPlugin, IJavascriptProvider {

    /**
     * Read once at class load from a raw resource, then injected into each prepared webview.
     */
    private static final String ms_jsInjectSmsFunctions =
            WLHostUtils.readResource(R.raw.js_sms_plugin_functions);
    private static final String TAG = "SmsPlugin";

    private Context m_appContext;
    private SmsManager m_smsManager;
    /**
     * Bound to the looper of the thread that constructs the plugin. JavaScript bridge calls arrive
     * on a separate bridge thread and are moved here.
     */
    private Handler m_handler;
    //map of views
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap;

    /**
     * One helper exists per webview and owns that view's listener registration, so SMS events
     * reach only that view.
     */
    class JavascriptProviderHelper {

        private SmsListener m_smsListener;

        private IWebviewWrapper m_webview;

        public JavascriptProviderHelper(IWebviewWrapper webview) {
            m_webview = webview;

            m_smsListener = new SmsListener(m_webview);

            IntentFilter smsReceivedFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            IntentFilter smsDeliveredFilter = new IntentFilter("sms_delivered");

            // The same receiver is registered under two filters, and the single unregisterReceiver
            // call in terminate removes both.
            m_appContext.registerReceiver(m_smsListener, smsReceivedFilter);
            m_appContext.registerReceiver(m_smsListener, smsDeliveredFilter);
        }

        public void onWebviewPrepared() {
            //execute JS code after webview is prepared
            m_webview.sendJSCommand(ms_jsInjectSmsFunctions);
        }

        /**
         * These setters let the page choose the DOM event names that SmsListener dispatches.
         * Events whose name is not yet set are not sent.
         */
        @JavascriptInterface
        public void setReceivedSmsEventName(String eventName) {
            m_smsListener.setReceivedSmsJavaScriptEventName(eventName);
        }

        @JavascriptInterface
        public void setDeliveredSmsEventName(String eventName) {
            m_smsListener.setDeliveredSmsJavaScriptEventName(eventName);
        }

        @JavascriptInterface
        public void setErrorEventName(String eventName) {
            m_smsListener.setErrorJavaScriptEventName(eventName);
        }

        /**
         * The query runs on the handler thread. The JavaScript function named by callback then
         * receives the JSON array text as its single argument.
         */
        @JavascriptInterface
        public void getReceivedMessagesFrom(final String number, final int start, final int pageSize,
                                            final String callback) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    IWebviewWrapper webview = m_webview;
                    // terminate clears m_webview, so a task that runs after the view is destroyed
                    // returns without replying.
                    if (webview == null) {
                        return;
                    }
                    JSONArray messages = m_smsManager.getReceivedMessagesFrom(number, start, pageSize);
                    WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(),
                            callback,
                            "",
                            new String[] {messages.toString()});
                }
            });
        }

        @JavascriptInterface
        public void getSentMessagesTo(final String number, final int start, final int pageSize,
                                      final String callback) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    IWebviewWrapper webview = m_webview;
                    if (webview == null) {
                        return;
                    }
                    JSONArray messages = m_smsManager.getSentMessagesTo(number, start, pageSize);
                    WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(),
                            callback,
                            "",
                            new String[] {messages.toString()});
                }
            });
        }

        @JavascriptInterface
        public void getLastConversations(final int start, final int pageSize, final String callback) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    IWebviewWrapper webview = m_webview;
                    if (webview == null) {
                        return;
                    }
                    JSONArray conversations = m_smsManager.getLastConversations(start, pageSize);
                    WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(),
                            callback,
                            "",
                            new String[] {conversations.toString()});
                }
            });
        }

        @JavascriptInterface
        public void sendMessage(final String phoneNumber, final String message) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_smsManager.sendMessage(phoneNumber, message);
                }
            });
        }

        /**
         * Broadcasts SMS_RECEIVED with no extras. If the listener takes its received branch, the
         * event detail is an empty object.
         */
        @JavascriptInterface
        public void trigerJsEvent() {
            Intent intent = new Intent();
            intent.setAction("android.provider.Telephony.SMS_RECEIVED");
            m_appContext.sendBroadcast(intent);
        }

        /**
         * The view is cleared first so tasks already posted skip their callbacks, and then the
         * receiver is unregistered from both filters.
         */
        public void terminate() {
            m_webview = null;

            m_appContext.unregisterReceiver(m_smsListener);
            m_smsListener = null;
        }
    }

    public SmsPlugin(Context context) {
        m_appContext = context;
        m_smsManager = new SmsManager(m_appContext);
        m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
        m_handler = new Handler();
    }

    @Override
    public boolean isPermissionRequired() {
        // This provider reports that no permission check is needed.
        return false;
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webview) {
        // Requires the helper created by onWebviewCreated; without it the method logs and returns
        // without injecting.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }
        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webview) {
        JavascriptProviderHelper helper = m_viewsMap.remove(webview);
        if (helper != null) {
            helper.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webview) {
        // A repeated call for the same view reuses the existing helper and does not register it
        // again.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        if (helper == null) {
            helper = new JavascriptProviderHelper(webview);
            m_viewsMap.put(webview, helper);
            webview.registerJavascriptInterface(helper, "smsPlugin");
        }
    }

    @Override
    public void init() {}

    @Override
    public void terminate() {
        // Unregisters each helper's receiver and then releases the map. The view callbacks read
        // this map, so they must run before this call.
        for (Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry : m_viewsMap.entrySet()) {
            entry.getValue().terminate();
        }

        m_viewsMap = null;
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    private static final String PLUGIN_ID = "com.solrelio.wlhost.smsPlugin";

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }
}
