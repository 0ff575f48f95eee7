/*
 * Exposes a media player to each page's JavaScript under the name WebLinkHostMP, with one helper
 * object per web view. The host calls onWebviewCreated to build and register a helper,
 * onWebviewPrepared to inject the media_player script, and onWebviewDestroyed to drop the helper
 * again. The plugin's init and terminate forward to the shared MediaDBWrapper instance. Lookups
 * such as lists and searches run on one shared background thread, and their JSON results go back
 * through the web view manager's handler, which calls the named JavaScript callback. Playback
 * calls such as nextSong or playSongs run on the calling thread and switch the view into AUDIO app
 * mode.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostappmultilaser.analytics.AnalyticsManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.HashMap;

public class MediaPlayerPlugin implements IPlugin, IJavascriptProvider
{
	/**
	 * Returned by getPluginID to identify this plugin to the host.
	 */
	private static final String PLUGIN_ID = "com.solrelio.wlhost.mediaPlayerPlugin";
	private static final String TAG = "mediaPlayerPlugin";
    /**
     * Script text is read once, when the class is initialised, and sent to every view in
     * onWebviewPrepared.
     */
    private static final String ms_jsInjectMP = WLHostUtils.readResource(R.raw.media_player);
    /**
     * Assigned by the media-plugin thread once its Looper is ready, and shared by every plugin
     * instance and helper.
     */
    private static Handler m_asyncHandler;
    /**
     * Read and written only under the class lock in the constructor.
     */
    private static boolean ms_asyncThreadStarted;
    /**
     * Holds one helper per view wrapper, keyed by the wrapper object, so lookups depend on that
     * type's equals and hashCode.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
    private MediaDBWrapper m_mediaDBWrapper;

    public MediaPlayerPlugin(WLHostHandle wlHostHandle) {
        // Starts one shared thread with its own Looper. Work posted to m_asyncHandler then runs one
        // task at a time, away from the thread that called into JavaScript.
        synchronized (MediaPlayerPlugin.class)
        {
            // The check and the flag are set together under the class lock, so the thread starts
            // once even if instances are built concurrently.
            if (!ms_asyncThreadStarted)
            {
                ms_asyncThreadStarted = true;
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // prepare must come before new Handler() so that the handler binds to this
                        // thread's queue; loop() then blocks, serving posted tasks until the
                        // Looper quits.
                        Looper.prepare();
                        m_asyncHandler = new Handler();
                        Looper.loop();
                    }
                });

                thread.setName("media-plugin");
                thread.start();
            }
        }

        // All plugin instances share this one database wrapper object.
        m_mediaDBWrapper = MediaDBWrapper.instance;
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webviewWrapper)
    {
		// Expects onWebviewCreated to have registered a helper for this view; if it has not, only
		// an error is logged and no script is injected.
		JavascriptProviderHelper helper = m_viewsMap.get(webviewWrapper);
		if (helper == null)
		{
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
		}
		else
		{
			helper.onWebviewPrepared();
		}
    }

    @Override
	public void onWebviewDestroyed(IWebviewWrapper webviewWrapper)
	{
    	// Removing the helper before terminating it means a later prepared or destroyed call for
    	// this view finds nothing.
    	JavascriptProviderHelper helper = m_viewsMap.remove(webviewWrapper);
		if (helper != null)
		{
			helper.terminate();
		}
	}

	@Override
	public void onWebviewCreated(IWebviewWrapper webviewWrapper)
	{
		// Repeated calls for the same view keep the first helper, so the interface is registered
		// only once per view.
		JavascriptProviderHelper helper = m_viewsMap.get(webviewWrapper);
		if (helper == null)
		{
			helper = new JavascriptProviderHelper(webviewWrapper);
			// Page scripts reach the helper's @JavascriptInterface methods through the global
			// object WebLinkHostMP.
			webviewWrapper.registerJavascriptInterface(helper, "WebLinkHostMP");
			m_viewsMap.put(webviewWrapper, helper);
		}
	}

	@Override
	public void init()
	{
        m_mediaDBWrapper.init();
	}

	@Override
	public void terminate()
	{
        m_mediaDBWrapper.terminate();
        // Ends every live helper, then empties the map so that a later onWebviewDestroyed does not
        // terminate a helper twice.
        for (JavascriptProviderHelper helper : m_viewsMap.values())
        {
            helper.terminate();
        }
        m_viewsMap.clear();
	}

	@Override
	public String getPluginID()
	{
		return PLUGIN_ID;
	}

	@Override
	public int getRequiredDelayAfterActivation(IWebviewWrapper webviewWrapper) {
		// No wait is requested after activation.
		return 0;
	}

	@Override
	public boolean isPermissionRequired() {
		return true;
	}


	@SuppressLint("UseSparseArrays")
	private static class JavascriptProviderHelper 
	{
		private final static String DEFAULT_SEARCH_OPTION =  "{\"order\": \"alphabetical\"}";
		/**
		 * Set to null by terminate; posted callbacks check it so they do nothing for a view that
		 * has been torn down.
		 */
		private IWebviewWrapper m_webview;
		private WLMediaController m_wlMediaControler = null;
		/**
		 * Handler from the web view manager; results from the media thread are posted here before
		 * the WebView is touched.
		 */
		private Handler m_handler = WLHost.getInstance().getWebviewManager().getHandler();
		
        JavascriptProviderHelper(IWebviewWrapper webview) 
		{
			m_webview = webview;
			m_wlMediaControler = new WLMediaController();
			// Each player state change is forwarded to analytics under this view's app ID;
			// onAudioEnded is reported as a stop, and the failure's exception is not passed on.
			m_wlMediaControler.registerPlayerStateNotification(new WLMediaController.IPlayerStateNotification() {
				// The app ID is read once, when the listener is built, so every analytics event
				// from this helper carries the same ID.
				private final String m_appID = m_webview.getAppID();

				@Override
				public void onAudioStarted() {
					AnalyticsManager.getInstance().onAudioStarted(m_appID);
				}

				@Override
				public void onAudioEnded() {
					AnalyticsManager.getInstance().onAudioStopped(m_appID);
				}

				@Override
				public void onAudioPaused() {
					AnalyticsManager.getInstance().onAudioPaused(m_appID);
				}

				@Override
				public void onAudioFailedToPlay(Exception e) {
					AnalyticsManager.getInstance().onAudioFailedToPlay(m_appID);
				}

				@Override
				public void onAudioInterrupted() {
					AnalyticsManager.getInstance().onAudioInterrupted(m_appID);
				}
			});
		}

		@JavascriptInterface
		public synchronized void initMediaPlayer()
        {
			// Does nothing once terminate has cleared the view.
			if(m_webview == null)
				return;
			// The controller is initialised only once; every other entry point repeats this check,
			// so any call from JavaScript can be the first one.
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());
        }

		@JavascriptInterface
		public synchronized void startStop()
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // AUDIO app mode is entered only when startStop returns true.
            if (m_wlMediaControler.startStop())
            	m_webview.startAppMode("AUDIO");

        }

		@JavascriptInterface
		public synchronized void setOnCompltationCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnCompletionCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setOnProgresCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnProgresCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setOnSeekCompleteCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnSeekCompleteCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setOnPlaySongChangedCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnPlaySongChangedCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setOnPlayerStateCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnPlayerStateCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setOnPlaybackErrorCallback(String callBack)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_wlMediaControler.setOnPlaybackErrorCallback(callBack);
        }

		@JavascriptInterface
		public synchronized void setRepeat(String value)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // Only a case-insensitive "true" turns repeat on; any other text, such as "1" or
            // "yes", turns it off.
            if (value.compareToIgnoreCase("true") == 0) {
                m_wlMediaControler.setIsRepeat(true);
            } else {
                m_wlMediaControler.setIsRepeat(false);
            }
        }

		@JavascriptInterface
		public synchronized void setLoop(String value)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // Uses the same rule as setRepeat: only "true", in any case, enables looping.
            if (value.compareToIgnoreCase("true") == 0) {
                m_wlMediaControler.setIsLoop(true);
            } else {
                m_wlMediaControler.setIsLoop(false);
            }
        }

		@JavascriptInterface
		public synchronized void seekTo(int position)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // JavaScript passes seconds and the controller takes milliseconds, so 12 becomes
            // 12000.
            m_wlMediaControler.seekTo(position * 1000);
        }

		@JavascriptInterface
		public synchronized void setMuteOnOFF(String value)
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // "TRUE" mutes the player, while "false" or any other text unmutes it.
            if (value.compareToIgnoreCase("true") == 0) {
                m_wlMediaControler.mute();
            } else {
                m_wlMediaControler.unmute();
            }
        }

		@JavascriptInterface
		public synchronized int nextSong()
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

			// AUDIO mode is requested before the skip, whatever the returned int turns out to be.
			m_webview.startAppMode("AUDIO");

            // The controller's result is returned to JavaScript unchanged.
            return m_wlMediaControler.playNextSong();
        }

		@JavascriptInterface
		public synchronized int prevSong()
        {
			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_webview.startAppMode("AUDIO");

            return m_wlMediaControler.playPrevSong();
        }

		@JavascriptInterface
		public synchronized void searchItems(final String keyword, final String itemTypes, final String numResult, final String callBack)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "searchItems()");

			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            // The search runs on the media-plugin thread, and its JSON result is then posted to
            // m_handler, which calls callBack with that string as the single argument.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final String jsonString = m_wlMediaControler.searchItems(keyword, itemTypes, numResult);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been terminated while the search ran.
                            if(m_webview == null)
                                return;

                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
                        }
                    });
                }
            };

            // Returns at once; the result arrives later through callBack.
            m_asyncHandler.post(runnable);

        }

		@JavascriptInterface
		public synchronized void getList(final String parentItemType, final String parentID, final String itemType, final int startItem,
                        final int numberOfItems, final String callBack, final String searchOptions)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "getList()");

			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Uses the same two hops as searchItems: the query runs on the media thread
                    // and the callback runs on m_handler.
                    final String jsonString = m_wlMediaControler.getList(parentItemType, parentID, itemType, startItem, numberOfItems, searchOptions);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(m_webview == null)
                                return;
                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
                        }
                    });
                }
            };

            m_asyncHandler.post(runnable);
        }

        @JavascriptInterface
        public synchronized void playSongs(String songID, String itemType, int startItem)
        {
            if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_webview.startAppMode("AUDIO");
            // AUDIO mode is requested before playback starts, as in playSongsFromPosition below.
            m_wlMediaControler.playSongs(songID, itemType, startItem);
        }

        @JavascriptInterface
        public synchronized void playSongsFromPosition(String songID, String itemType, int startItem, int position)
        {
            if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            m_webview.startAppMode("AUDIO");
            m_wlMediaControler.playSongsFromPosition(songID, itemType, startItem, position);
        }

		/**
		 * Does no player work and does not initialise the controller; it only passes through the
		 * media thread to m_handler, so the callback runs after any tasks already queued on the
		 * media thread.
		 */
		@JavascriptInterface
		public synchronized void playAudio(final String callBack)
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
							if(m_webview == null)
								return;

                            // Calls the page function named by callBack, with "play" and no
                            // arguments.
                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "play", new String[0]);
                        }
                    });

                }
            };

            m_asyncHandler.post(runnable);
        }

        @JavascriptInterface
        public synchronized void getListItems(final String itemType, final int startItem, final int numberOfItems, final String callBack, final String searchOptions)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "WebLinkHostMP.getListItems('" + itemType + "', " + startItem + ", " + numberOfItems + ", '" + callBack + "', '" + searchOptions + "')");

			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The paging arguments and searchOptions go to the controller as received; the
                    // debug log above records them quoted.
                    final String jsonString = m_wlMediaControler.getListItems(itemType, startItem, numberOfItems, searchOptions);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
							if(m_webview == null)
								return;
                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
                        }
                    });
				}
            };

            m_asyncHandler.post(runnable);
        }

        @JavascriptInterface
        public synchronized void searchVideoItems(final String keyword, final String numResult, final String callBack, final String searchOptions)
        {
			MCSLogger.log(MCSLogger.eDebug, TAG, "search(), " + keyword + ", " + numResult);

			if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // numResult is parsed here on the worker thread; a non-numeric string
                    // gives 10 results, as in the other searches.
                    int count = 10;
                    try {
                        count = Integer.parseInt(numResult);
                    } catch (NumberFormatException e) {
                        MCSLogger.log(MCSLogger.eWarning, TAG, "searchVideoItems(): invalid numResult " + numResult);
                    }
                    // The parsed count, not the raw string, goes to the controller.
                    final String jsonString = m_wlMediaControler.searchVideoItems(keyword, count, searchOptions);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
							if(m_webview == null)
								return;

                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
                        }
                    });
				}
            };

            m_asyncHandler.post(runnable);
        }

		@JavascriptInterface
        public void getCameraVideos(final int startItem, final int numberOfItems, final String callBack, final String searchOptions) {
                if(!m_wlMediaControler.isInit())
                m_wlMediaControler.init((WebView) m_webview.getWebView());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Camera and non-camera videos take the same path: the controller query runs
                    // on the media thread, then the callback runs on m_handler.
                    final String jsonString = m_wlMediaControler.getCameraVideos(startItem, numberOfItems, searchOptions);

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_webview == null)
                                return;

                            WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
                        }
                    });
                }
            };

            m_asyncHandler.post(runnable);
        }

		@JavascriptInterface
		public void getNonCameraVideos(final int startItem, final int numberOfItems, final String callBack, final String searchOptions) {
			if(!m_wlMediaControler.isInit())
				m_wlMediaControler.init((WebView) m_webview.getWebView());

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final String jsonString = m_wlMediaControler.getNonCameraVideos(startItem, numberOfItems, searchOptions);

					m_handler.post(new Runnable() {
						@Override
						public void run() {
							if (m_webview == null)
								return;

							WLJSCallbackRunner.executeCallbackFunction((WebView) m_webview.getWebView(), callBack, "", new String[]{jsonString});
						}
					});
				}
			};

			m_asyncHandler.post(runnable);
		}

		public void terminate()
		{
			// The view is cleared first so that callbacks already queued on m_handler find null
			// and skip the WebView.
			m_webview = null;
			m_wlMediaControler.terminate();
		}

        void onWebviewPrepared() 
        {
			// Sends the media_player script that was read at class load to this view's page.
			m_webview.sendJSCommand(ms_jsInjectMP);
        }
    }
}
