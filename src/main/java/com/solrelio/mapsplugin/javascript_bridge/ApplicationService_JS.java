/*
 * Gives page JavaScript one call, activateHomeApp, which goes straight to the WEBLINK singleton;
 * the constructor only keeps the WebView unwrapped from the IWebviewWrapper.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;

public class ApplicationService_JS {
    private static final String TAG = "ApplicationService_JS";
    private final WebView m_webView;

    public ApplicationService_JS(NavServices_JS navService_js, IWebviewWrapper iWebviewWrapper) {
        m_webView = (WebView) iWebviewWrapper.getWebView();
    }

    @JavascriptInterface
    public void activateHomeApp() {
        WEBLINK.instance.activateHomeApp();
    }
}
