/*
 * Injects a scaling script into each prepared webview, formatted with the view's width and height,
 * unless the page is a local file the app manager matches to an in-app page. init must run before
 * onWebviewPrepared, since the local-file check uses the app manager it fetches. The creation and
 * destruction callbacks do nothing.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.utils.WLUrlUtils;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.Locale;

public class ScaleInjectPlugin implements IPlugin, IJavascriptProvider {

	static final String PLUGIN_ID = "com.solrelio.wlhost.ScaleInjectPlugin";
	
	/**
	 * Read once when the class loads; used as a format string that takes the view width, then
	 * height, formatted with Locale.US so numbers do not follow the device locale.
	 */
	private static final String ms_jsInjectScale = WLHostUtils.readResource(R.raw.scale_inject);
	private WLAppManager m_appManager;

	public ScaleInjectPlugin(WLHostHandle hostHandle) {
		
	}
	
	@Override
	public void init() {
		m_appManager = WLHost.getInstance().getAppManager(); 
	}

	@Override
	public void terminate() {
	}

	@Override
	public String getPluginID() {
		return PLUGIN_ID;
	}

	@Override
	public void onWebviewPrepared(IWebviewWrapper webWrapper) {
		String url = webWrapper.getUrl();
		
		boolean injectScale = true;
		if (url != null && !url.startsWith("file:///android_asset"))
		{
			String strippedUrl = WLUrlUtils.normalizeUrl(url);

			// Check if the page is a local resource URL.
			if (url.startsWith("file://"))
			{
				// Check if this page is one of the in-app pages.
				String urlWithAuthority = m_appManager.matchAppUrlIfLocal(url);
				// First match on the raw URL; a match that doesn't begin with it marks an in-app
				// page, otherwise the normalized URL gets a second try.
				if (urlWithAuthority != null && !urlWithAuthority.startsWith(url))
					injectScale = false;
				
				else
				{
					// Here the match must begin with the rebuilt file URL to skip injection.
					urlWithAuthority = m_appManager.matchAppUrlIfLocal("file://" + strippedUrl);
					if (urlWithAuthority != null && urlWithAuthority.startsWith("file://" + strippedUrl))
						injectScale = false;
				}
			}
		}
		
		if (injectScale)
		{
			webWrapper.sendJSCommand(String.format(Locale.US, ms_jsInjectScale, webWrapper.getWidth(), webWrapper.getHeight()));
		}
	}

	@Override
	public void onWebviewCreated(IWebviewWrapper webWrapper) {
	}

	@Override
	public void onWebviewDestroyed(IWebviewWrapper webWrapper) {
	}

	@Override
	public boolean isPermissionRequired() {
		return false;
	}

	@Override
	public int getRequiredDelayAfterActivation(IWebviewWrapper wrapper) {
		return 0;
	}

}
