/*
 * Lets page JavaScript start and stop route guidance, read the navigation mode and open another
 * app by deep link. startGuidance registers a GuidanceCallback, built around the JavaScript
 * callback name, with the NavSDK guidance service next to the static callback held by
 * GuidanceService. stopGuidance removes both. The isStarted flag pairs these calls, so this object
 * sets up only one guidance session at a time. Guidance events are turned into JSON with the
 * shared m_gson and written into the page through WebViewJSWriter.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.GuidanceInfo;
import com.solrelio.mapsplugin.common.IGuidanceServiceCallback;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.Maneuver;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.mapsplugin.service.wlappservice.GuidanceService;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.AppUtils;
import com.google.gson.Gson;

import java.util.List;

public class GuidanceService_JS {

    private static final String TAG = "GuidanceService_JS";

    private WebView m_webView;
    private GuidanceCallback m_guidanceCallback = null;
    private Gson m_gson = null;
    /**
     * True between a startGuidance that ran and the next stopGuidance; while it is set, further
     * startGuidance calls do nothing.
     */
    private boolean isStarted = false;

    public GuidanceService_JS(NavServices_JS parent, IWebviewWrapper iWebviewWrapper) {
        m_webView = (WebView) iWebviewWrapper.getWebView();
        m_gson = new Gson();
    }

    @JavascriptInterface
    public void startGuidance(int routeId, String callback)
    {
        Log.e("JS","register guidance");
        if (!this.isStarted) {
            // The route is looked up by id before any callbacks change, and it is passed to
            // startGuidance as returned.
            Route route = NavSDK.getInstance().getRoutingService().getRouteByID(routeId);
            // A callback left from an earlier session is removed before the new one replaces the
            // field.
            if (m_guidanceCallback != null) {
                NavSDK.getInstance().getGuidanceService().unRegisterCallback(m_guidanceCallback);
            }
            // The static GuidanceService callback is removed and then added again ahead of the new
            // page callback, so it is not added a second time if it was still registered.
            if (GuidanceService.getGuidanceServiceCallBack() != null) {
                NavSDK.getInstance().getGuidanceService().unRegisterCallback(GuidanceService.getGuidanceServiceCallBack());
            }
            m_guidanceCallback = new GuidanceCallback(callback);
            if (GuidanceService.getGuidanceServiceCallBack() != null) {
                NavSDK.getInstance().getGuidanceService().registerCallback(GuidanceService.getGuidanceServiceCallBack());
            }
            NavSDK.getInstance().getGuidanceService().registerCallback(m_guidanceCallback);
            NavSDK.getInstance().getGuidanceService().startGuidance(route);
            this.isStarted = true;
        }
    }

    @JavascriptInterface
    public void stopGuidance()
    {
        // Guidance is stopped before the callbacks are removed; m_guidanceCallback keeps its
        // reference, so the next startGuidance unregisters it again before replacing it.
        NavSDK.getInstance().getGuidanceService().stopGuidance();
        if (m_guidanceCallback!=null) {
            NavSDK.getInstance().getGuidanceService().unRegisterCallback(m_guidanceCallback);
        }
        if (GuidanceService.getGuidanceServiceCallBack() != null) {
            NavSDK.getInstance().getGuidanceService().unRegisterCallback(GuidanceService.getGuidanceServiceCallBack());
        }
        this.isStarted = false;
    }

    /**
     * Builds a deep link from the arguments and activates it with the WEBLINK context. For
     * example, "app", "done", "1" gives "app:?done=1". An empty, null or "null" value gives
     * "app:?done". Such a parameter name gives just "app:" and drops the value as well.
     */
    @JavascriptInterface
    public void notifyCallbacks(String callbackApp, String callbackParamName, String callbackOnSuccessValue) {
        Log.d("notifyCallbacks", "callbackApp=" + callbackApp + ", callbackParamName=" + callbackParamName + ", callbackOnSuccessValue=" + callbackOnSuccessValue);
        String deepLink = callbackApp + ":";
        if (callbackParamName!=null && callbackParamName.compareTo("null")!=0 && callbackParamName.length()>0)
        {
            deepLink += "?" + callbackParamName;
            if (callbackOnSuccessValue != null && callbackOnSuccessValue.compareTo("null")!=0 && callbackOnSuccessValue.length()>0) {
                deepLink += "=" + callbackOnSuccessValue;
            }
        }
        Context context = WEBLINK.instance.getContext();
        AppUtils.activateApp(deepLink,context,true);
    }

    @JavascriptInterface
    public String getNavigationMode()
    {
        // Returns the mode's string form in lower case.
        return NavSDK.getInstance().getGuidanceService().getNavigationMode().toString().toLowerCase();
    }

    class GuidanceCallback implements IGuidanceServiceCallback {

        String m_callback;

        public GuidanceCallback(String callback) {
            this.m_callback = callback;
        }

        @Override
        public void onGuidanceStarted(Route route) {
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            String strRoute = m_gson.toJson(route);
            jsWriter.executeStorageFunction(m_callback, "onGuidanceStarted", new String[]{strRoute}, false);
        }

        @Override
        public void onGuidanceFinished() {
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            // This event carries no arguments, unlike the other guidance events.
            jsWriter.executeStorageFunction(m_callback, "onGuidanceFinished", new String[0], false);
        }

        @Override
        public void onGuidanceInfo(GuidanceInfo guidanceInfo) {
            String jsonGuidanceInfo = m_gson.toJson(guidanceInfo);
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onGuidanceInfo", new String[]{jsonGuidanceInfo}, false);
        }

        @Override
        public void onVehicleArrived(int routeId, INavPosition destination, String destinationAddress) {
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            // Sends three arguments. The address also goes through Gson, so it arrives as a quoted
            // JSON string literal: Main St becomes "Main St" with its quotes.
            jsWriter.executeStorageFunction(m_callback, "onVehicleArrived", new String[]{String.valueOf(routeId), m_gson.toJson(destination), m_gson.toJson(destinationAddress)}, false);
        }

        @Override
        public void onOffRouteDetected(int recalculationId) {
        }

        @Override
        public void onManeuversChanged(List<Maneuver> maneuvers) {
            String json = m_gson.toJson(maneuvers);
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onManeuversChanged", new String[]{json}, false);
        }

    }

}
