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
	 * One array is shared by all callbacks. Reuse is fine because executeStorageFunction copies
	 * the arguments into a string before it returns.
	 */
	private String m_resultArgs[] = new String[1];
	private Gson m_gson = null;
	
	public PositionService_JS(NavServices_JS owner, IWebviewWrapper wrapper)
	{
		m_webView = (WebView)wrapper.getWebView();
		m_gson = new Gson();
	}

	class PositioningServiceCallback implements IPositioningServiceCallback
	{
		private static final String TAG = "PositioningServiceCallback";
    	String m_callback;
		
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
			// Serializes to the JS literal true or false.
			String jsIsAvailable = m_gson.toJson(isAvailable);
			m_resultArgs[0] = jsIsAvailable;
			new WebViewJSWriter(m_webView).executeStorageFunction(m_callback, "onChangeGPSStatus", m_resultArgs, false);
		}
	}
	
	@JavascriptInterface
	public boolean watchPosition(String callback)
	{
		// Every call registers a new callback. Earlier ones are never unregistered here, so
		// repeated calls add more listeners.
		NavSDK.getInstance().getPositionService().registerCallback(new PositioningServiceCallback(callback));
		return true;
	}
}
