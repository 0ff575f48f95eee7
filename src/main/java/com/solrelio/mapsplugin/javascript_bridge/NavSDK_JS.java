/*
 * Lets page JavaScript start the navigation SDK. init passes the application context taken from
 * NavServices_JS to NavSDK, then gives WLAppServiceManager a UI handler bound to the same bridge's
 * WebView.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.service.wlappservice.WLAppServiceManager;
import com.solrelio.mapsplugin.service.wlappservice.WLAppServiceUIHandler;

public class NavSDK_JS {

    private static final String TAG = "NavSDK_JS";

    private Context m_context;
    private NavServices_JS m_navServices;

    public NavSDK_JS(NavServices_JS navServices_js) {
        // Keeps the application context derived from the context of NavServices_JS; this is what
        // init passes to NavSDK.
        m_context = navServices_js.getContext().getApplicationContext();
        m_navServices = navServices_js;
    }


    @JavascriptInterface
    public void init() {
        NavSDK.getInstance().init(m_context);
        // The page that starts the services also shows what client apps ask of them.
        WLAppServiceManager.getInstance().setUIHandler(new WLAppServiceUIHandler((WebView) m_navServices.getWebView()));
    }

    @JavascriptInterface
    public void test() {
        Log.v(TAG, "test()");
    }
}
