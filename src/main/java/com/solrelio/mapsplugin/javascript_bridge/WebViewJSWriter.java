/*
 * Calls a function kept in the page's `NavServiceStorage` object by loading a `javascript:` URL
 * into a `WebView`. The id and function name are JSON-encoded into string literals, while the
 * arguments are pasted in as given, so callers must pass valid JS expressions such as Gson output.
 * The script is built on the calling thread, then posted to run on the view's thread.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.webkit.WebView;

import com.google.gson.Gson;

public class WebViewJSWriter 
{
	private static final String STORAGE_VAR = "NavServiceStorage";
    private static final String TAG = "WebViewJSWriter";
    
	private WebView m_webView = null;
	
	protected WebViewJSWriter(WebView webView)
	{
		m_webView = webView;
	}
	
	protected void executeStorageFunction(final String id, String[] args, boolean removeId)
	{
		executeStorageFunction(id, null, args, removeId);
	}

	/**
	 * With id "cb1", name "onRouteProgress" and args {"42.0"}, this loads
	 * `javascript:NavServiceStorage.callFunction("cb1", "onRouteProgress", [42.0]);`. A null name
	 * becomes `undefined`, and with `removeIdentifier` set, a `NavServiceStorage.remove("cb1");`
	 * call is appended.
	 */
	protected void executeStorageFunction(final String identifier, final String fname, final String[] arguments, final boolean removeIdentifier)
	{
		if (identifier == null)
		{
			throw new IllegalArgumentException("The function id cannot be null.");
		}

		String argList = "[";
		for (int i = 0; i < arguments.length; i++) 
		{
			if (i != 0)
			{
				argList +=", ";
			}
			argList += arguments[i];
		}
		final String jsArgs = argList + "]";
		
		final Gson gson = new Gson();
		final String jsStorageVar = WebViewJSWriter.STORAGE_VAR,
				jsId = gson.toJson(identifier),
				jsRemoceString = (removeIdentifier) ? jsStorageVar + ".remove(" + jsId + ");" : "",
				jsFname = (fname != null) ? gson.toJson(fname) : "undefined";
		// `loadUrl` must run on the view's thread, while bridge and SDK callbacks can arrive on
		// other threads.
		m_webView.post(new Runnable()
		{
			@Override
			public void run() 
			{
				// Each `%` is escaped as `%25` so that URL decoding of the `javascript:` URL gives
				// back the original script text.
				m_webView.loadUrl(("javascript:" + jsStorageVar + ".callFunction(" + 
						jsId + ", " + jsFname + ", " + jsArgs + ");" + jsRemoceString).replace("%", "%25"));
			}
		});
		
	}
	
}
