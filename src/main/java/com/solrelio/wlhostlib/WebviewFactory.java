/*
 * Hands out WLWebViewWrapper instances, taking one from m_availabeWebviews when the list has any
 * and constructing a new one otherwise; both methods are synchronized on the factory.
 */
package com.solrelio.wlhostlib;

import android.webkit.WebView;

import java.util.ArrayList;

class WebviewFactory {
	
	ArrayList<WLWebViewWrapper> m_availabeWebviews = new ArrayList<WLWebViewWrapper>();
	
	synchronized WLWebViewWrapper getWebview()
	{
		WLWebViewWrapper webView = null;
		int size = m_availabeWebviews.size();
		if(size > 0)
		{
			// Removes from the end, so the most recently listed wrapper is reused first.
			webView = m_availabeWebviews.remove(size-1);
		}
		else
		{
			webView = new WLWebViewWrapper();
		}
		return webView;
	}

	synchronized void releaseWebview(WLWebViewWrapper wrapper) 
	{
		if(wrapper !=null)
		{
			WebView web = wrapper.getWebView();
			if(web != null)
			{
				// Blanks the page before the wrapper is destroyed.
				web.clearView();
				web.loadUrl("about:blank");
			}
			wrapper.destroy();
		}
	}

}
