package com.solrelio.mapsplugin.javascript_bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solrelio.mapsplugin.common.NavSDK;

public class NavSDK_JS {

    private static final String TAG = "NavSDK_JS";

    private Context m_context;

    public NavSDK_JS(NavServices_JS navServices_js) {
        m_context = navServices_js.getContext().getApplicationContext();
    }


    @JavascriptInterface
    public void init() {
        NavSDK.getInstance().init(m_context);
    }

    @JavascriptInterface
    public void test() {
        Log.v(TAG, "test()");
    }
}
