/*
 * Starts route calculations requested by page script and reports their progress back to it.
 * `calculateRoute` parses the start and end `Place` JSON and the mode name, then hands them to the
 * SDK together with a fresh `RouteCalcCallback`. Any callback from an earlier request is
 * unregistered first, so only the most recent request's JS function receives events. The callback
 * forwards the start, progress, finish and failure events through `WebViewJSWriter`.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.IRouteCalcCallback;
import com.solrelio.mapsplugin.common.NavPosition_Place;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class RoutingService_JS {
	
	private static final String TAG = "RoutingService_JS";
	
	/**
	 * Holds the callback of the latest request, which the next valid request unregisters.
	 */
	private RouteCalcCallback m_routeCalback = null;
	private Gson m_gson = null;
    private WebView m_webView = null;
	
	public RoutingService_JS(NavServices_JS owner, IWebviewWrapper wrapper)
	{
		m_webView = (WebView)wrapper.getWebView();
		m_gson = new Gson();
	}
	
	class RouteCalcCallback implements IRouteCalcCallback
	{
		private static final String TAG = "RouteCalcCallback";
    	String m_callback;
		
		public RouteCalcCallback(String callback)
    	{
    		m_callback = callback;
    	}

		@Override
		public boolean onRouteStarted(INavPosition startPoint, INavPosition endPoint)
        {
			Log.v(TAG, "onRouteStarted: " + m_gson.toJson(startPoint));

			// Two arguments: the start and end positions, each as a JSON object literal.
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onRouteStarted", 
					new String[] {m_gson.toJson(startPoint), m_gson.toJson(endPoint)}, false);
			return true;
        }

		@Override
		public boolean onRouteProgress(double percent) 
		{
			Log.v(TAG, "onRouteProgress: " + percent);
	
			// The percent is passed as a bare JS number, for example `[42.5]`.
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onRouteProgress", new String[] {String.valueOf(percent)}, false);
			return true;
		}

		@Override
		public boolean onRouteFinished(Route route) 
		{
			Log.v(TAG, "onRouteFinished.");
            String jsRoute = m_gson.toJson(route);
			
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onRouteFinished", new String[] {jsRoute}, false);
			return true;
		}

		@Override
		public int onRouteFailed(int reason) 
		{
			Log.e(TAG, "onRouteFailed: " + reason);
			
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onRouteFailed", new String[] {String.valueOf(reason)}, false);
			return reason;
		}
	}
	
	@JavascriptInterface
	public boolean calculateRoute(String start, String endPoint, String mode, String callback)
	{
		boolean status = true;
		try 
		{
			Place startPoint = m_gson.fromJson(start, Place.class);
			Place destinationPoint = m_gson.fromJson(endPoint, Place.class);
			ERouteMode routeMode;
			try
			{
				// Only an exact `ERouteMode` constant name is accepted. Returning here leaves the
				// previous request's callback registered.
				routeMode = ERouteMode.valueOf(mode);
			}
			catch (IllegalArgumentException | NullPointerException ex)
			{
				return false;
			}
			if (m_routeCalback != null)
			{
				NavSDK.getInstance().getRoutingService().unRegisterRouteCallback(m_routeCalback);
				m_routeCalback = null;
			}
			m_routeCalback = new RouteCalcCallback(callback);
			// JSON syntax errors and an unknown or null mode return false.
			NavSDK.getInstance().getRoutingService().calculateRoute(new NavPosition_Place(startPoint), new NavPosition_Place(destinationPoint), routeMode, m_routeCalback);
		} 
		catch (JsonSyntaxException ex) 
		{
			status = false;
		}
		// True means only that the request was accepted; the route itself arrives through
		// `onRouteFinished` or `onRouteFailed`.
		return status;
	}

}
