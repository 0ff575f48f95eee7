/*
 * Exposes keyword search, autocomplete and a distance helper to page script. Each search call
 * wraps the JS callback id in its own `PlaceSearchCallback`, so parallel searches report to their
 * own JS handlers. The SDK then drives that object, which forwards each event through
 * `WebViewJSWriter` as a call to the stored JS function named after the event.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.IPlaceSearchCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;

public class PlaceSearchService_JS {
	
	private static final String TAG = "PlaceSearchService_JS";
    
	private WebView m_webView = null;
	
	public PlaceSearchService_JS(NavServices_JS owner, IWebviewWrapper wrapper)
	{
		m_webView = (WebView)wrapper.getWebView();
	}
	
	/**
	 * Forwards SDK search events to the JS function stored under `m_callback`, passing
	 * already-serialized JS values as arguments.
	 */
	class PlaceSearchCallback implements IPlaceSearchCallback
	{
		private static final String TAG = "PlaceSearchCallback";
    	String m_callback;
		
		public PlaceSearchCallback(String callback)
    	{
    		m_callback = callback;
    	}
		
		@Override
		public boolean onSearchStarted() 
		{
			Log.v(TAG, "onSearchStarted");
			
			// The single empty argument joins to `[]`, so the JS function is called with no
			// arguments.
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onSearchStarted", new String[] {""}, false);
			return true;
		}

		@Override
		public boolean onPlaceFound(Place place) 
		{
			Log.v(TAG, "onPlaceFound");
            // The place is passed as a JSON object literal, not as a quoted string.
            String jsPlace = new Gson().toJson(place);
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onPlaceFound", new String[] {jsPlace}, false);
			return true;
		}
		
		@Override
		public boolean onSearchFinished(int reason) 
		{
			Log.v(TAG, "onSearchFinished");

			// The reason is passed as a bare JS number, for example `[3]`.
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onSearchFinished", new String[] {String.valueOf(reason)}, false);
			return false;
		}

		@Override
		public int onSearchError(int reason) 
		{
			Log.v(TAG, "onSearchError");

			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onSearchError", new String[] {String.valueOf(reason)}, false);
			return reason;
		}
	}
	
	@JavascriptInterface
	public boolean searchByKeyword(float lat, float lon, String searchString, String[] chainIds, 
			String[] categoryIds, int limit, String callback)
	{
		// Returns true as soon as the request is handed to the SDK; results arrive only through
		// the callback.
		NavSDK.getInstance().getPlaceSearchService().searchByKeyword(lat, lon, searchString, chainIds, categoryIds, limit, new PlaceSearchCallback(callback));
		return true;
	}
	
	@JavascriptInterface
	public boolean autocomplete(float lat, float lon, String searchString, int limit, String callback)
	{
		NavSDK.getInstance().getPlaceSearchService().autocomplete(lat, lon, searchString, limit, new PlaceSearchCallback(callback));
		return true;
	}
	
	@JavascriptInterface
	public double calculateDistanceInMeters(double latitude, double longitude)
	{
		// Stays 0 when there is no last known position, which JS cannot tell apart from a real
		// zero distance.
		double distance = 0;
		Location currentLocation = NavSDK.getInstance().getPositionService().getLastKnownLocation();
		if (currentLocation != null) {
			float[] results = new float[1];
			Location.distanceBetween(latitude, longitude, currentLocation.getLatitude(), currentLocation.getLongitude(), results);
			// `distanceBetween` writes the distance in meters to `results[0]`, and the array
			// always has one element here.
			distance = results.length > 0 ? results[0] : 0;
		}
		
		return distance;
	}
}
