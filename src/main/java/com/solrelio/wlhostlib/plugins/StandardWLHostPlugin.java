package com.solrelio.wlhostlib.plugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.srmanager.grammar.EGrammarType;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.weblink.core.commandhandling.HideKeyboardCommand;
import com.solrelio.weblink.core.commandhandling.ShowKeyboardCommand;
import com.solrelio.weblink.sdk.IWLSpeechRecognitionListener;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.weblink.sdk.driverdistraction.IWLDriverDistractionNotification;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblinkmultilaser.service.Utils;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLAndroidSpeechRecognition;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLCalendarManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;
import com.solrelio.wlhostlib.WLMessage;
import com.solrelio.wlhostlib.WLMessageManager;
import com.solrelio.wlhostlib.WLWebViewWrapper;
import com.solrelio.wlhostlib.WLWebviewManager;
import com.solrelio.wlsrmanager.interfaces.WLSpeechGrammar;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardWLHostPlugin implements IPlugin, IJavascriptProvider, WLMessageManager.IPopupPresenter 
{

	/**
	 * Handle given at construction; terminate sets it to null.
	 */
	WLHostHandle                                           m_hostHandle;
	/**
	 * Maps each wrapper to its helper. onWebviewCreated adds entries and onWebviewDestroyed
	 * removes them. The location receivers, grantedLocationPermission and getHomeApp iterate it.
	 * It is a plain HashMap with no locking.
	 */
	private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap;

	private static final String TAG="StandardWLHostPlugin";
	/**
	 * Value returned by getPluginID.
	 */
	static final String PLUGIN_ID = "com.solrelio.wlhost.StandardWLHostPlugin";

	/**
	 * Cached permission and provider states. GPStStatusReceiver compares fresh readings against
	 * m_locationIsOn so that pages are notified only when provider availability flips.
	 */
	private boolean m_haslocationPermission=false;
	private boolean m_locationIsOn=false;
	private GPStStatusReceiver m_gpsChangeReceiver;
	/**
	 * Set by each presentPopup call to the home-app wrapper found by getHomeApp.
	 */
	private IWebviewWrapper m_homeAppWebView;
	/**
	 * Most recently created message popup; removePopup acts on this instance.
	 */
	private MessagePopup m_messagePopup;
	private LocationPermissionGrantedReceiver m_locationPermissionReceiver;
	/**
	 * Script bodies are read once at class initialization and injected into every prepared page by
	 * the helper's onWebviewPrepared.
	 */
	private final static String ms_jsInjectEventList = WLHostUtils.readResource(R.raw.eventlist_inject);
	private final static String ms_jsInjectWebLink = WLHostUtils.readResource(R.raw.weblink_inject);
	private final static String ms_jsInjectCalendar = WLHostUtils.readResource(R.raw.calendar_inject);
	/**
	 * This initializer calls WEBLINK.getInstance().getContext() while the class loads, so WEBLINK
	 * must already have a context when the plugin class is first used.
	 */
	private static String ms_jsInjectPromises= WebViewJSInjections.getResource("promiscuous",WEBLINK.getInstance().getContext());
	
	@SuppressLint("UseSparseArrays")
	private static class JavascriptProviderHelper implements IWLDriverDistractionNotification 
	{
		/**
		 * Keyboard heights subtracted from the WebView height to find the keyboard's top edge. The
		 * server value is used when isServerSideKeyboard is true.
		 */
		private static final int KEYBOARD_HEIGHT_CLIENT = 330;
		private static final int KEYBOARD_HEIGHT_SERVER = 250;
		private IWebviewWrapper                        m_webview;
		/**
		 * Handler taken from the webview manager; all view updates and JavaScript callbacks are
		 * posted through it.
		 */
		private Handler                                m_handler;
		private Context                                m_context;
		private WLCalendarManager                      m_wlCalendarManager            = null;
		/**
		 * Last callback name passed to getWLApplications, trimmed, or empty when null was passed.
		 */
		private String                                 m_getWLApplicationsCallback    = "";
		/**
		 * Handler over this helper's own "wlhost-looper" thread. Calendar queries run here, and
		 * terminate quits its looper.
		 */
		private Handler                                m_asyncHandler;
		/**
		 * Fair single-permit lock that serializes grammar registration and unregistration.
		 * registerForVoiceCommands keeps it held across an asynchronous download.
		 */
		private Semaphore                              m_grammarLock                  = new Semaphore(1, true);
		/**
		 * Speech grammar ID, or -1 when no grammar is registered.
		 */
		private int                                    m_grammarId                    = -1;
		/**
		 * Grammar text and callback saved so activateVoiceCommands can re-add the grammar after
		 * deactivateVoiceCommands. unregisterForVR clears both.
		 */
		private String                                 m_grammarContent;
		private String                                 m_grammarCallback;
		/**
		 * Popup shown instead of the keyboard when editing is restricted.
		 * onRestrictionLevelChanged hides it.
		 */
		private HelperDDPopup                          m_popup;

		private final static String	DEFAULT_LANGUAGE		= "en";

		/**
		 * Language-tag map from WLHostUtils. Its values are also collected in m_languages so
		 * mapLanguage can check whether a bare prefix is a known code.
		 */
		HashMap<String, String> m_languageMap = new HashMap<>();
		Set<String> m_languages = new HashSet<>();

		/**
		 * Wires the helper to the host's handler and application context. It also sets the
		 * process-wide java.net cookie handling, starts the background looper and registers for
		 * driver-distraction notifications.
		 */
		JavascriptProviderHelper(IWebviewWrapper webview)  
		{
			m_webview = webview;
			m_popup = new HelperDDPopup(m_webview);
			m_handler = WLHost.getInstance().getWebviewManager().getHandler();
			m_context = WLHost.getInstance().getApplication();
			// CookieHandler's default is process-wide, so every java.net connection in the process
			// accepts all cookies after this. An existing CookieManager is reused with its policy
			// changed; otherwise a new manager with the default in-memory store is installed.
			if (CookieHandler.getDefault() instanceof CookieManager)
				((CookieManager) CookieHandler.getDefault()).setCookiePolicy(CookiePolicy.ACCEPT_ALL);
			else
				CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
			m_wlCalendarManager = new WLCalendarManager();
			
			// Each helper starts its own thread, so the number of threads grows with the number of
			// live WebViews until terminate quits them.
			HandlerThread thread = new HandlerThread("wlhost-looper");
			thread.start();
			m_asyncHandler = new Handler(thread.getLooper());

			m_languageMap = WLHostUtils.getLanguageMap();
			m_languages.addAll(m_languageMap.values());

			// Paired with unregisterNotification in terminate.
			DriverDistractionManager.getInstance().registerNotification(this);
		}
		
		@JavascriptInterface
		public String getWebLinkVersion()
		{
			return WEBLINK.getVersion();
		}

		@JavascriptInterface
		public void setJavaScriptOnChangeSettingEventName(String eventName)
		{
			((WLWebViewWrapper)m_webview).setJavaScriptOnChangeSettingEventName(eventName);
		}
		
		/**
		 * Returns the settings as a JSON string such as {"language":"en","animation_mode":"FULL"},
		 * using those values as defaults. A stored language longer than two characters is
		 * normalized by mapLanguage. A two-character value is returned as stored.
		 */
		@JavascriptInterface
		public String getWLHostAppSettings()
		{
			JSONObject settings = new JSONObject();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);

			String lang = prefs.getString("language", DEFAULT_LANGUAGE);
			// A stored null yields an empty language string rather than the default.
			if (lang == null) lang = "";
			else if (lang.length() > 2)
				lang = mapLanguage(lang);

			String anim = prefs.getString("animation_mode", "FULL");

			try
			{
				settings.put("language", lang);
				settings.put("animation_mode", anim);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return settings.toString();
		}

		/**
		 * Resolves a language tag in three steps. An exact map key returns its mapped value.
		 * Otherwise a tag with "-" is cut to its first part, falling back to "en" if that part is
		 * not a known value: "de-AT" gives "de" only if "de" is among the map values. A tag with
		 * no "-" and no map entry is returned unchanged.
		 */
		private String mapLanguage(String lang)
		{
			if (m_languageMap.containsKey(lang))
				lang = m_languageMap.get(lang);
			else if (lang.contains("-")) {
				String temp[] = lang.split("-");
				lang = temp[0];
				if (!m_languages.contains(lang))
					lang = DEFAULT_LANGUAGE;
			}
			return lang;
		}






		/**
		 * Syncs the native editor with the page field and raises a keyboard. It offsets the page
		 * when the field would sit under the keyboard. For example, with a WebView height of 800
		 * and the client keyboard, keyboardTop is 800 - 330 = 470, so a field at top 520 gives an
		 * offset of 50, and a field at 400 gives 0.
		 */
		@JavascriptInterface
		public void showKeyboard(String onTransition, float top, String value)
		{
			int scrollY = ((WebView)m_webview.getWebView()).getScrollY();
			final int height = ((WebView)m_webview.getWebView()).getHeight();
			int offset = 0;
			int keyboardTop = height - (WEBLINK.getInstance().isServerSideKeyboard() ? KEYBOARD_HEIGHT_SERVER : KEYBOARD_HEIGHT_CLIENT);
			if(top > keyboardTop)
				offset = (int) (top - keyboardTop);
			final int kOffset = offset;
			final EditText editor = WLHost.getInstance().getWebviewManager().getEditor();

			final String editorValue = value;
			// Server-side keyboard with a local editor: if the edit widget's restrictions carry
			// flags 257, a popup is shown on the main looper and no keyboard is opened.
			if (editor != null && WEBLINK.getInstance().isServerSideKeyboard()) {
				if (DriverDistractionManager.getInstance().getWidgetRestrictions(EWidgetType.WT_EDIT, null).hasRestrictionFlags(257))
				{
					final Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							m_popup.createPopupInformationWindow();
						}
					});
				} else {
					// View calls must leave the JavaScript thread, so the editor update runs on
					// m_handler.
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							WEBLINK.getInstance().showKeyboard(editor, false);
							editor.setVisibility(View.VISIBLE);
							editor.setText(editorValue);
							// Puts the cursor at the end of the copied value.
							editor.setSelection(editorValue.length());
							m_webview.setKeyboardOffset(kOffset);
						}
					});

				}
			} else {
				// Otherwise the editor, if present, is synced on m_handler, and
				// ShowKeyboardCommand is sent right away, without waiting for the posted update.
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (editor != null) {
							editor.setText(editorValue);
							editor.setSelection(editorValue.length());
							m_webview.setKeyboardOffset(kOffset);
						}
					}
				});
				WEBLINK.getInstance().sendCommand(new ShowKeyboardCommand((short)0));
			}
		}
		
		/**
		 * When the local editor is visible, it is hidden and the WEBLINK keyboard is closed on
		 * m_handler. In every other case a HideKeyboardCommand is sent instead.
		 */
		@JavascriptInterface
		public void hideKeyboard()
		{
			final WLWebviewManager webviewManager = WLHost.getInstance().getWebviewManager();
			if (webviewManager.getEditor() != null  && webviewManager.getEditor().getVisibility() == View.VISIBLE)
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						webviewManager.getEditor().setVisibility(View.INVISIBLE);

						WEBLINK.getInstance().hideKeyboard();
					}
				});
			} else
				WEBLINK.getInstance().sendCommand(new HideKeyboardCommand());
		}
		
		@JavascriptInterface
		public void bringWindowToFocus()
		{
			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					m_webview.bringWindowToFocus();
				}
			});
		}
		
		@JavascriptInterface
		public void startHomePage()
		{
		    m_handler.post(new Runnable(){

				@Override
				public void run()
				{
					WLHost.getInstance().getWebviewManager().goHome();
				}
			});
		}
		
		/**
		 * Kept for older home pages. It logs an error and always answers the callback with an
		 * empty array.
		 */
		@JavascriptInterface
		public void getLocalApplications(final String callBack)
		{
			MCSLogger.log(MCSLogger.eError, TAG, "Old home application found which still calls getLocalApplications()" );
			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					m_webview.sendJSCommand(callBack + "([]);");
				}
			});
		}

		/**
		 * A null callback becomes "" and so triggers no request.
		 */
		@JavascriptInterface
		public void getWLApplications(String callback)
		{
			m_getWLApplicationsCallback = 
				callback == null ? "" : callback.trim();
			doGetAvailableApplications(m_getWLApplicationsCallback);
		}
		
		/**
		 * Does nothing for an empty callback. Otherwise, after 800 ms, it loads a javascript: URL
		 * calling the callback with the app list, or "[]" when the list is null or empty. For
		 * example, callback "onApps" yields "javascript: onApps([...]);". The call is skipped if
		 * the webview has gone by then.
		 */
		private void doGetAvailableApplications(final String callBack)
		{
			if (callBack.length() > 0)
			{
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						if (m_webview != null && m_webview.getWebView() != null)
						{
							JSONArray arr = 
								WLHost.getInstance().getAppManager().getApplicationsAsJSON();
							String finalResult = arr != null && arr.length() != 0 ? 
									arr.toString() : "[]";

							((WebView)m_webview.getWebView()).loadUrl("javascript: " + callBack + "(" + finalResult + ");");
						}
					}
				}, 800);
			}
		}
	
		/**
		 * Runs m_grammarCallback with an "event" argument. The script sets up "out", appends the
		 * recognized intent's parameter name as code, then sets event.target.value to out.
		 * Free-speech results are ignored.
		 */
		private final IWLSpeechRecognitionListener m_VRlistener = new IWLSpeechRecognitionListener() {
			@Override
			public void onIntentRecognized(final SpeechIntent intent, double score) {
				m_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (m_webview != null)
							WLJSCallbackRunner.executeCallbackFunction((WebView)m_webview.getWebView(), m_grammarCallback, null, new String[]{"event"}, "javascript: var out = {};"
								+ intent.getParameters().getName()
								+"; var event = {}; event.target = {}; event.target.value = out;");
					}
				});

			}

			@Override
			public void OnFreeSpeechRecognized(String text) {

			}
		};
		
		@JavascriptInterface
		public void registerForVoiceCommands(final String gramarFile, final String callback)
		{
			MCSLogger.log(MCSLogger.eInfo, TAG, "registerForVoiceCommands()" );
			try {
				// Taken on the calling JavaScript thread. It is released on each exit path of the
				// posted work: no original URL, a failed download, or after re-registration
				// finishes.
				m_grammarLock.acquire();
			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					if (m_webview != null && m_webview.getWebView() != null && ((WebView)m_webview.getWebView()).getOriginalUrl() != null)
						{
							String url = ((WebView)m_webview.getWebView()).getOriginalUrl();
							if (url.contains("#"))
								url = url.substring(0, url.indexOf("#"));
							if(url.contains("?"))
								url = url.substring(0, url.indexOf("?"));
							if (url.endsWith("/"))
								url = url.substring(0, url.length()-1);
							final String gramarFilePath = url.substring(0,url.lastIndexOf('/')) + "/" + gramarFile;
							// The download runs on its own thread so the handler thread is not
							// blocked by network I/O.
							new Thread(new Runnable()
							{
								public void run()
								{
									MCSLogger.log(MCSLogger.eInfo, TAG, "Downloading grammar file: " + gramarFilePath );
									byte[] contents = Utils.downloadUrl(gramarFilePath);
									if (contents == null)
									{
										MCSLogger.log(MCSLogger.eInfo, TAG, "Cannot download grammar file" );
										m_grammarLock.release();
										return;
									}
									try
									{

										String str = new String(contents);
										MCSLogger.log(MCSLogger.eInfo, TAG, "Loading grammar content: " + str);
									}
									catch (Exception e)
									{
										MCSLogger.log(MCSLogger.eInfo, TAG, e.getMessage());
									}
									// The previous grammar and listener are removed before the new
									// text is registered, so at most one grammar belongs to this
									// helper.
									unregisterForVR();
									registerForVoiceCommandsByText(new String(contents), callback);
									m_grammarLock.release();
								}
							}).start();
							

							MCSLogger.log(MCSLogger.eInfo, TAG, url );
						}
						else
							m_grammarLock.release();
					}
				});
			} catch (InterruptedException e) {
				
			}
			
		}
		
		@JavascriptInterface
		public void unregisterForVoiceCommands()
		{
			// Blocks until any pending registration download has released the lock.
			MCSLogger.log(MCSLogger.eInfo, TAG, "registerForVoiceCommands()" );
			try {
				m_grammarLock.acquire();
				unregisterForVR();
				m_grammarLock.release();
			} catch (InterruptedException e) {
				
			}
			
		}

		/**
		 * Callers must hold m_grammarLock. The listener is unregistered only when a callback was
		 * stored. All grammar state is then reset, so activateVoiceCommands has nothing left to
		 * restore.
		 */
		private void unregisterForVR()
		{
			if(m_grammarId != -1)
				WLAndroidSpeechRecognition.getInstance().removeGrammar(m_grammarId);
			if(m_grammarCallback != null)
				WLAndroidSpeechRecognition.getInstance().unregisterRecognizedNotifications(m_VRlistener);
			m_grammarId = -1;
			m_grammarContent=null;
			m_grammarCallback=null;
			
		}
		
		/**
		 * Registers the grammar only when the wrapper reports a non-empty actual app ID. Otherwise
		 * it leaves the state cleared by unregisterForVR, so nothing stays registered. It assumes
		 * the wrapper is a WLWebViewWrapper.
		 */
		private synchronized void registerForVoiceCommandsByText(final String grammar, final String callback)
		{
			MCSLogger.log(MCSLogger.eInfo, TAG, "registerForVoiceCommands()" );
			if (m_webview != null && m_webview.getWebView() != null)
			{
				WLWebViewWrapper wlWV = (WLWebViewWrapper) m_webview;
				String appID = wlWV.getActualCurrentAppID();

				if(appID != null && !appID.isEmpty()){
					WLAndroidSpeechRecognition.setAppID(appID);
					WLSpeechGrammar g = new WLSpeechGrammar();
					g.setContent(grammar);
					g.setGrammarType(EGrammarType.GT_LocalGrammar);
					m_grammarId = WLAndroidSpeechRecognition.getInstance().addGrammar(g);
					WLAndroidSpeechRecognition.getInstance().registerRecognizedNotifications(m_VRlistener);
					m_grammarContent=grammar;
					m_grammarCallback=callback;
				}
		
			}
		}
		
		/**
		 * Removes the grammar but keeps its text, callback and listener, so activateVoiceCommands
		 * can restore it under a new ID.
		 */
		public synchronized void deactivateVoiceCommands()
		{
			if(m_grammarId != -1)
			{
				WLAndroidSpeechRecognition.getInstance().removeGrammar(m_grammarId);
				m_grammarId = -1;
			}
		}
	
		/**
		 * Re-adds the saved grammar only if both text and callback are stored, and registers the
		 * listener again.
		 */
		public synchronized void activateVoiceCommands()
		{
			if(m_grammarContent != null &&  m_grammarCallback != null)
			{
				WLAndroidSpeechRecognition.setAppID((((WLWebViewWrapper) m_webview).getActualCurrentAppID()));

				WLSpeechGrammar g = new WLSpeechGrammar();
				g.setContent(m_grammarContent);
				g.setGrammarType(EGrammarType.GT_LocalGrammar);
				m_grammarId = WLAndroidSpeechRecognition.getInstance().addGrammar(g);
				WLAndroidSpeechRecognition.getInstance().registerRecognizedNotifications(m_VRlistener);
			}
		}
		
		/**
		 * The first calendar call initializes the shared calendar manager with this page and that
		 * call's callback. The query then runs on the background looper, and its result is passed
		 * to the callback on m_handler. Delivery is skipped once terminate has cleared m_webview.
		 */
		@JavascriptInterface
		public synchronized void  getEventsOnCurrentDate(final int year, final int month, final int day, final String callback)
		{
			if(!m_wlCalendarManager.isInit())
				m_wlCalendarManager.init((WebView)m_webview.getWebView(), callback);
			m_asyncHandler.post(new Runnable() {
				@Override
				public void run()
				{
					final String result = m_wlCalendarManager.getEventsOnCurrentDay(year, month, day).toString();
					m_handler.post(new Runnable() {
						public void run()
						{
							if (m_webview != null)
								WLJSCallbackRunner.executeCallbackFunction((WebView)m_webview.getWebView(), callback, "", new String[]{	result });
						}
					});
				}
			});
		}
		/**
		 * A SecurityException from the calendar query is reported to the page as
		 * {"error":"permissionError"} instead of a result.
		 */
		@JavascriptInterface
		public synchronized void  getDaysWithEvents(final int month, final int year, final String callback)
		{
			if(!m_wlCalendarManager.isInit())
				m_wlCalendarManager.init((WebView)m_webview.getWebView(), callback);
			m_asyncHandler.post(new Runnable() {
				@Override
				public void run()
				{
					String result;
					try {
						result = m_wlCalendarManager.getDaysWithEvents(month, year).toString();
					} catch(SecurityException ex){
						JSONObject errorObj = new JSONObject();
						try {
							errorObj.put("error", "permissionError");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						result=errorObj.toString();
					}
					final String finalResult=result;
					m_handler.post(new Runnable() {
						public void run()
						{
							if (m_webview != null)
								WLJSCallbackRunner.executeCallbackFunction((WebView)m_webview.getWebView(), callback, "", new String[]{	finalResult });
						}
					});
				}
			});
		}
		
		/**
		 * Rebuilds the app backend from the stored server URL and access key, then forces an
		 * app-info refresh. Any Throwable is logged and not reported to the page.
		 */
		@JavascriptInterface
		public void reloadApps()
		{
			m_handler.post(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						Context context = WEBLINK.getInstance().getContext();

						WLAppManager appManager = WLHost.getInstance().getAppManager();
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(context);
						String accessKey = WLHostUtils.getAccessKey(sp);
						appManager.setupBackend(WLHostUtils.getWebAppsServerURL(sp, WLHost.getInstance().isDebugMode()), accessKey);

						appManager.updateAppInfo(context, true);
					} catch (Throwable ex) {
						Log.w(TAG, "Error while trying to reload apps", ex);
					}
				}
			});
		}
		

		/**
		 * Start and stop have effect only after one of the query methods has initialized the
		 * calendar manager.
		 */
		@JavascriptInterface
		public synchronized void startListener()
		{
			if(m_wlCalendarManager.isInit())
				m_wlCalendarManager.startListener();
		}
		
		@JavascriptInterface
		public synchronized void stopListener()
		{
			if(m_wlCalendarManager.isInit())
				m_wlCalendarManager.stopListener();
		}
		
		/**
		 * Same flow as getDaysWithEvents, returning the manager's getEvent string or the
		 * permission-error JSON.
		 */
		@JavascriptInterface
		public synchronized void getEvent(final String callback)
		{
			if(!m_wlCalendarManager.isInit())
				m_wlCalendarManager.init((WebView)m_webview.getWebView(), callback);
			
			m_asyncHandler.post(new Runnable() {
				@Override
				public void run()
				{
					String result;
					try {
						result = m_wlCalendarManager.getEvent();
					} catch(SecurityException ex){
						JSONObject errorObj = new JSONObject();
						try {
							errorObj.put("error", "permissionError");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						result=errorObj.toString();
					}
					final String finalResult=result;
					m_handler.post(new Runnable() {
						public void run()
						{
							if (m_webview != null)
								WLJSCallbackRunner.executeCallbackFunction((WebView)m_webview.getWebView(), callback, "", new String[]{	finalResult });
						}
					});
				}
			});
		}
		


        
        /**
         * Clearing m_webview makes pending posted callbacks skip delivery. Quitting the looper
         * ends the helper's thread and drops calendar work still queued there.
         */
        public void terminate()
        {
         	m_webview = null;   
         	DriverDistractionManager.getInstance().unregisterNotification(this);
         	m_asyncHandler.getLooper().quit();
        }
        
        /**
         * Injection order matters: the promise script goes first, then the event-list, WebLink and
         * calendar scripts. An app-specific adapter script is sent last, and only when the app
         * manager returns a non-empty one for the page URL.
         */
        void onWebviewPrepared()
        {
            String curURL = ((WebView)m_webview.getWebView()).getUrl();
            m_webview.sendJSCommand("console.log('==================')");
            m_webview.sendJSCommand("console.log(WebLinkHost)");
            m_webview.sendJSCommand(ms_jsInjectPromises);
            m_webview.sendJSCommand(ms_jsInjectEventList);
            m_webview.sendJSCommand(ms_jsInjectWebLink);
            m_webview.sendJSCommand(ms_jsInjectCalendar);

            String adapter = WLHost.getInstance().getAppManager().getAdapterForApp(m_webview.getUrl());
            if(adapter != null && !adapter.isEmpty())
            	m_webview.sendJSCommand(adapter);
        }
       


		/**
		 * Logs both flags, then dispatches a "changeLocationState" CustomEvent. For example,
		 * (true, false) sends detail {isLocationAvailable: true, isPermissionAvailable:false}.
		 */
		public  void onLocationAndPermissionStateChanged(boolean isLocationAvailable, boolean isPermissionAvailable)
		{
			m_webview.sendJSCommand("console.log('Location:' + "+ isLocationAvailable+"+ '  Permission:' + " + isPermissionAvailable +")");
			String js = "document.dispatchEvent(new CustomEvent('changeLocationState', {detail: {isLocationAvailable: "+isLocationAvailable+", isPermissionAvailable:"+isPermissionAvailable+"}}));";
			m_webview.sendJSCommand(js);
		}
		
		/**
		 * On any restriction change, if the any-widget restrictions carry flags 256, the
		 * keyboard-blocking popup is hidden on m_handler.
		 */
		@Override
		public void onRestrictionLevelChanged(EDriverRestrictionLevel level) 
		{

			if (DriverDistractionManager.getInstance().getWidgetRestrictions(EWidgetType.WT_ANY, null).hasRestrictionFlags(256))
			{
				m_handler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						m_popup.hidePopup();
					}
					
				});
			}
		}
        
	}

	/**
	 * Reads the initial provider and fine-location permission state. It registers receivers for
	 * location mode changes and the library's permission-granted broadcast, and registers as the
	 * popup presenter. terminate undoes all three registrations.
	 */
	public StandardWLHostPlugin(WLHostHandle hostHandle)
	{
		m_hostHandle = hostHandle;
		m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
        LocationManager lm = (LocationManager) WEBLINK.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);

        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        	m_locationIsOn=true;
        int result = ContextCompat.checkSelfPermission(WEBLINK.getInstance().getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            m_haslocationPermission = true;
        }
        m_gpsChangeReceiver = new GPStStatusReceiver();
        WEBLINK.getInstance().getContext().registerReceiver(m_gpsChangeReceiver, new IntentFilter("android.location.MODE_CHANGED"));

        m_locationPermissionReceiver = new LocationPermissionGrantedReceiver();
        WEBLINK.getInstance().getContext().registerReceiver(m_locationPermissionReceiver, new IntentFilter("com.solrelio.wlhostlib.LOCATION_PERMISSION_GRANTED"));
        WLMessageManager.getInstance().registerPopupPresenter(this);
	}

	/**
	 * Forwards the library's permission-granted broadcast to grantedLocationPermission.
	 */
	public class LocationPermissionGrantedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			StandardWLHostPlugin.this.grantedLocationPermission();
		}
	}


	/**
	 * Notifies pages only on a transition. If GPS or network turns on while m_locationIsOn is
	 * false, each helper gets (true, current permission). If both turn off while it is true, each
	 * gets false. Repeated broadcasts with no change send nothing.
	 */
	public class GPStStatusReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent) 
		{
		    if (locationAvailable() && ! m_locationIsOn)
		    {
		    	m_locationIsOn=true;
		    	Iterator<Map.Entry<IWebviewWrapper, JavascriptProviderHelper>> it = m_viewsMap.entrySet().iterator();

		    	while(it.hasNext())
		    	{
		    		Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry = it.next();
		    		entry.getValue().onLocationAndPermissionStateChanged(true, m_haslocationPermission);
		    	}
		    }
		    else if (locationAvailable() == false && m_locationIsOn)
		    {
		      m_locationIsOn=false;
		      Iterator<Map.Entry<IWebviewWrapper, JavascriptProviderHelper>> it = m_viewsMap.entrySet().iterator();

		    	while(it.hasNext())
		    	{
		    		Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry = it.next();
		    		entry.getValue().onLocationAndPermissionStateChanged(false, m_haslocationPermission);
		    	}
		    }
	    }
		
	}

	

	
	/**
	 * Returns without showing anything when no home-app WebView exists. The button callback
	 * dismisses a one-time message on any button, and a repeating one only on the negative button.
	 * It then clears the showing flag and lets the manager cycle to the next message.
	 */
	@Override
	public void presentPopup(final WLMessage message, final int messageLayoutResID)
	{
		m_homeAppWebView = getHomeApp();
		
		if(m_homeAppWebView == null)
            return;

        MessagePopup.OnButtonClickCallback callback = new MessagePopup.OnButtonClickCallback() {
			
			@Override
			public void onButtonClick(MessagePopup.MessagePopupButtons clickedButton)
			{
				if(message.m_type == WLMessage.WLMessageType.WLMessageTypeOneTime || (message.m_type == WLMessage.WLMessageType.WLMessageTypeRepeating && clickedButton == MessagePopup.MessagePopupButtons.negativeButton)){
					message.m_callback.dismissed();
				}
			
				WLMessageManager.getInstance().setIsShowingHomeAppMessage(false);
				WLMessageManager.getInstance().cycleMessages();
			}
		};
		
		m_messagePopup = new MessagePopup(m_homeAppWebView, callback);
		final MessagePopup messagePopup = m_messagePopup;
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				
				// The showing flag is set on the UI thread just before the window is created, with
				// the system "OK" string as the button label.
				WLMessageManager.getInstance().setIsShowingHomeAppMessage(true);
				messagePopup.createMessagePopupWindow(message.m_title, message.m_text, Resources.getSystem().getString(android.R.string.ok), messageLayoutResID);
			}
		};

		AppUtils.runOnUiThread(runnable);
	}

	/**
	 * Does nothing if no popup was ever presented. Otherwise it clears the showing flag right away
	 * and removes the last popup on the UI thread.
	 */
	@Override
	public void removePopup()
	{
		if(m_messagePopup != null)
		{
			WLMessageManager.getInstance().setIsShowingHomeAppMessage(false);
			AppUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_messagePopup.removeMessagePopup();
				}
			});
		}
	}


	
	private IWebviewWrapper getHomeApp() 
	{
        
		for(Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry : m_viewsMap.entrySet())
		{
			IWebviewWrapper webView = entry.getKey();
			String appID = webView.getAppID();
        	
	        if(appID != null && appID.equals("wlhome://"))
	           return webView;
			else
				MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "StandardWLHostPlugin::getHomeApp() is null.");
		}
				
        return null;
	}


	/**
	 * True when either the GPS or the network provider is enabled.
	 */
	private boolean locationAvailable()
	{
        LocationManager lm = (LocationManager) WEBLINK.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
	}

	/**
	 * Marks permission as granted and sends every helper the current provider state with it.
	 * Nothing in this class sets the permission back to false.
	 */
	public void grantedLocationPermission()
	{
   	    m_haslocationPermission=true;
    	Iterator<Map.Entry<IWebviewWrapper, JavascriptProviderHelper>> it = m_viewsMap.entrySet().iterator();

    	while(it.hasNext())
    	{
    		Map.Entry<IWebviewWrapper, JavascriptProviderHelper> entry = it.next();
    		entry.getValue().onLocationAndPermissionStateChanged(locationAvailable(), m_haslocationPermission);
    	}
	}

	/*!
     * Returns unique pluginID.
     */
	@Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }
	
    /*!
     * Called when a WebView is created.
     * @param webview       The created WebView
     */
	@Override
	public void onWebviewCreated(IWebviewWrapper webview) 
	{
        // A repeated call for an already known wrapper is ignored, so each WebView gets exactly
        // one helper and one "WebLinkHost" registration.
        JavascriptProviderHelper helper = m_viewsMap.get(webview);
        
        if(helper == null)
        {
        	helper = new JavascriptProviderHelper(webview);
        	webview.registerJavascriptInterface(helper, "WebLinkHost");
        	m_viewsMap.put(webview, helper);
        }
	}
    /*!
     *  Called when a WebView is destroyed.
     *  This function can be used to terminate specific data (assigned to the webview) used by the plugin instance
     *  @param webview      The WebView being destroyed
     */
	@Override
    public void onWebviewDestroyed(IWebviewWrapper webview)
    {
		// Removing first ensures a later prepare call for this wrapper logs an error instead of
		// reaching a terminated helper.
		JavascriptProviderHelper helper = m_viewsMap.remove(webview);

		if (helper != null)
 			helper.terminate();
   }

    /*!
     * Called before the home page or an application is loaded in a specified WebView.
     * This can be used by the plugin to add custom Javascript code that get loaded at the beginning of the target page.
     * @param webview               The web view where the page is being loaded
     */
	@Override
    public void onWebviewPrepared(IWebviewWrapper webview)
    {
		// Requires onWebviewCreated to have run for this wrapper; otherwise only an error is
		// logged and no scripts are injected.
		JavascriptProviderHelper helper = m_viewsMap.get(webview);

		if (helper == null)
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!" );
		else
			helper.onWebviewPrepared();
    }

    /*!
     * @return              The time in [ms] required between onFocus and showing/hiding a message.
     */
	@Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview)
    {
        return 0;
    }

	@Override
	public boolean isPermissionRequired() {
		return true;
	}


	@Override
	public void init() {

	}

	/**
	 * Helpers are terminated before the map is cleared, so every background looper is quit. The
	 * receivers registered in the constructor are then unregistered, which assumes the constructor
	 * completed.
	 */
	@Override
	public void terminate()
	{
		for (JavascriptProviderHelper helper : m_viewsMap.values())
			helper.terminate();
     	m_viewsMap.clear();
     	m_hostHandle = null;
     	WLMessageManager.getInstance().unregisterPopupPresenter();
     	WEBLINK.getInstance().getContext().unregisterReceiver(m_gpsChangeReceiver);
     	WEBLINK.getInstance().getContext().unregisterReceiver(m_locationPermissionReceiver);
	}
 }
