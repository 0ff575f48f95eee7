/*
 * Exposes driver-distraction state from DriverDistractionManager to web pages. onWebviewCreated
 * attaches one JavascriptProviderHelper per webview under the JavaScript name "WebLinkHostDD".
 * onWebviewPrepared then injects script read from a raw resource, and onWebviewDestroyed or
 * terminate unregisters the helper's listeners and drops the helper. Helpers convert restriction
 * data into JSON strings and relay restriction-level changes to named JavaScript callbacks on the
 * webview manager's handler. onWebviewCreated must run before onWebviewPrepared for a given
 * webview.
 */
package com.solrelio.wlhostlib.plugins;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.weblink.sdk.driverdistraction.IWLDriverDistractionNotification;
import com.solrelio.weblink.sdk.driverdistraction.UIRestrictions;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverDistractionPlugin implements IPlugin, IJavascriptProvider {

    private static final String PLUGIN_ID = "com.solrelio.wlhost.driverDistractionPlugin";

    // constants for JSON data to manage the driver distraction state
    final private static String BLOCKING_MESSAGES = "blockingMessages";
    final private static String RESTRICTIONS = "restrictions";

    final private static String TAG = "driverDistraction";

    /**
     * Read once when the class is initialized and sent unchanged to every prepared webview.
     */
    final private static String ms_jsInjectDD = WLHostUtils.readResource(R.raw.driver_distraction_inject);

    /**
     * Maps each webview wrapper to its helper; the map is not synchronized.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
    /**
     * Shared by all helpers; each helper constructor assigns this outer field again from
     * getInstance().
     */
    DriverDistractionManager m_driverDistractionManager;

    public DriverDistractionPlugin() {
        m_driverDistractionManager = DriverDistractionManager.getInstance();
    }

    @Override
    public void init() {

    }

    @Override
    public void terminate() {
        // Terminating each helper unregisters all of its manager listeners before the map is
        // cleared.
        for (JavascriptProviderHelper helper : m_viewsMap.values()) {
            helper.terminate();
        }
        m_viewsMap.clear();
    }

    @Override
    public boolean isPermissionRequired() {
        return false;
    }

    private class JavascriptProviderHelper {
        private IWebviewWrapper m_webview;

        /**
         * Maps each JavaScript callback name to its manager listener, which keeps at most one
         * listener per name.
         */
        private HashMap<String, IWLDriverDistractionNotification> m_driverDistractionNotifications;

        private Handler m_handler;

        JavascriptProviderHelper(IWebviewWrapper webview) {
            m_driverDistractionManager = DriverDistractionManager.getInstance();
            m_driverDistractionNotifications = new HashMap<String, IWLDriverDistractionNotification>();
            // Level-change callbacks are posted to this handler instead of running on the
            // notifying thread.
            m_handler = WLHost.getInstance().getWebviewManager().getHandler();
            m_webview = webview;
        }

        private void unregisterNotifications() {
            // The keys are copied first because unregisterNotification removes entries from the
            // map while the loop runs.
            ArrayList<String> callbacks = new ArrayList<String>(m_driverDistractionNotifications.keySet());

            for (String callbackName : callbacks) {
                unregisterNotification(callbackName);
            }
        }

        public void terminate() {
            unregisterNotifications();
            // Clearing the webview makes callbacks that are already posted return without calling
            // into JavaScript.
            m_webview = null;
        }

        void onWebviewPrepared() {
            m_webview.sendJSCommand(ms_jsInjectDD);
        }

        @JavascriptInterface
        @SuppressWarnings("MissingPermission")
        public String getCurrentRestrictionLevel() {
            EDriverRestrictionLevel level = m_driverDistractionManager
                    .getCurrentRestrictionLevel();
            return level.toString();
        }


        // Returns an empty JSON object; the screen ID is not used.
        @JavascriptInterface
        @SuppressWarnings("MissingPermission")
        public String getCurrentScreenRestriction(String screenId) {

            JSONObject restJson = new JSONObject();

            m_driverDistractionManager.getCurrentScreenRestrictions();

            return restJson.toString();
        }

        // Registers a JS callback that is notified when the restriction level changes.
        @JavascriptInterface
        public void registerNotification(String callbackName) {

            // The listener captures callbackName, so each registration calls back its own
            // JavaScript function.
            IWLDriverDistractionNotification notify = new IWLDriverDistractionNotification() {

                @Override
                public void onRestrictionLevelChanged(
                        EDriverRestrictionLevel restrictionLevel) {
                    final EDriverRestrictionLevel level = restrictionLevel;

                    // The level is sent as one single-quoted string argument, so a level whose
                    // toString is L reaches JavaScript as 'L'.
                    m_handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (m_webview == null) {
                                return;
                            }
                            WLJSCallbackRunner.executeCallbackFunction(
                                    (WebView) m_webview.getWebView(), callbackName,
                                    "", new String[]{"'" + level.toString() + "'"});
                        }
                    });
                }
            };

            // Registering a name again first removes the old listener, so the manager never holds
            // two listeners for one name.
            unregisterNotification(callbackName);
            m_driverDistractionNotifications.put(callbackName, notify);
            m_driverDistractionManager.registerNotification(notify);
        }

        @JavascriptInterface
        public void unregisterNotification(String callbackName) {
            IWLDriverDistractionNotification notification = m_driverDistractionNotifications
                    .get(callbackName);

            // Unknown names are ignored.
            if (notification != null) {
                m_driverDistractionNotifications.remove(callbackName);
                m_driverDistractionManager.unregisterNotification(notification);
            }
        }


        @JavascriptInterface
        public String getCurrentScreenRestriction() {
            // Returns null to JavaScript when the manager has no current restrictions.
            final JSONObject restJson = convertUIRestrictionToJSON(m_driverDistractionManager
                    .getCurrentScreenRestrictions());

            if (restJson == null) {
                return null;
            }
            return restJson.toString();
        }

        @JavascriptInterface
        public String getCurrentScreenId() {
            return m_driverDistractionManager.getCurrentScreenId();
        }

        @JavascriptInterface
        public void setCurrentScreenId(String screenId) {
            m_driverDistractionManager.setCurrentScreenIDString(screenId);
        }

        @JavascriptInterface
        public String getWidgetRestrictions(String strWidgetType,
                                            String widgetID) {
            // valueOf throws IllegalArgumentException when the string is not the exact name of an
            // EWidgetType constant.
            final EWidgetType widgetType = EWidgetType
                    .valueOf(strWidgetType);

            final JSONObject restJson = convertUIRestrictionToJSON(m_driverDistractionManager
                    .getWidgetRestrictions(widgetType, widgetID));

            if (restJson == null) {
                return null;
            }
            return restJson.toString();
        }


        // Helper function to convert UIRestrictions object into JSON form
        private JSONObject convertUIRestrictionToJSON(
                UIRestrictions restrictions) {
            if (restrictions == null) {
                return null;
            }
            // Builds a JSON object with "restrictions" holding the integer flags and
            // "blockingMessages" holding each key and message, e.g. flags 3 and one message give
            // {"restrictions":3,"blockingMessages":{"k":"text"}}.
            final JSONObject restrictJson = new JSONObject();

            final int restrictionFlags = restrictions.getRestrictionFlags();

            try {
                restrictJson.put(RESTRICTIONS, restrictionFlags);
                final Map<String, String> messageDict = restrictions
                        .getBlockingMessageDict();
                final JSONObject messageJSON = new JSONObject();
                for (Map.Entry<String, String> entry : messageDict.entrySet()) {
                    messageJSON.put(entry.getKey(), entry.getValue());
                }
                restrictJson.put(BLOCKING_MESSAGES, messageJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return restrictJson;
        }
    }


    /**
     * Get the plugin ID
     *
     * @return Returns the plugin ID
     */
    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }


    /**
     * Return the delay required by the plugin after activation
     *
     * @param webview - The webview object
     * @return 0 - no delay required
     */
    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webview) {
        // A prepare call without a prior create call is logged, and no script is injected.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG,
                    "onWebviewCreated() not called!");
            return;
        }
        helper.onWebviewPrepared();
    }


    @Override
    public void onWebviewDestroyed(IWebviewWrapper webview) {
        // Removing the helper before terminating it means a second destroy call for the same
        // webview does nothing.
        JavascriptProviderHelper helper = m_viewsMap.remove(webview);
        if (helper != null) {
            helper.terminate();
        }
    }

    /**
     * Add JS interface to the webview that has just been created.
     */
    @Override
    public void onWebviewCreated(IWebviewWrapper webview) {
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        // Repeated create calls keep the first helper and never register a second JavaScript
        // interface.
        if (helper == null) {
            helper = new JavascriptProviderHelper(webview);
            webview.registerJavascriptInterface(helper, "WebLinkHostDD");
            m_viewsMap.put(webview, helper);
        }
    }


}
