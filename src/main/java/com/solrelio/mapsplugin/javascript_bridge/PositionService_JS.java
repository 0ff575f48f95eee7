/*
 * Streams positions from the SDK to one JS function at a time. `watchPosition` keeps a single
 * `PositioningServiceCallback` registered with the position service and changes only its target
 * function. Each event is serialized with Gson into a shared one-slot argument array and sent
 * through `WebViewJSWriter`.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.IPositioningServiceCallback;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.VehiclePosition;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.google.gson.Gson;

public class PositionService_JS 
{
	private WebView m_webView = null;
	/**
	 * Reused by every event; `executeStorageFunction` joins the arguments into its script string
	 * before returning, so the next event can overwrite the slot.
	 */
	private String m_resultArgs[] = new String[1];
	private Gson m_gson = null;
	private PositioningServiceCallback m_positionCallback = null;
	
	public PositionService_JS(NavServices_JS owner, IWebviewWrapper wrapper)
	{
		m_webView = (WebView)wrapper.getWebView();
		m_gson = new Gson();
	}

	class PositioningServiceCallback implements IPositioningServiceCallback
	{
		private static final String TAG = "PositioningServiceCallback";
    	/**
    	 * Marked volatile because `watchPosition` changes it from the JS bridge thread while SDK
    	 * events read it.
    	 */
    	volatile String m_callback;
		
		public PositioningServiceCallback(String callback)
    	{
    		m_callback = callback;
    	}
		
		@Override
		public void onNewPosition(VehiclePosition lastPosition) 
		{
			String jsPosition = m_gson.toJson(lastPosition);
			m_resultArgs[0] = jsPosition;
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onNewPosition", m_resultArgs, false);
		}
		
		@Override
		public void onNewSignificantPosition(VehiclePosition lastPosition) 
		{
			String jsPosition = m_gson.toJson(lastPosition);
			m_resultArgs[0] = jsPosition;
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onNewSignificantPosition", m_resultArgs, false);
		}
		
		@Override
		public void onChangeGPSStatus(boolean isAvailable) 
		{
			// A boolean serializes to the bare JS literal `true` or `false`.
			String jsIsAvailable = m_gson.toJson(isAvailable);
			m_resultArgs[0] = jsIsAvailable;
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onChangeGPSStatus", m_resultArgs, false);
		}
	}
	
	@JavascriptInterface
	public synchronized boolean watchPosition(String callback)
	{
		// The first call registers one callback. Later calls reuse it and only change the
		// JS function it calls, so repeated calls add no more listeners.
		if (m_positionCallback == null)
		{
			m_positionCallback = new PositioningServiceCallback(callback);
			NavSDK.getInstance().getPositionService().registerCallback(m_positionCallback);
		}
		else
		{
			m_positionCallback.m_callback = callback;
			// As on a first registration, the new function gets the current position at once.
			VehiclePosition position = NavSDK.getInstance().getPositionService().getCurrentPosition();
			if (position != null)
			{
				m_positionCallback.onNewPosition(position);
			}
		}
		return true;
	}
}
