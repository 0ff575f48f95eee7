/*
 * Drives one wrapped WebView's page lifecycle for the host. On each finished load it lets the
 * app's JavaScript plugins prepare the page and injects a final script. After a delay that adds up
 * the plugins' requested delays, it records the current app ID and params in static fields shared
 * by every instance. Only when this wrapper is the manager's current webview are those values sent
 * to the client, followed by a two-second resume that re-enables updates and fires a one-time
 * pageshow event; otherwise a blur is dispatched in the page. onPageStarted cancels that pending
 * work and disables updates again, and link clicks are split between the dialer, the webview
 * manager and in-place loading.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.WLUrlUtils;

import java.util.List;

class WLWebViewClient extends WebViewClient {
	private static final String TAG = "WLWebViewClient";

	
	/**
	 * Read once when the class loads, and injected after the plugins on every finished page.
	 */
	private final static String LAST_INJECT = WLHostUtils.readResource(R.raw.weblink_last_inject);
	private final String m_startURL = "";

	/**
	 * Static, so shared by all clients: it holds the ID recorded by whichever instance's delayed
	 * status task ran last, and stays empty until then.
	 */
	private static String m_lastCurrentAppID = "";
	private static String m_lastCurrentAppParams = "";

	private WLWebViewWrapper m_webviewWrapper;
	private String m_lastUrl = "";
	private WLAppManager m_appManager;
	private WLWebviewManager m_webviewManager;
	private Context m_context;
	/**
	 * Set once the synthetic pageshow has fired for the current page, and reset only when the URL
	 * without its '#' route changes, so in-page route changes don't fire it again.
	 */
	private boolean m_pageShowEventSent = false;

	public WLWebViewClient(WLWebViewWrapper webviewWrapper, Context context) {
		m_webviewWrapper = webviewWrapper;
		m_context = context;
		m_appManager = WLHost.getInstance().getAppManager();
		m_webviewManager = WLHost.getInstance().getWebviewManager();
	}

	private static String getUrlWthoutRoute(String url) {
		int index = url.indexOf('#');
		if (index != -1)
			return url.substring(0, index);
		return url;
	}

	static String getLastKnownCurrentAppID() {
		return m_lastCurrentAppID;
	}

	static String getLastKnownCurrentAppParams() {
		return m_lastCurrentAppParams;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MCSLogger.log(MCSLogger.eDebug, "====>", "onPageStarted: " + url);
		// A new load cancels any pending app status update and resume, so updates stay disabled
		// until the next onPageFinished schedules them again.
		m_handler.removeCallbacksAndMessages(null);
		WEBLINK.getInstance().setUpdatesEnabled(false);

		// reset the event indicator if the page changes
		if (!getUrlWthoutRoute(m_lastUrl).equals(getUrlWthoutRoute(url))) {
			m_pageShowEventSent = false;
		}

		// Stored after the comparison, which needs the previous value; shouldOverrideUrlLoading
		// also treats it as the current page.
		m_lastUrl = url;

	}

	/**
	 * Posted by resumeTheVideo; it re-enables the updates that onPageStarted disabled and hides
	 * the wait indicator.
	 */
	private final Runnable m_resumeVideo = new Runnable() {

		@Override
		public void run() {
			m_webviewWrapper.onPageLoaded();
			WEBLINK.getInstance().setUpdatesEnabled(true);
			WEBLINK.getInstance().hideWaitIndicator();
			
			sendOnPageShowEvent();
		}
	};

	/**
	 * Created without a Looper argument, so it binds to the constructing thread's looper;
	 * onPageStarted clears every pending callback on it, including both m_resumeVideo and the
	 * status task.
	 */
	private Handler m_handler = new Handler();

	public void resumeTheVideo() {
		// Queued again on each call; only onPageStarted removes pending runs.
		m_handler.postDelayed(m_resumeVideo, 2000);
	}
	
	/**
	 * Dispatches a bubbling, cancelable 'pageshow' DOM event through a javascript: URL, at most
	 * once per page because of the flag.
	 */
	private void sendOnPageShowEvent() {
		if(m_pageShowEventSent)
			return;
		
		m_pageShowEventSent = true;

		String payload = "(function(){" +
				"var event = document.createEvent('HTMLEvents');" +
				"event.initEvent('pageshow', true, true);"+
				"event.eventName = 'pageshow';"+
				"document.dispatchEvent(event);"+
			"}())";

		m_webviewWrapper.getWebView().loadUrl("javascript:" + payload);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		MCSLogger.log(MCSLogger.eDebug, "====>", "onPageFinished: " + url);
		// A mismatch is only logged; processing continues with the wrapper's own WebView.
		if (view != m_webviewWrapper.getWebView())
			MCSLogger.log(MCSLogger.eError, TAG, "Incorrect web view!");

		// Base of 1 ms plus each plugin's positive required delay, e.g. plugins asking for 300 and
		// 0 give 301 ms before the status task runs; zero or negative values add nothing.
		int delay = 1;
		
		m_webviewWrapper.setUrl(url);
		String appID = m_webviewWrapper.getAppID();
		// May be null, in which case only the final inject runs.
		List<IJavascriptProvider> jsPlugins = WLHost.getInstance().getPluginManager().getJavascriptPluginsForApp(appID);
		if (jsPlugins != null)
			for (IJavascriptProvider jsPlugin : jsPlugins)
			{
				jsPlugin.onWebviewPrepared(m_webviewWrapper);
				int requiredDelay = jsPlugin.getRequiredDelayAfterActivation(m_webviewWrapper);
				if (requiredDelay > 0)
					delay += requiredDelay;
			}
		
		// inject the last chunk of javascript into the webview after the plugins
		m_webviewWrapper.sendJSCommand(LAST_INJECT);	

		// if gone home flag is true, clear history
		if (m_webviewWrapper.m_goneHomeFlag) {
			// The flag is cleared right away, so only the first finished load after going home
			// drops the history.
			m_webviewWrapper.clearHistory();
			m_webviewWrapper.m_goneHomeFlag = false;
		} 
		
		// Runs after the accumulated plugin delay and decides which app this page belongs to.
		m_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				String home = m_webviewManager.getHomePage();
				if (home == null)
					home = "";

				String currAppUrl = m_appManager.getLocalURLForApp(home);
				if (url.equals(currAppUrl) || url.equals(home)) {
					m_webviewWrapper.setCurrentAppURLID("wlhome://");
					m_webviewWrapper.setCurrentAppParams("");
				} else {				
					// Params appended to home URL
					if (m_webviewWrapper.getCurrentAppURLID().equals("wlhome://")) {
						// use the absolute URL as the current app ID
						m_webviewWrapper.setCurrentAppURLID("wlhome://" + url);
						m_webviewWrapper.setCurrentAppParams("");
					} else {
						m_webviewWrapper.setCurrentAppParams("" + ";" + url);
					}
					
				}
				
				// The wrapper's own app ID wins; the URL-based ID set above is used only when that
				// is null or blank.
				m_lastCurrentAppID = m_webviewWrapper.getAppID();

				if (m_lastCurrentAppID == null
						|| m_lastCurrentAppID.trim().length() == 0) {
					m_lastCurrentAppID = m_webviewWrapper.getCurrentAppURLID();
				}

				m_lastCurrentAppParams = m_webviewWrapper
						.getCurrentAppParams();

				// Only the current webview reports status and resumes; any other wrapper
				// dispatches a 'blur' on window and a 'wlblur' carrying the end time on document.
				if (WLHost.getInstance().getWebviewManager()
						.getCurrentWebview() == m_webviewWrapper) {	
					
					// Send the current app status info to the client
					WEBLINK.getInstance().sendCommand(
							new SetCurrentAppCommand(m_lastCurrentAppID,
									m_lastCurrentAppParams));

					resumeTheVideo();
				} else {
					m_webviewWrapper.getWebView().loadUrl("javascript: (function(){"+
							"   window.dispatchEvent(new CustomEvent('blur', { detail:{isWLInitiated:true}}));"+
							"   document.dispatchEvent(new CustomEvent('wlblur', { detail: { endedTime: new Date() }}));"+
							"})()");
				}
			}
		}, delay);  

		// Called synchronously, before the delayed status task runs.
		m_webviewWrapper.onPageFinished();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Only this error overload reports cannot_load_app to the webview manager; the
		// request-based one below only calls the superclass.
		super.onReceivedError(view, errorCode, description, failingUrl);
		MCSLogger.log(MCSLogger.eDebug, TAG, "onReceivedError: " + description);

		WLHost.getInstance().getWebviewManager().getCurrentWebview();
		handleWebViewError();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		super.onReceivedError(view, request, error);
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request,
			WebResourceResponse errorResponse) {

	}

	private void handleWebViewError() {
		MCSLogger.log(TAG, "WebView error occurred");
		m_webviewManager.onWebviewError(m_webviewWrapper,
				WLWebviewManager.EWebAppError.cannot_load_app);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		MCSLogger.log(TAG, "onReceivedSslError! " + error.toString());

		// Every SSL error cancels the load; no path here proceeds.
		handler.cancel();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// True means the WebView must not load the URL itself; only the in-place case below
		// returns false.
		boolean retValue = true;
		// Comparing the normalized current and target URLs decides whether a known app URL is a
		// real change or the same page.
		String currentNormalizedUrl = WLUrlUtils.normalizeUrl(m_lastUrl);
		String overrideNormalizedUrl = WLUrlUtils.normalizeUrl(url);

		boolean isTelCall = (url != null && url.startsWith("tel:"));
		boolean handToManager = true;

		// tel: links open the dialer on devices with telephony, or show a toast otherwise; either
		// way the WebView doesn't load them.
		if (isTelCall) {
			// Ensure the device has telephony capabilities
			if (WEBLINK.getInstance()
					.getContext()
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				// Create intent using ACTION_DIAL instead of ACTION_CALL
				Intent intentDial = new Intent(Intent.ACTION_DIAL,
						Uri.parse(url));
				m_context.startActivity(intentDial);
			} else {
				String nonTelephony = WEBLINK.getInstance().getContext()
						.getResources()
						.getString(R.string.non_telephony);
				Toast.makeText(WEBLINK.getInstance().getContext(),
						nonTelephony, Toast.LENGTH_LONG).show();
			}
		} else {
			// known app URLs that change the app and non-http URLs are
			// handed to the webview manager; the rest load in the current view
			handToManager = false;

			if (url != null) {
				String urlLowerCase = url.toLowerCase();
				if (urlLowerCase.startsWith("http://")
						|| urlLowerCase.startsWith("https://")) {
					String currOverrideLocalUrl = url;

					// When the target is itself a registered app URL, it is handed over only if it
					// differs from the current page, so the same app stays in place.
					if (m_appManager.getAppInfo(currOverrideLocalUrl) != null) {
						if (!currentNormalizedUrl.equals(overrideNormalizedUrl)) {
							handToManager = true;
						}
					} else {

						// Otherwise the URL is mapped to a local app URL, and the manager takes it
						// if that mapped URL belongs to a registered app.
						currOverrideLocalUrl = m_appManager
								.getLocalURLForApp(url);
						if (currOverrideLocalUrl != null
								&& m_appManager
										.getAppInfo(currOverrideLocalUrl) != null) {
							handToManager = true;
						}
					}
				} else {
					// Non-http(s) schemes always go to the manager.
					handToManager = true;
				}
			} else {
				// A null URL also goes to the manager.
				handToManager = true;
			}

			if (handToManager) {
				m_webviewManager.openURL(url, m_webviewWrapper);
			} else {
				retValue = false;
			}
		}

		return retValue;
	}
}
