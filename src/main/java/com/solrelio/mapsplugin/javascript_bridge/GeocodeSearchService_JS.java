/*
 * Forwards geocode searches and time-to-destination requests from page JavaScript to the NavSDK
 * geocode search service, and sends the answers back into the page. Each bridge call wraps the
 * JavaScript callback name in a new GeocodeSearchCallback and hands it to the service. The service
 * then reports through that object. Each of its handlers builds a WebViewJSWriter on the shared
 * m_webView and calls executeStorageFunction with the callback name, an event name and string
 * arguments.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.Geocode;
import com.solrelio.mapsplugin.common.IGeocodeSearchCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;

public class GeocodeSearchService_JS {

    private static final String TAG = "GeocodeSearchService_JS";

    private WebView m_webView;

    public GeocodeSearchService_JS(NavServices_JS parent, IWebviewWrapper iWebviewWrapper) {
        m_webView = (WebView) iWebviewWrapper.getWebView();
    }

    /**
     * Returns true once the request is passed on; matches reach the page only through the
     * callback's events, not through this value.
     */
    @JavascriptInterface
    public boolean searchGeocode(float lat, float lng, boolean exactSearch, String callback)
    {
        IGeocodeSearchCallback cb = new GeocodeSearchCallback(callback);
        NavSDK.getInstance().getGeocodeSearchService().searchGeocode(lat, lng, exactSearch, cb);
        return true;
    }

    /**
     * The result comes back through onDurationCalculated on the same kind of callback object.
     */
    @JavascriptInterface
    public void calculateTimeToDestinationInSeconds(float lat, float lng, String callback)
    {
        IGeocodeSearchCallback cb = new GeocodeSearchCallback(callback);
        NavSDK.getInstance().getGeocodeSearchService().calculateTimeToDestinationInSeconds(lat,lng,cb);
    }

    class GeocodeSearchCallback implements IGeocodeSearchCallback {

        private static final String TAG = "GeocodeSearchCallback";
        String m_callback;

        public GeocodeSearchCallback(String callback) {
            this.m_callback = callback;
        }

        @Override
        public boolean onSearchStarted() {
            Log.v(TAG, "onSearchStarted");
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            // Sends a single empty-string argument rather than an empty array.
            jsWriter.executeStorageFunction(m_callback, "onSearchStarted", new String[]{""}, false);
            return true;
        }

        @Override
        public boolean onGeocodeFound(Geocode geocode) {
            Log.v(TAG, "onGeocodeFound");

            Gson gson = new Gson();
            // The whole Geocode object is serialised by Gson and sent as one JSON string argument.
            String json = gson.toJson(geocode);
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onGeocodeFound", new String[]{json}, false);
            return true;
        }

        @Override
        public boolean onSearchFinished(int totalFoundCount) {
            Log.v(TAG, "onSearchFinished");
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onSearchFinished", new String[]{String.valueOf(totalFoundCount)}, false);
            return false;
        }

        @Override
        public int onSearchError(int error) {
            Log.v(TAG, "onSearchError");
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            jsWriter.executeStorageFunction(m_callback, "onSearchError", new String[]{String.valueOf(error)}, false);
            // Hands the received error code back unchanged after forwarding it to the page.
            return error;
        }

        @Override
        public void onDurationCalculated(int seconds) {
            Log.v(TAG, "onDurationCalculated " + seconds);
            WebViewJSWriter jsWriter = new WebViewJSWriter(m_webView);
            // Passes null as the event name, so only the callback name and the duration travel;
            // for example, 125 seconds goes as the string "125".
            jsWriter.executeStorageFunction(m_callback, null, new String[]{String.valueOf(seconds)}, false);
        }
    }


}
