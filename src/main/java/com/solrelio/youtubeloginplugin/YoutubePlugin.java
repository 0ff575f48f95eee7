/*
 * Exposes YouTube sign-in to web pages. Each webview the host reports gets its own
 * JavascriptProviderHelper, registered under the name youtubePlugin, whose annotated methods let
 * page script ask for a token or the user name, or log out. Token requests queue the page's
 * success and failure callback names. After init registers this plugin, the shared
 * YoutubePluginManager can answer through onGetToken, which fans out to every helper, while a
 * helper reports failure itself when nobody is logged in. Callbacks run on the UI thread and are
 * skipped once a helper's webview has been cleared by onWebviewDestroyed or terminate.
 */
package com.solrelio.youtubeloginplugin;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IAccountInfo;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IUserAccountProvider;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YoutubePlugin implements IPlugin, IJavascriptProvider, IUserAccountProvider, YoutubePluginManager.LoginStatusNotification, YoutubePluginManager.GetTokenNotification {
    private static final String PLUGIN_ID = "com.solrelio.wlhost.youtubePlugin";
    public static final String PLUGIN_NAME = "YouTube";
    private static final String TAG = "WLYoutubePlugin";
    /**
     * Script read once from a raw resource when the class loads, and injected into each page when
     * its webview is prepared.
     */
    private static final String ms_jsInjectYoutubeFunctions = WLHostUtils.readResource(R.raw.youtube_js_function);
    /**
     * One helper per wrapped webview; the plugin reaches pages with manager notifications only
     * through this map.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap();

    class JavascriptProviderHelper implements YoutubePluginManager.IRenewStatusCallback {
        private IWebviewWrapper m_webview;
        /**
         * Success and failure callback names are appended in pairs and cleared together, so both
         * lists hold the same pending requests.
         */
        private List<String> m_callbacksOnSuccess = new ArrayList();
        private List<String> m_callbacksOnFailure = new ArrayList();

        public JavascriptProviderHelper(IWebviewWrapper webview) {
            this.m_webview = webview;
        }

        public void onWebviewPrepared() {
            this.m_webview.sendJSCommand(YoutubePlugin.ms_jsInjectYoutubeFunctions);
        }

        /**
         * Runs on a call from page script. Being synchronized with onSuccess and onError, the
         * queueing cannot interleave with a delivery that clears the lists. When nobody is logged
         * in, every queued failure callback, including the one just added, gets "{}" at once.
         */
        @JavascriptInterface
        public synchronized void getToken(final String onSuccessCallback, final String onFailCallback) {
            this.m_callbacksOnSuccess.add(onSuccessCallback);
            this.m_callbacksOnFailure.add(onFailCallback);
            if (YoutubePluginManager.getInstance().isLoggedIn()) {
                YoutubePluginManager.getInstance().getToken();
            } else {
                MCSLogger.log(YoutubePlugin.TAG, "getToken() returned error - not logged in");
                onError("{}");
            }
        }

        @JavascriptInterface
        public String getUserName() {
            return YoutubePluginManager.getInstance().getUserName();
        }

        /**
         * Queues callbacks exactly as getToken does, so pending requests from both methods share
         * one pair of lists and are answered together.
         */
        @JavascriptInterface
        public synchronized void getCachedToken(final String onSuccessCallback, final String onFailCallback) {
            this.m_callbacksOnSuccess.add(onSuccessCallback);
            this.m_callbacksOnFailure.add(onFailCallback);
            if (YoutubePluginManager.getInstance().isLoggedIn()) {
                YoutubePluginManager.getInstance().getCachedToken();
            } else {
                MCSLogger.log(YoutubePlugin.TAG, "getCachedToken() returned error - not logged in");
                onError("{}");
            }
        }

        @JavascriptInterface
        public void logOut() {
            YoutubePluginManager.getInstance().logOut();
        }

        /**
         * With the webview cleared, any callback already posted to the UI thread returns without
         * running script.
         */
        void terminate() {
            this.m_webview = null;
        }

        /**
         * Posts each non-blank queued success callback to the UI thread with the token as its only
         * argument, then empties both lists. A token is wrapped in double quotes to form a JS
         * string literal, so abc is passed as "abc", while a null token is passed as a null
         * argument. With nothing queued the token is dropped.
         */
        public synchronized void onSuccess(final String token) {
            if (!this.m_callbacksOnSuccess.isEmpty()) {
                for (String cb : this.m_callbacksOnSuccess) {
                    if (cb != null && cb.trim().length() > 0) {
                        final String onSuccessCallback = cb;
                        AppUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                if (JavascriptProviderHelper.this.m_webview == null) {
                                    return;
                                }
                                if (token == null) {
                                    WLJSCallbackRunner.executeCallbackFunction((WebView) JavascriptProviderHelper.this.m_webview.getWebView(), onSuccessCallback, "", new String[]{token});
                                } else {
                                    WLJSCallbackRunner.executeCallbackFunction((WebView) JavascriptProviderHelper.this.m_webview.getWebView(), onSuccessCallback, "", new String[]{"\"" + token + "\""});
                                }
                            }
                        });
                    }
                }
                this.m_callbacksOnSuccess.clear();
                this.m_callbacksOnFailure.clear();
            }
        }

        /**
         * Mirrors onSuccess for the failure list and quotes the error the same way, so getToken's
         * "{}" reaches the page as the string "{}". Both lists are cleared, so the matching
         * success callbacks never fire.
         */
        public synchronized void onError(final String error) {
            if (!this.m_callbacksOnFailure.isEmpty()) {
                for (String cb : this.m_callbacksOnFailure) {
                    if (cb != null && cb.trim().length() > 0) {
                        final String onFailCallback = cb;
                        AppUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                if (JavascriptProviderHelper.this.m_webview == null) {
                                    return;
                                }
                                WLJSCallbackRunner.executeCallbackFunction((WebView) JavascriptProviderHelper.this.m_webview.getWebView(), onFailCallback, "", new String[]{"\"" + error + "\""});
                            }
                        });
                    }
                }
                this.m_callbacksOnSuccess.clear();
                this.m_callbacksOnFailure.clear();
            }
        }

        /**
         * Nothing is queued here. Each call posts script that calls
         * WebLink.youtubePlugin.onChangeLoginState with true or false if the page defines it as a
         * function.
         */
        void onLoginStatusChanged(final boolean isLoggedIn) {
            AppUtils.runOnUiThread(new Runnable() {
                public void run() {
                    if (JavascriptProviderHelper.this.m_webview == null) {
                        return;
                    }
                    JavascriptProviderHelper.this.m_webview.sendJSCommand("javascript: if(typeof(WebLink.youtubePlugin.onChangeLoginState) === 'function') {WebLink.youtubePlugin.onChangeLoginState(" + isLoggedIn + ")};");
                }
            });
        }
    }

    /**
     * Initialises the shared manager with the context as soon as the plugin is built. init must
     * still run afterwards to register this plugin for login and token notifications.
     */
    public YoutubePlugin(Context context) {
        YoutubePluginManager.getInstance().init(context);
    }

    public String getPluginID() {
        return PLUGIN_ID;
    }

    public void init() {
        YoutubePluginManager.getInstance().setLoginStatusNotification(this);
        YoutubePluginManager.getInstance().setGetTokenNotification(this);
    }

    public int getRequiredDelayAfterActivation(IWebviewWrapper iWebviewWrapper) {
        return 0;
    }

    /**
     * Detaches every helper from its webview before dropping them, so UI-thread callbacks still
     * pending do nothing.
     */
    public void terminate() {
        for (Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry : this.m_viewsMap.entrySet()) {
            entry.getValue().terminate();
        }
        this.m_viewsMap.clear();
    }

    public void onWebviewCreated(IWebviewWrapper webview) {
        // A webview already in the map is ignored, so a repeated call registers no second
        // interface object.
        if (this.m_viewsMap.get(webview) == null) {
            JavascriptProviderHelper helper = new JavascriptProviderHelper(webview);
            this.m_viewsMap.put(webview, helper);
            webview.registerJavascriptInterface(helper, "youtubePlugin");
        }
    }

    /**
     * Relies on onWebviewCreated having run for the same wrapper; without it this only logs an
     * error and injects no script.
     */
    public void onWebviewPrepared(IWebviewWrapper webview) {
        JavascriptProviderHelper helper = this.m_viewsMap.get(webview);
        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
        } else {
            helper.onWebviewPrepared();
        }
    }

    public void onWebviewDestroyed(IWebviewWrapper webview) {
        JavascriptProviderHelper helper = this.m_viewsMap.remove(webview);
        if (helper != null) {
            helper.terminate();
        }
    }

    public boolean isPermissionRequired() {
        return false;
    }

    public List<IAccountInfo> getSupportedAccounts() {
        return YoutubePluginManager.getInstance().getSupportedAccounts();
    }

    public void onLoginAccount(IAccountInfo accInfo) {
    }

    public void onLogoutAccount(IAccountInfo accInfo) {
    }

    public void onLoginStatusChanged(boolean isLoggedIn) {
        for (JavascriptProviderHelper helper : this.m_viewsMap.values()) {
            helper.onLoginStatusChanged(isLoggedIn);
        }
    }

    /**
     * A token from the manager goes to every helper, so every page with a pending request receives
     * it, whichever page asked.
     */
    public void onGetToken(String token) {
        for (JavascriptProviderHelper helper : this.m_viewsMap.values()) {
            helper.onSuccess(token);
        }
    }
}
