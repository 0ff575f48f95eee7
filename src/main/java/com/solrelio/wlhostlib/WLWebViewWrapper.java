/*
 * Hosts one app page in an Android WebView and bridges it to the host. createBrowser (reached from
 * onSetupView) builds a FrameLayout → RelativeLayout → WebView chain and configures it; until then
 * m_webView is null, and the methods that use it check for null first. openUrl, input events,
 * keyboard state, speech commands and settings broadcasts all reach the page as javascript: URLs,
 * with view work posted to the manager's handler. Listeners are read from a copy taken under the
 * object lock, so a callback can unregister without disturbing the loop. onActivate registers the
 * settings receiver once, and destroy detaches the clients and unregisters it.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EAppMode;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IWLWebviewNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.srmanager.SpeechParameter;
import com.solrelio.srmanager.grammar.EGrammarType;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.weblink.core.commandhandling.HideKeyboardCommand;
import com.solrelio.weblink.sdk.IWLSpeechRecognitionListener;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.WLEventUtils;
import com.solrelio.weblink.utils.WLUrlUtils;
import com.solrelio.wlhostlib.plugins.NotificationsPlugin;
import com.solrelio.wlsrmanager.interfaces.WLSpeechGrammar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WLWebViewWrapper implements NotificationsPlugin.INotificationListener, IWebviewWrapper
{
	/**
	 * Lets other components claim extra views as belonging to this wrapper; containsView asks each
	 * registered handler only after checking this wrapper's own three views.
	 */
	public static interface UIEventHandler
	{
		boolean containsView(View view);
	}
	
	private static final String TAG = "WLWebViewWrapper";
	
	static
	{
		// Done in a static initializer so it takes effect before this class creates any WebView or
		// calls CookieManager.getInstance().
		CookieManager.setAcceptFileSchemeCookies(true);
	}

	private AppInfo m_appInfo;
	private WebView m_webView = null;
	private RelativeLayout m_scrollView = null;
	private FrameLayout m_frameLayout = null;
	/**
	 * Set by onKeyboardStateChanged; together with m_keyboardOffset it decides whether drawing and
	 * touch coordinates are shifted.
	 */
	private boolean m_keyboardShown = false;
	/**
	 * Size passed to createBrowser; used for the exact measure pass when there is no root view and
	 * for the viewport meta tag in openUrl.
	 */
	int m_width = 0;
	int m_height = 0;
	/**
	 * Once onGoneHome sets this, nothing here clears it, so onGoBack goes home from then on
	 * instead of using WebView history.
	 */
	boolean m_goneHomeFlag = false;
	/**
	 * Starts as the bare home scheme; getActualCurrentAppIDWithParameters strips this prefix to
	 * get the app part.
	 */
	private String m_currentAppURLID = "wlhome://";
	/**
	 * When non-empty, its first character is dropped and the rest is taken as the app id with
	 * parameters.
	 */
	private String m_currentAppParams = "";
	private String m_url = null;
	/**
	 * Pixels the content moves up while the keyboard shows; drawing and touch only apply it when
	 * it is greater than zero.
	 */
	private int m_keyboardOffset = 0;
	private boolean m_isPageloaded = false;
	/**
	 * Guarded by this object's lock; readers go through getNotifications, which returns a copy.
	 */
	private ArrayList<IWLWebviewNotification> m_webviewNotifications = new ArrayList<IWLWebviewNotification>();
	private boolean m_isActivated = false;
	private boolean m_isReceiverRegistered = false;
	private boolean m_isInBackground = false;
	private String m_appID = null;
	/**
	 * Kept free of duplicates by addUIHandler; findViewHandler searches it in insertion order and
	 * stops at the first match.
	 */
	private ArrayList<UIEventHandler> m_uiHandlers = new ArrayList<WLWebViewWrapper.UIEventHandler>();
	private String m_defaultUserAgent;
	private String m_userAgent;
	/**
	 * WebView that last forwarded a key to the editor, so onEditTextChanged writes the edited text
	 * back to that view rather than to m_webView.
	 */
	private WebView m_webviewForKeyEvent = null;
	/**
	 * Name of the DOM CustomEvent fired for settings broadcasts; while it is null or empty,
	 * dispatchJavascriptEvent does nothing.
	 */
	private String m_javaScriptOnChangeSettingEventName;
	
	/**
	 * The broadcast receiver for JS messages
	 */
	private BroadcastReceiver m_messageReceiverJS = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Compared without regard to case; any other action, including the animation-mode one
			// also registered in onActivate, falls through without effect.
			if (action.equalsIgnoreCase("onChangedSettings"))
			{
				String strSettings = intent.getStringExtra("settings");
				// Trimming makes a whitespace-only extra count as missing, so no event is
				// dispatched for it.
				String strSettingsParam = strSettings == null ? "" : strSettings.trim();
				
				if (strSettingsParam.length() > 0)
				{
					dispatchJavascriptEvent(m_javaScriptOnChangeSettingEventName, strSettingsParam);
				}
			}			
		}
	};

	/**
	 * Builds a javascript: URL that runs JSON.parse on the detail inside a single-quoted literal,
	 * so WLHostUtils escapes it first, and the detail must be valid JSON for the page to parse it.
	 * Example: name "settingsChanged" with detail {"a":1} dispatches a CustomEvent on document
	 * whose detail is the object {a:1}.
	 */
	private void dispatchJavascriptEvent(String jsEventName, String jsonDetail)
	{
		if(jsEventName == null ||
		   jsEventName.isEmpty() ||
		   m_webView == null)
			return;
		
		String jsFunc = "javascript: (function(){" +
				   "var event = new CustomEvent('"+jsEventName+"', {detail: JSON.parse('"+WLHostUtils.escapeJavaScriptFunctionParameter(jsonDetail)+"')}); " +
			       "document.dispatchEvent(event);})()";
		m_webView.loadUrl(jsFunc);
	}
	
	public void setJavaScriptOnChangeSettingEventName(String name)
	{
		m_javaScriptOnChangeSettingEventName = name;
	}
	
	/**
	 * Moves the existing outer frame under a new root: it is detached from any other ViewGroup
	 * parent, inserted at index 0 so it sits beneath views already in the root, and sized to fill
	 * it. When the frame already belongs to this root, or createBrowser has not run yet, it only
	 * logs.
	 */
	public void setRootView(FrameLayout rootView)
	{
		if(m_frameLayout != null)
		{
			ViewParent parent = m_frameLayout.getParent();
			if(parent != rootView)
			{
				if(parent instanceof ViewGroup)
				{
					ViewGroup group = (ViewGroup) parent;
					group.removeView(m_frameLayout);
				}
				
				rootView.addView(m_frameLayout, 0,
					new android.widget.FrameLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
				rootView.requestLayout();
			}
			else
			{
				MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "setRootView: same root parent.");
			}
			
		}
		else
		{
			MCSLogger.log(MCSLogger.ELogType.eError, TAG, "setRootView: null scroll view!");
		}
	}
	
	/**
	 * Raises this wrapper's frame above sibling webviews in the shared root, notifies listeners,
	 * and registers the receiver for both actions. m_isReceiverRegistered keeps the pair from
	 * being registered twice with the application and is reset only by destroy.
	 */
	public synchronized void onActivate()
	{
		m_isActivated = true;
		FrameLayout frameLayout = m_frameLayout;
		FrameLayout rootView = m_webviewManager.getRootView();
		if (rootView != null && frameLayout != null)
		{
			frameLayout.bringToFront();
			rootView.requestLayout();
			rootView.invalidate();
		}
		else
		{
			MCSLogger.log(MCSLogger.ELogType.eError, TAG, "onActivate: " + m_url);
		}

		// Iterates a copy, so a listener can unregister itself from inside onActivated.
		for(IWLWebviewNotification notification : getNotifications())
		{
			notification.onActivated(this);
		}
		
		if(!m_isReceiverRegistered)
		{
			m_isReceiverRegistered = true;
			WLHost.getInstance().getApplication().registerReceiver(m_messageReceiverJS, new IntentFilter("onChangedAnimationMode"));
			WLHost.getInstance().getApplication().registerReceiver(m_messageReceiverJS, new IntentFilter("onChangedSettings"));
		}
	}
	
	/**
	 * Only clears the flag and notifies listeners; the frame stays in the root and the receiver
	 * stays registered until destroy.
	 */
	public synchronized void onDeactivate()
	{
		m_isActivated = false;

		for(IWLWebviewNotification notification : getNotifications())
		{
			notification.onDeactivated(this);
		}
	}
	
	@Override
	public void onEditTextChanged(final String text)
	{
		// Targets the WebView that last sent a key to the editor through onKeyEvent, or m_webView
		// if none has, and passes the escaped text to WebLink.setKeyboardText.
		final WebView webView = m_webviewForKeyEvent != null ? m_webviewForKeyEvent : m_webView; 
		if (webView != null)
		{			
			String command = "javascript:WebLink.setKeyboardText('" + WLHostUtils.escapeJavaScriptFunctionParameter(text) + "')";
			webView.loadUrl(command);
			
		}
	}
	
	// HOST VR integration
	private static final String SR_PHRASE_GO_BACK = "go back";
	private static final String SR_PHRASE_GO_HOME = "go home";
	/**
	 * Makes openUrl install the home-page grammar and listener at most once per wrapper.
	 */
	private boolean m_isVRRegisteredForHomePage = false;
	
	private WLAppManager m_appManager = null;
	private WLWebviewManager m_webviewManager = null;
	private Handler m_handler = null;
	private Context m_context = null;
	private boolean m_isBackgroundApp;
	
	/**
	 * Package-private; takes the shared managers, handler and context from the WLHost singleton,
	 * so WLHost must already be set up. The handler is where this class posts its view work.
	 */
	WLWebViewWrapper()
	{
		m_appManager = WLHost.getInstance().getAppManager();
		m_webviewManager = WLHost.getInstance().getWebviewManager();
		
		m_handler = m_webviewManager.getHandler();
		m_context = m_webviewManager.getContext();
	}
	
	/**
	 * Runs under the object lock. In render mode 2 it refuses to build without a root view, which
	 * leaves m_webView null until a later call finds one.
	 */
	void onSetupView(int width, int height)
	{
		synchronized(this)
		{
			// Render mode 2 needs a root view to set up the browser
			if (m_webviewManager.getRenderMode() == 2 && m_webviewManager.getRootView() == null)
			{
				MCSLogger.log(TAG, "onSetupView: not setting up!");
			}
			else
			{
				createBrowser(WLHost.getInstance().getApplication(), m_webviewManager.getRootView(), width, height, false);
			}
		}		
	}
	
	/**
	 * Setup the native views for Webkit browser.
	 */
	@SuppressLint("NewApi")
	void createBrowser(Context context, FrameLayout root, int width, int height, boolean create3dWidget)
	{
		// Uses the root's context for the layouts when there is one, while the WebView is always
		// built with the application context.
		Context appContext = ((root == null) || (root.getContext() == null)) ? context : root.getContext();
		FrameLayout frameLayout = new FrameLayout(appContext);
		RelativeLayout scrollView = new RelativeLayout(appContext);
		WebView webView = new WebView(appContext.getApplicationContext());

		// Set local values
		m_width = width;
		m_height = height;

		// allow cookies
		CookieManager.getInstance().setAcceptCookie(true);
		
		// Third-party cookie acceptance is set per WebView and exists only from API 21, so older
		// devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// Set the views layouts
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
        // With no parent, nothing would lay these views out, so each is measured and placed at
        // exactly width×height. For example, 800×480 gives every view bounds (0,0,800,480), which
        // is the size frameLayout.draw uses in onRenderContents.
        if (root == null)
        {
        	// Force the layout size, no need to wait for first measure
        	int widthSpec = View.MeasureSpec.makeMeasureSpec(m_width, View.MeasureSpec.EXACTLY);
        	int heightSpec = View.MeasureSpec.makeMeasureSpec(m_height, View.MeasureSpec.EXACTLY);
        	frameLayout.measure(widthSpec, heightSpec);
        	frameLayout.layout(0, 0, frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight());
        	scrollView.measure(widthSpec, heightSpec);
        	scrollView.layout(0, 0, scrollView.getMeasuredWidth(), scrollView.getMeasuredHeight());
        	webView.measure(widthSpec, heightSpec);
        	webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        }
        
        // containsViewInternal checks this nesting, and onKeyboardStateChanged relies on the
        // WebView's RelativeLayout params, which are MarginLayoutParams.
        frameLayout.addView(scrollView);
        scrollView.addView(webView);
        
        if (root != null)
        {
        	// Index 0 puts the new frame beneath views already in the root; onActivate later
        	// brings the active one to the front.
        	root.addView(frameLayout, 0, new android.widget.FrameLayout.LayoutParams(
        			android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
        			android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        	
        	root.requestLayout();
        }
        
    	// mainActivity is true here, so a URL already stored by openUrl is loaded as soon as the
    	// views are wired.
    	setupViewInternal(appContext, frameLayout, scrollView, webView, true);
	}
	
	/**
	 * Returns this wrapper's own outer frame, not the manager's shared root; it stays null until
	 * createBrowser has run.
	 */
	@Override
	public FrameLayout getRootView()
	{
		return m_frameLayout;
	}
	
	/**
	 * Setup the Webkit views.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupViewInternal(Context context, FrameLayout frameLayout, RelativeLayout scrollView, WebView webView, boolean mainActivity)
	{
		// Publishes the three views under the lock, then attaches clients and plugins before the
		// first load, so the client sees every page event.
		synchronized (this)
		{
			m_frameLayout = frameLayout;
			m_scrollView = scrollView;
			m_webView = webView;
			
			// Setup the default web view settings
			WebSettings webSetting = setupWebViewSettings(m_webView);
			
			// Get the default user agent string
			m_defaultUserAgent = webSetting.getUserAgentString();

			// Register our webViewCallback, it monitors web loading progress and events.
			m_webView.setWebViewClient(new WLWebViewClient(this, m_context));
			// Register out webChromeClient, overrides default javascript onAlert event.
			m_webView.setWebChromeClient(new WLWebChromeClient());
			// Disable long clicks and HapticFeedback on this view.
			m_webView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// Consuming the long press keeps the WebView's own long-press handling from
					// running.
					return true;
				}
			});
			m_webView.setLongClickable(false);
			m_webView.setHapticFeedbackEnabled(false);
			
			// The lookup uses m_appID as it is at this moment, so the providers that get
			// onWebviewCreated depend on setAppID having been called first.
			String appId = getAppID();
			List<IJavascriptProvider> jsProviders = WLHost.getInstance().getPluginManager().getJavascriptPluginsForApp(appId);
			if(jsProviders != null)
			{
				for (IJavascriptProvider jsProvider : jsProviders) 
				{
					jsProvider.onWebviewCreated(this);
				}
			}
			
			m_webView.requestFocus();
			
			// A URL stored earlier by openUrl loads now with the agent chosen there; with none
			// stored, the first load comes from a later openUrl.
			if (mainActivity && getUrl() != null)
			{
				String userAgent = m_userAgent == null ? m_defaultUserAgent : m_userAgent;
				
				m_webView.getSettings().setUserAgentString(userAgent);
				m_webView.loadUrl(getUrl());
			}
		}
	}
	
	/**
	 * Static so that any WebView can be given the same configuration. It returns the settings
	 * object so callers can read values such as the default user agent. The transparent background
	 * lets whatever lies beneath the view show through.
	 */
	public static WebSettings setupWebViewSettings(WebView webView)
	{
		// Setup the default web view settings
		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		// setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			webSetting.setAllowUniversalAccessFromFileURLs(false);
		}
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setDatabaseEnabled(true);
		webSetting.setGeolocationDatabasePath(webView.getContext().getFilesDir().getPath());
		webSetting.setDatabasePath(webView.getContext().getFilesDir().getPath());
		webSetting.setDomStorageEnabled(true);
		webSetting.setGeolocationEnabled(true);
		webSetting.setAppCacheEnabled(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setAllowFileAccessFromFileURLs(false);
		webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setDisplayZoomControls(false);
		
		webView.setHorizontalScrollBarEnabled(false);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		return webSetting;
	}
	
	boolean canRenderContents()
	{
		// True only after createBrowser and the first onPageLoaded; nothing here resets
		// m_isPageloaded, so later navigations keep rendering.
		return m_frameLayout != null && m_isPageloaded;
	}

	/**
	 * Draws the frame into a canvas supplied by the caller and returns whether it drew anything.
	 */
	boolean onRenderContents(Canvas canvas)
	{
		boolean canRender = canRenderContents();
		if(canRender)
		{
			boolean canvasSaved = false;
			// Outside render mode 2, an open keyboard shifts the drawing up by the offset; for
			// example, offset 300 puts page y 300 at canvas y 0. In render mode 2,
			// onKeyboardStateChanged moves the view with layout margins instead. save/restore keep
			// the shift inside this call.
			if(m_keyboardShown && m_keyboardOffset > 0 && m_webviewManager.getRenderMode() != 2)
			{
				// fill the whole canvas, otherwise ther might be some
				// content left from before when the keyboard is opened
				// we will use dark gray, which is what the keyboard background
				// is set to
				canvasSaved = true;
				canvas.save();
				canvas.drawColor(0xFF20252D);
				canvas.translate(0, -m_keyboardOffset);
			}
			m_frameLayout.draw(canvas);
			
			String curUrl = m_webView.getUrl();	
			// lastDrawnURL is static, so this logs whenever the drawn URL differs from the last
			// one drawn by any wrapper.
			if (curUrl != null && (lastDrawnURL.compareToIgnoreCase(curUrl) != 0))
			{
				MCSLogger.log(MCSLogger.eInfo, TAG, "curUrl: " + curUrl);
				lastDrawnURL = curUrl;
			}
			
			if(canvasSaved)
			{
				canvas.restore();
			}
		}
		
		return canRender;
	}
	
	/**
	 * Routes a touch to the given WebView or, when view is not a WebView, to m_webView. With the
	 * keyboard open, WLEventUtils builds a copy moved by the keyboard offset to match the drawing
	 * shift. Only that copy is recycled at the end, because this method created it; the caller's
	 * event is left alone.
	 */
	void onTouchEvent(MotionEvent event, View view)
	{
		WebView webView = view instanceof WebView ? (WebView)view : m_webView;
		if(webView != null)
		{
			MotionEvent mtEvent = null;
			if(m_keyboardShown && m_keyboardOffset > 0)
			{
				mtEvent = WLEventUtils.createMotionEvent(event, 0, m_keyboardOffset);
				event = mtEvent;
			}
			
			float xPos = event.getX();
			float yPos = event.getY();
			
			// Below API 21, move, down and up go to WebLink.onEvent with the point repeated three
			// times; any other action, such as cancel, is still dispatched natively.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			{
				// Below API 21 the touch move/start/end events are passed to WebLink JS as "touch*" events.
				String event_name = null;

				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					event_name = "touchmove";
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					event_name = "touchstart";
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					event_name = "touchend";
				}

				if(event_name != null)
				{
					String command = "javascript:WebLink.onEvent('" + event_name + "', " + xPos + ", " + yPos + ", " + xPos + ", " + yPos + ", " + xPos + ", " + yPos + ")";
					webView.loadUrl(command);
				}
				else 
				{
					webView.dispatchTouchEvent(event);
				}
			}
			else
			{
				webView.dispatchTouchEvent(event);
			}

			// Runs on every API level after dispatch and uses the shifted coordinates when the
			// keyboard is open.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// Some text input elements only display a keyboard if the JavaScript click function is executed, so it is executed on their behalf.
				String input_command = "javascript:WebLink.checkForKeyboardInput(" + xPos + "," + yPos + ")";
				webView.loadUrl(input_command);
			}
			
			if(mtEvent != null)
			{
				mtEvent.recycle();
			}
		}
	}
	
	/**
	 * D-pad and enter/center keys become WebLink.keyboardEvent calls with a numeric code: down
	 * sends keydown, up sends keyup then keypress, and other actions send nothing. Every other key
	 * is handed to the manager's editor, and the WebView is remembered so onEditTextChanged can
	 * return the resulting text to it.
	 */
	void onKeyEvent(KeyEvent event, View view)
	{
		WebView webView = view instanceof WebView ? (WebView)view : m_webView;
		if(webView != null)
		{
			switch(event.getKeyCode())
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			{
				int nKey;
				switch (event.getKeyCode())
				{
				case KeyEvent.KEYCODE_DPAD_LEFT:
					nKey = 18;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					nKey = 19;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					nKey = 20;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					nKey = 21;
					break;
				case KeyEvent.KEYCODE_ENTER:
					nKey = 13;
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					nKey = 4;
					break;
				default:
					nKey = 0;
				}
				
				if(event.getAction() == KeyEvent.ACTION_DOWN)
				{
					String input_command = "javascript:WebLink.keyboardEvent('keydown'," + nKey + ");";
					webView.loadUrl(input_command);
				}
				else if(event.getAction() == KeyEvent.ACTION_UP)
				{
					String input_command = "javascript:WebLink.keyboardEvent('keyup'," + nKey + ");";
					webView.loadUrl(input_command);
					input_command = "javascript:WebLink.keyboardEvent('keypress'," + nKey + ");";
					webView.loadUrl(input_command);
				}
				break;
			}
			
			default:
				if(m_keyboardShown && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
				{
					WEBLINK.getInstance().sendCommand(new HideKeyboardCommand());
				}
				else
				{
					// forward the event to the editor for processing
					m_webviewForKeyEvent = webView;
					m_webviewManager.getEditor().dispatchKeyEvent(event);
				}
			}
		}
	}
	
	/**
	 * Uses WebView history only when there is a back entry and the home flag is clear; otherwise,
	 * including when no WebView exists yet, the manager goes home. Any load in progress is stopped
	 * before navigating.
	 */
	void onGoBack()
	{
		if(m_webView != null && m_webView.canGoBack() && !m_goneHomeFlag)
		{
			m_webView.stopLoading();
			m_webView.goBack();
		}
		else
		{
			m_webviewManager.goHome();
		}
	}
	
	/**
	 * Does nothing when there is no forward history; unlike onGoBack, it has no fallback.
	 */
	void onGoForward()
	{
		if(m_webView != null && m_webView.canGoForward())
		{
			m_webView.stopLoading();
			m_webView.goForward();
		}
	}
	
	/**
	 * Records the state on the caller's thread. In render mode 2 the margin change is posted to
	 * the handler: a negative top and an equal positive bottom move the WebView up while keeping
	 * its height. For example, offset 300 gives top −300 and bottom 300. The fields are read when
	 * the runnable runs, so a state change made before then is the one applied.
	 */
	void onKeyboardStateChanged(boolean isShown)
	{
		m_keyboardShown = isShown;
		if(m_webView != null && m_webviewManager.getRenderMode() == 2)
		{
			m_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_webView.getLayoutParams();
					if (params != null)
					{
						params.setMargins(0, m_keyboardShown ? -m_keyboardOffset : 0, 0, m_keyboardShown ? m_keyboardOffset : 0);
						m_webView.setLayoutParams(params);
					}
				}
			});
		}
	}
	
	String getActualCurrentAppIDWithParameters()
	{
		return  (m_currentAppParams != null && !m_currentAppParams.isEmpty()) ? m_currentAppParams.substring(1) :		
				(m_currentAppURLID.equals("wlhome://") ? m_webviewManager.getHomePage() : m_currentAppURLID.substring("wlhome://".length()));
	}
	
	public String getActualCurrentAppID()
	{
		String appNameWithParams = getActualCurrentAppIDWithParameters();
		// Converts through the app manager only when there is text; null or empty passes through
		// unchanged.
		return (appNameWithParams != null && !appNameWithParams.isEmpty()) ?  m_appManager.URLToAppID(appNameWithParams) : appNameWithParams;
	}
	
	/**
	 * Sets the flag first, then builds a listener, installs a local grammar from makeAppsVRPhrases
	 * and registers the listener. The listener posts its actions to the handler and applies them
	 * to whichever webview is current at that time, not necessarily this one.
	 */
	void registerVRForHomePage()
	{
		m_isVRRegisteredForHomePage = true;
        IWLSpeechRecognitionListener voiceListener = new IWLSpeechRecognitionListener(){

			@SuppressLint("DefaultLocale") @Override
            public void onIntentRecognized(SpeechIntent intent, double confidence)
            {
                try
                {
                	    // The top-level parameter name carries the recognized tag and is matched
                	    // in lower case against the two fixed phrases of the actionNoObject rule.
                	    if(intent.getParameters() != null)
                        {
                	    	
                	    	if(intent.getParameters().getName() != null && intent.getParameters().getName().toLowerCase().equals(SR_PHRASE_GO_BACK))
                	    	{
                	    		m_handler.post(new Runnable(){

									@Override
									public void run() {
										WLWebViewWrapper appWebview = m_webviewManager.getCurrentWebview();
										if (appWebview != null)
											appWebview.onGoBack();
									}
	                	    		
	                	    	});
                	    		return;
                	    	}
                	    	else if(intent.getParameters().getName() != null && intent.getParameters().getName().toLowerCase().equals(SR_PHRASE_GO_HOME))
                	    	{
                	    		m_handler.post(new Runnable(){

        							@Override
        							public void run() {
        								m_webviewManager.goHome();
        							}
                	    		
                	    		});
                	    		return;
                	    	}
                	    	
                	    	// Each sub-parameter named action or object, matched in lower case,
                	    	// supplies the name of its first child; a later one overwrites an
                	    	// earlier one.
                	    	Iterator<SpeechParameter> it = intent.getParameters().getSubParameters().iterator();
                	    	
                	    	String action = null, AppName = null;

                	    	while(it.hasNext())
                	    	{
                	    		SpeechParameter spCurParam = it.next();
                	    		String strParam = spCurParam.getSubParameters().get(0).getName();
                	    		
                	    		if(spCurParam.getName().toLowerCase().equals("action"))
                	    		{
                	    			action = strParam;
                	    		}
                	    		else if(spCurParam.getName().toLowerCase().equals("object"))
                	    		{
                	    			AppName = strParam;
                	    		}
                	    	}   
                	    		                	    	
                	    	// Exceptions anywhere in this parsing land in the catch below, which
                	    	// only logs them.
                	    	if(action.toLowerCase().equals("launch"))
                	    	{     
                	    		// The location is looked up on the recognizer's callback thread;
                	    		// only the navigation, done by assigning window.location in the
                	    		// current page, is posted.
                	    		final String url = m_appManager.findAppLocationByAppName(AppName);
                	    		m_handler.post(new Runnable(){

        							public void run() {
        								WLWebViewWrapper appWebview = m_webviewManager.getCurrentWebview();
        								if (appWebview != null)
        									appWebview.getWebView().loadUrl("javascript: window.location=\""+url+"\";");
        							}
                	    		
                	    		});
                	    	}
                        }
                }
                catch(Exception e)
                {
                	MCSLogger.log(MCSLogger.eError, TAG, "Launch app by VR failed");
                }
                // Reached only for launch or unmatched intents, because the go back and go home
                // branches return before it.
                MCSLogger.log(MCSLogger.eInfo,TAG,intent.getRecognizedText());                
            }
            
            @Override
            public void OnFreeSpeechRecognized(String recognizedText) {}
		};

		WLSpeechGrammar grammar = new WLSpeechGrammar();
		String grammarContent = makeAppsVRPhrases();
		grammar.setContent(grammarContent);
		grammar.setGrammarType(EGrammarType.GT_LocalGrammar);
		WLAndroidSpeechRecognition.getInstance().addGrammar(grammar);		
		WLAndroidSpeechRecognition.getInstance().registerRecognizedNotifications(voiceListener);
	}

	/**
	 * Builds an SRGS XML grammar whose root accepts either "go back" / "go home" or
	 * "Launch"/"Start" followed by an app name, each name tagged with itself. Collections.sort
	 * reorders the list returned by the app manager in place. When that list is empty, the local
	 * list is not read either, and the object rule's inner one-of is left empty.
	 */
	private String makeAppsVRPhrases() {
		String appNames = "";
		
		List<AppInfo> allApps = m_appManager.getApplications();
		if(allApps.size() > 0)
		{
			// Sort the apps by their index
			Collections.sort(allApps, new Comparator<AppInfo>() {
				public int compare(AppInfo app1,
						AppInfo app2) {

					if (app1.getIndex() > app2.getIndex()) {
						return 1;
					}

					if (app1.getIndex() < app2.getIndex()) {
						return -1;
					}
					
					return 0;
				}
			});
			
			for(AppInfo app : allApps)
			{
				// Non-native apps are always added; native ones are skipped when they cannot
				// activate or have an empty name.
				if (app.isNativeApp() && (!app.getCanActivate() || app.getName().isEmpty()))
					continue;
				
				// Names sit inside CDATA, so characters like & or < need no escaping.
				appNames += "<item><![CDATA["+app.getName()+"]]><tag><![CDATA["+app.getName()+"]]></tag></item>";
			}
			
			for(DebugAppInfo app : m_appManager.getLocalApplicationsList())
			{
				if(app.m_isValid)
				{
					appNames += "<item><![CDATA["+app.m_name+"]]><tag><![CDATA["+app.m_name+"]]></tag></item>";
				}
			}
		}

		String srgsGrammar =
			"<grammar xmlns=\"http://www.w3.org/2001/06/grammar\" xml:lang=\"en\" " +
        	"        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
        	"         xsi:schemaLocation=\"http://www.w3.org/2001/06/grammar                              " +
        							 	"http://www.w3.org/TR/speech-grammar/grammar.xsd\" " +
        	"        version=\"1.0\" mode=\"voice\" root=\"command\">"+
		
	
			//All Commands
			"<rule id=\"command\" scope=\"public\">" +
			"   <one-of>" +
			"   <item><ruleref uri=\"#actionNoObject\"/></item>" +	
			"   <item><ruleref uri=\"#action\"/> <ruleref uri=\"#object\"/> </item>" +
			"   </one-of>" +
			"</rule>" +
			
															
			//Action commands
			"<rule id=\"action\" scope=\"public\">" +
			
			"    <one-of>" +
			"        <item> Launch <tag> launch </tag></item>" +
			"        <item> Start <tag> launch </tag></item>" +
			"    </one-of>" +
			
			"    <tag>action</tag>" +
			"</rule>" +
			
			
			//Object commands
			"<rule id=\"object\" scope=\"public\">" +
			 "  <one-of>" +
			 "      <item>" +
			 "          <one-of>" +
			appNames +
			 "         </one-of>" +
			 "      </item>" +
			 "  </one-of>" +
			 "  <tag>object</tag>" +
			"</rule>" +
			
			"<rule id=\"actionNoObject\" scope=\"public\">" +
			"   <one-of>" +
			"       <item> Go back <tag>go back</tag></item>" +
			"       <item> Go home <tag>go home</tag></item>" +
			"   </one-of>" +
			"</rule>" +
			
		"</grammar>";		

		MCSLogger.log(MCSLogger.eInfo, TAG, srgsGrammar);
		return srgsGrammar;

	}
		
	/**
	 * First, on a URL matching the home page, it sets up home-page speech once. Then it either
	 * navigates, or, if the page is already open, only marks it loaded and signals focus. The home
	 * match is a prefix test in either direction on normalized URLs.
	 */
	void openUrl(String url, String userAgent)
	{
		final String homePage = WLUrlUtils.normalizeUrl(m_webviewManager.getHomePage());
		String urlNormalized = WLUrlUtils.normalizeUrl(url);
		// Check if the URL is the home page
		if (urlNormalized != null && homePage != null)
		{
			if (urlNormalized.startsWith(homePage) || homePage.startsWith(urlNormalized))
			{
				MCSLogger.log(MCSLogger.eDebug, TAG, "Opening the home page!");
				if(WLAndroidSpeechRecognition.getInstance() != null)
				{
					// register the home page VR only once
					if(!m_isVRRegisteredForHomePage)
					{
						WLAndroidSpeechRecognition.setAppID("wlhome://");
			        	registerVRForHomePage();
					}
				}
			}
		}
		
		// Check if the app needs to be openned
		String currentUrl = getUrl();
		boolean isOpenned = TextUtils.equals(url, currentUrl) || (currentUrl != null && currentUrl.startsWith(url));
		if (!isOpenned)
		{
			// The URL and agent are stored even when there is no WebView yet, so setupViewInternal
			// can load them once the browser exists.
			setUrl(url);
			if (userAgent == null || userAgent.isEmpty())
				userAgent = m_defaultUserAgent;

			m_userAgent = userAgent;
			if (m_webView != null)
			{
				final String theUserAgent = userAgent;
				// Posted because it touches the WebView. If a page was showing, it gets blur,
				// wlblur and unload events after stopLoading. The new agent is then set and a
				// viewport tag registered with the wrapper's size, e.g.
				// "width=800,height=480,...", before the load.
				m_handler.post(new Runnable()
				{
					public void run()
					{
						String currentAppUrl = m_webView.getUrl();
						m_webView.stopLoading();
						
						if (currentAppUrl != null)
						{
							String code = "javascript: (function(){" +
										  "   window.dispatchEvent(new CustomEvent('blur', { detail:{isWLInitiated:true}}));" +
										  "   document.dispatchEvent(new CustomEvent('wlblur', { detail: { endedTime: new Date() }}));" +
										  "})()";
							m_webView.loadUrl(code);

							code = "javascript: (function(){ "+ "window.dispatchEvent(new CustomEvent('unload', { detail:{isWLInitiated:true}}));})()";
							m_webView.loadUrl(code);
						}
						
						m_webView.getSettings().setUserAgentString(theUserAgent);
						
						Map<String,String> params = new HashMap<String,String>();
						params.put("content", "width=" + m_width + ",height=" + m_height + ",target-densitydpi=device-dpi,user-scalable=no");
						// getUrl is read when the runnable runs, normally returning the URL that
						// setUrl stored above.
						m_appManager.updateMetaTagInject(getUrl(), "viewport", params);
						m_webView.loadUrl(url);
					}
				});
			}
		}
		else if (m_webView != null)
		{
			// For an already-open page: marks it loaded so it can render, then fires focus and
			// wlfocus, the counterparts of the events sent when leaving a page.
			m_handler.post(new Runnable()
			{
				public void run()
				{
					onPageLoaded();
					String code = "javascript: (function(){" +
								  "   window.dispatchEvent(new CustomEvent('focus', { detail:{isWLInitiated:true}}));" +
								  "   document.dispatchEvent(new CustomEvent('wlfocus', { detail: { endedTime: new Date() }}));" +
								  "})()";
					m_webView.loadUrl(code);
				}
			});
		}
	}
	
	// IWebviewWrapper implementation
	@Override
	public void setKeyboardOffset(int offset)
	{
		// Only stored here; it takes effect on the next draw, touch or keyboard state change.
		m_keyboardOffset = offset;
	}
	
	@Override
	public boolean isKeyboardShown()
	{
		return m_keyboardShown;
	}

	@Override
	public WebView getWebView()
	{
		return m_webView;
	}

	@Override
	public String getUrl()
	{
		return m_url;
	}
	
	/**
	 * Set the url of the current app.
	 */
	void setUrl(String url)
	{
		m_url = url;
	}
	
	void setCurrentAppURLID(String id)
	{
		m_currentAppURLID = id;
	}

	String getCurrentAppURLID()
	{
		return m_currentAppURLID;
	}
	String getCurrentAppParams()
	{
		return m_currentAppParams;
	}
	
	void setCurrentAppParams(String currentAppParams)
	{
		m_currentAppParams = currentAppParams;
	}	
	
	@Override
	public void onNotificationClicked()
	{
		// Brings this wrapper forward through the manager, the same path as bringWindowToFocus.
		m_webviewManager.activateWebview(this);
	}
	
	/**
	 * Static and shared by all wrappers; used only for the URL log in onRenderContents.
	 */
	private static String lastDrawnURL = "";
	
	/**
	 * Callback type, to notify the callers that the web page is loaded.
	 */
	public synchronized void onPageLoaded()
	{
		// Set even while inactive, so a later activation can draw at once; only an active wrapper
		// asks the shared root to lay out and redraw.
		m_isPageloaded = true;
		
		if(m_isActivated)
		{
			if (m_webviewManager.getRootView() != null)
			{
				m_webviewManager.getRootView().requestLayout();
				m_webviewManager.getRootView().invalidate();
			}
		}
		else 
		{
			MCSLogger.log(TAG, "onPageLoaded while in background!");
		}
	}
	
	WLAppManager getAppManager()
	{
		return m_appManager;
	}

	/**
	 * Stores the app info and background flag before asking the manager to open the URL, then
	 * works out background permission from the app's modes.
	 */
	void initForApp(AppInfo appInfo, String url, boolean isInBackground)
	{
		m_appInfo = appInfo;
		m_isInBackground = isInBackground;
		m_webviewManager.tryOpenUrl(url, this, isInBackground);
				
		prepareWebview();
	}

	/**
	 * Resets the background flag, then sets it only if the app lists at least one mode (whether
	 * EAppMode recognises it or not) and its info allows background. Each mode name that EAppMode
	 * recognises goes to applyAppMode.
	 */
	private void prepareWebview()
	{
		m_isBackgroundApp = false;
		m_appModes = getAppModes();

		if (m_appModes != null)
		{
			for (String appModeString : m_appModes)
			{
				int appMode = EAppMode.nameToInt(appModeString);

				if (appMode != EAppMode.NONE)
				{
					applyAppMode(appMode);
				}
			}

			if (m_appModes.size() > 0 && m_appInfo != null && m_appInfo.allowBackground())
			{
				m_isBackgroundApp = true;	
			}
		}
	}
	
	private void applyAppMode(int nAppMode)
	{
	}
	
	private List<String> m_appModes;
		
	/**
	 * Returns null when no app info has been set; prepareWebview then treats the app as having no
	 * modes.
	 */
	synchronized List<String> getAppModes()
	{
		if(m_appInfo != null)
			return m_appInfo.getModes();
		
		return null;
	}
	
	void onGoneHome()
	{
		m_goneHomeFlag = true;
	}
	
	@Override
	public String getAppID()
	{
		return m_appID;
	}
	
	void setAppID(String appID)
	{
		m_appID = appID;
	}

	@Override
	public void sendJSCommand(String command)
	{
		if(m_webView != null)
		{
			// Adds the scheme only when it is missing, so "foo()" and "javascript:foo()" run the
			// same; before the WebView exists, the command is dropped.
			if(!command.startsWith("javascript:"))
			{
				command = "javascript:" + command;
			}
			
			m_webView.loadUrl(command);
		}
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void registerJavascriptInterface(Object obj, String name)
	{
		// Calling this before createBrowser drops the object, because there is no WebView to
		// attach it to.
		if(m_webView != null)
		{
			m_webView.addJavascriptInterface(obj, name);
		}
	}

	@Override
	public void bringWindowToFocus()
	{
		m_webviewManager.activateWebview(this);
	}

	@Override
	public int getWidth()
	{
		return m_width;
	}

	@Override
	public int getHeight()
	{
		return m_height;
	}

	@Override
	public boolean containsView(Object view)
	{
		// Checks identity against this wrapper's three views first, then asks the registered
		// handlers; null and non-View objects always give false.
		boolean isNativeView = containsViewInternal(view);
		
		if(!isNativeView)
		{
			// try and check among the registered handlers
			UIEventHandler handler = findViewHandler(view);
			isNativeView = (handler != null);
		}
		
		return isNativeView;
	}
	
	private UIEventHandler findViewHandler(Object view)
	{
		UIEventHandler handler = null;
		if(view != null && (view instanceof View))
		{
			View uiView = (View)view;
			for(UIEventHandler curHandler : m_uiHandlers)
			{
				if(curHandler.containsView(uiView))
				{
					handler = curHandler;
					break;
				}
			}
		}
		
		return handler;
	}
	
	private boolean containsViewInternal(Object view)
	{
		return view != null && (view instanceof View) && 
					 (view == m_frameLayout || view == m_scrollView || view == m_webView);
	}	

	void clearHistory()
	{
		if(m_webView != null)
		{
			m_webView.clearHistory();
		}
	}

	public AppInfo getAppInfo()
	{
		return m_appInfo;
	}
	
	synchronized void registerNotification(IWLWebviewNotification listener)
	{
		// Duplicates are not filtered, so a listener registered twice is called twice.
		m_webviewNotifications.add(listener);	
	}
	
	synchronized void unregisterNotification(IWLWebviewNotification listener)
	{
		m_webviewNotifications.remove(listener);
	}
	
	public void onPageFinished()
	{
		// Only the manager's current webview notifies listeners, passing a null mode, while
		// startAppMode passes a name.
		if(this == m_webviewManager.getCurrentWebview())
		{
			for(IWLWebviewNotification listener : getNotifications())
			{
				listener.onAppModeStarted(this, null);
			}
		}
	}
	
	/**
	 * Takes the copy under the lock so callers can iterate without holding it; callers that
	 * already hold the lock re-enter it, since Java monitors are reentrant.
	 */
	private ArrayList<IWLWebviewNotification> getNotifications()
	{
		ArrayList<IWLWebviewNotification> listeners;
		synchronized (this) 
		{
			listeners = new ArrayList<IWLWebviewNotification>(m_webviewNotifications);
		}		
		return listeners;
	}
	
	@Override
	public boolean isBackgroundAllowed()
	{
		return m_isBackgroundApp;
	}	
	
	@Override
	public void startAppMode(String appMode)
	{
		for(IWLWebviewNotification listener : getNotifications())
		{
			listener.onAppModeStarted(this, appMode);
		}
	}
	
	/**
	 * Takes the copy, then clears the list, so each listener hears onViewReleased once and gets no
	 * further calls from this wrapper. Plugins are told next, and the page then gets an unload
	 * event. Clients and the receiver are left for destroy.
	 */
	synchronized void onViewReleased()
	{	
		// Disconnect all listeners from this app
		ArrayList<IWLWebviewNotification> listeners = getNotifications();
		m_webviewNotifications.clear();
		
		for(IWLWebviewNotification listener : listeners)
		{
			listener.onViewReleased(this);
		}
		
		List<IJavascriptProvider> jsProviders = WLHost.getInstance().getPluginManager().getJavascriptPluginsForApp(getAppID());
		if(jsProviders != null)
		{
			for (IJavascriptProvider jsProvider : jsProviders) 
			{
				jsProvider.onWebviewDestroyed(this);
			}
		}
		
		if(m_webView != null)
		{
			String code = "javascript: (function(){ "+ "window.dispatchEvent(new CustomEvent('unload', { detail:{isWLInitiated:true}}));})()";
			m_webView.loadUrl(code);
		}
	}

	/**
	 * Detaches the clients from the webview and clears the handlers and listeners.
	 */
	public void destroy()
	{
		// Clearing the clients stops further page callbacks into this wrapper; the WebView is not
		// removed from its parent here.
		if(m_webView != null)
		{
			this.m_webView.setWebViewClient(null);
			this.m_webView.setWebChromeClient(null);
		}
		
		m_uiHandlers.clear();
		m_webviewNotifications.clear();
		
		// The flag keeps unregisterReceiver from being called for a receiver that is not
		// registered, which would throw IllegalArgumentException.
		if(m_isReceiverRegistered)
		{
			m_isReceiverRegistered = false;
			WLHost.getInstance().getApplication().unregisterReceiver(m_messageReceiverJS);
		}
	}

	public void addUIHandler(UIEventHandler handler)
	{
		// Ignores null and handlers already present, compared by equals.
		if(handler != null && !m_uiHandlers.contains(handler))
		{
			m_uiHandlers.add(handler);
		}
	}
	
	public void removeUIHandler(UIEventHandler handler)
	{
		if(handler != null)
		{
			m_uiHandlers.remove(handler);
		}
	}

	public void setIsInBackround(boolean flag)
	{
		m_isInBackground = flag;
	}
}
