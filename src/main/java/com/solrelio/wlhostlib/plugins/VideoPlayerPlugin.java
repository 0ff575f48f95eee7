/*
 * Overlays a native video player on a web page's view tree and drives it from page script. One
 * helper exists per webview. onWebviewCreated creates it and registers it as the
 * "WebLinkHostVideo" script object. onWebviewPrepared then injects the video script into the page,
 * and onWebviewDestroyed or terminate() tears the helper down. Script calls post their view work
 * to a shared handler: createThePlayer and startVideo add and open a WLVideoView, a progress loop
 * reports the position, and player callbacks go back to the page as WebLink.video events.
 * Driver-distraction restriction changes hide, show or pause the player and show a popup.
 */
package com.solrelio.wlhostlib.plugins;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.weblink.sdk.driverdistraction.IWLDriverDistractionNotification;
import com.solrelio.weblink.sdk.widgets.VideoControllerView;
import com.solrelio.weblink.sdk.widgets.WLVideoView;
import com.solrelio.wlhostappmultilaser.analytics.AnalyticsManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;

import java.util.HashMap;

public class VideoPlayerPlugin implements IPlugin, IJavascriptProvider {
    static final String PLUGIN_ID = "com.solrelio.wlhost.VideoPlayerPlugin";
    private static final String TAG = "VideoPlayerPlugin";
    /**
     * Fetched once when the plugin is constructed. Every view change and page event in the helpers
     * is posted here, so the order in which runnables are posted decides what runs first.
     */
    private Handler m_handler = WLHost.getInstance().getWebviewManager().getHandler();
    /**
     * Keyed by the wrapper object. The entry added in onWebviewCreated is looked up again in
     * onWebviewPrepared and removed in onWebviewDestroyed.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
    /**
     * Gap between progress reports: at 200 ms the page gets about five _onProgressEvent calls per
     * second while a video plays.
     */
    private static final int PROGRESS_WATCHER_DELAY = 200; // ms
    /**
     * Read once when the class loads and shared by every helper. Each webview gets it injected
     * when it is prepared.
     */
    private static final String ms_jsInjectVideo = WLHostUtils.readResource(R.raw.video_inject);

    public VideoPlayerPlugin(WLHostHandle wlHostHandle) {
    }

    @Override
    public void init() {
    }

    @Override
    public void terminate() {
        // Each helper unregisters its restriction listener and posts removal of its player; the
        // map is then emptied.
        for (JavascriptProviderHelper javascriptProviderHelper : m_viewsMap.values()) {
            javascriptProviderHelper.terminate();
        }
        m_viewsMap.clear();
    }

    @Override
    public boolean isPermissionRequired() {
        return false;
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webview) {
        // Only in UI mode 2. In any other mode no helper is made or registered, so
        // onWebviewPrepared finds nothing and does nothing.
        if (WEBLINK.getInstance().getUiMode() == 2) {
            JavascriptProviderHelper javascriptProviderHelper = m_viewsMap.get(webview);
            // A repeated create for the same wrapper keeps the existing helper instead of
            // registering a second script object.
            if (javascriptProviderHelper == null) {
                javascriptProviderHelper = new JavascriptProviderHelper(webview);

                webview.registerJavascriptInterface(javascriptProviderHelper, "WebLinkHostVideo");
                m_viewsMap.put(webview, javascriptProviderHelper);
            }
        }
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webview) {
        if (WEBLINK.getInstance().getUiMode() == 2) {
            JavascriptProviderHelper javascriptProviderHelper = m_viewsMap.get(webview);
            // Prepared without a helper: nothing is injected, only an error is logged.
            if (javascriptProviderHelper == null) {
                MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            } else {
                javascriptProviderHelper.onWebviewPrepared();
            }
        }
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webview) {
        // remove gives null for a webview that never got a helper, for example one created outside
        // UI mode 2, so termination is skipped.
        JavascriptProviderHelper javascriptProviderHelper = m_viewsMap.remove(webview);
        if (javascriptProviderHelper != null) {
            javascriptProviderHelper.terminate();
        }
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public int getRequiredDelayAfterActivation(
        IWebviewWrapper webview) {
        return 0;
    }

    private class JavascriptProviderHelper
            implements MediaPlayer.OnCompletionListener,
            View.OnClickListener,
            WLMediaPlayer.OnPlaybackStateChangedListener,
            MediaPlayer.OnErrorListener, IWLDriverDistractionNotification {

        private IWebviewWrapper m_webview;
        private WLVideoView m_videoView;
        /**
         * The wrapper's root view, cast to FrameLayout; the video view and the black backdrop are
         * inserted into it as siblings of the webview's container.
         */
        private final FrameLayout m_rootView;
        private View m_lockView;
        private FrameLayout.LayoutParams m_layoutparams;
        /**
         * Full-size black backdrop that is added, shown, hidden and removed together with the
         * video view.
         */
        private final View m_view;
        private final int NO_ERROR = -1;
        /**
         * Holds the last 'what' code passed to onError. A new source resets it, and so does a
         * restart after ERROR_INTERNET_LOST.
         */
        private int m_lastError = NO_ERROR;
        /**
         * Updated by the progress loop except while the last error is ERROR_INTERNET_LOST.
         * onPlaybackStarted seeks back to this position after that error.
         */
        private double m_lastVideoProgress;
        /**
         * Only a different source clears m_lastError. Restarting the same source keeps an
         * ERROR_INTERNET_LOST state, so the stored position can be restored.
         */
        private String m_lastVideoSource = null;
        /**
         * True while the player is on top of the webview; only then does startVideo attach an
         * on-screen controller.
         */
        private boolean m_isVideoAboveWebview;
        private HelperDDPopup m_popup;

        JavascriptProviderHelper(IWebviewWrapper _webview) {
            this.m_webview = _webview;
            this.m_rootView = (FrameLayout) m_webview.getRootView();
            m_view = new View(this.m_rootView.getContext());
            m_view.setBackgroundColor(this.m_rootView.getContext()
                    .getResources()
                    .getColor(android.R.color.black));
            m_isVideoAboveWebview = true;

            m_popup = new HelperDDPopup(m_webview);

            // Registered at construction and unregistered only in terminate(), so every helper
            // must be terminated to stop receiving restriction changes.
            DriverDistractionManager.getInstance().registerNotification(JavascriptProviderHelper.this);
        }

        /**
         * The player removal is posted and runs later, while m_webview is cleared at once. After
         * that, sendJSCommand and the analytics calls that check m_webview do nothing.
         */
        public void terminate() {
            DriverDistractionManager.getInstance().unregisterNotification(this);
            removePlayer();
            m_webview = null;
        }

        public void onWebviewPrepared() {
            sendJSCommand(ms_jsInjectVideo);
        }

        /**
         * Posted to the handler. Clears any lock view, then hides the video and backdrop with
         * GONE; does nothing when no player exists.
         */
        @JavascriptInterface
        public void hidePlayer() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_videoView != null) {
                        hideLockScreen();
                        m_videoView.setVisibility(View.GONE);
                        m_view.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * Shows the video and backdrop without checking driver restrictions; does nothing when no
         * player exists.
         */
        @JavascriptInterface
        public void showPlayer() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                if (m_videoView != null) {
                    m_videoView.setVisibility(View.VISIBLE);
                    m_view.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        /**
         * Pauses the video, tells the page, and stops the progress loop; resumeVideo restarts the
         * loop.
         */
        @JavascriptInterface
        public void pauseVideo() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_videoView != null) {
                        m_videoView.pause();
                        onPlaybackPaused();
                        m_handler.removeCallbacks(m_progressRunnable);
                    }
                }
            });
        }

        /**
         * Starts playback only when restriction flag 1 is not set; otherwise it reports a pause so
         * the page state matches. Either way the popup check runs and the progress loop is
         * restarted.
         */
        @JavascriptInterface
        public void resumeVideo() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_videoView != null) {
                        if(!DriverDistractionManager.getInstance().
                                getWidgetRestrictions(EWidgetType.WT_VIDEO, null).hasRestrictionFlags(1))
                        {
                            m_videoView.start();
                            onPlaybackStarted();
                        }
                        else
                        {
                            onPlaybackPaused();
                        }

                        // The popup appears whenever flag 3 is set, whether or not playback
                        // actually started above.
                        if (!canShowVideoPlayer()) {
                            m_popup.createPopupInformationWindow();
                        }

                        //Canceling even if there are other calls already posted.
                        m_handler.removeCallbacks(m_progressRunnable);
                        //Posted without delay so the progress updates right
                        //after we start the video.
                        m_handler.post(m_progressRunnable);
                    }
                }
            });
        }

        /**
         * Posted so the teardown in removeThePlayer runs on the handler with the other view work.
         */
        @JavascriptInterface
        public void removePlayer() {
            m_handler.post(new Runnable() {

                @Override
                public void run() {
                    removeThePlayer();
                }

            });
        }

        /**
         * The root view and UI mode are checked on the calling script thread; building happens
         * later on the handler and replaces any existing player. Giving 0 or less for the width or
         * height yields a full-size player.
         */
        @JavascriptInterface
        public void createPlayer(final int x, final int y, final int width,
                final int height, final boolean belowWebview) {
            if (m_rootView != null
                    && WEBLINK.getInstance().getUiMode() == 2) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createThePlayer(x, y, width, height, belowWebview);
                    }
                });
            }
        }

        /**
         * Each dimension falls back to MATCH_PARENT on its own when it is 0 or less. For example,
         * (10, 20, 640, 0) gives a player 640 wide and full height at x=10, y=20. Unlike
         * createThePlayer, the new params carry no CENTER gravity, and x and y are applied even
         * when zero.
         */
        @JavascriptInterface
        public void setPlayerBounds(final int x, final int y, final int width,
                final int height) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_videoView != null) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                width > 0 ? width : FrameLayout.LayoutParams.MATCH_PARENT,
                                height > 0 ? height
                                        : FrameLayout.LayoutParams.MATCH_PARENT);
                        m_videoView.setLayoutParams(params);
                        m_videoView.setX(x);
                        m_videoView.setY(y);
                        m_rootView.requestLayout();
                    }
                }
            });
        }

        /**
         * Returns true as soon as the checks pass: the source is non-null, not a blob: URL in any
         * letter case, the root view exists, and the UI mode is 2. Creating a full-size player and
         * opening the media happen later on the handler, so true does not mean the media opened.
         */
        @JavascriptInterface
        public boolean playVideo(final String source,
                final boolean belowWebview) {
            boolean result = false;
            if (source != null && !source.toLowerCase().startsWith("blob:")
                    && m_rootView != null
                    && WEBLINK.getInstance().getUiMode() == 2) {
                result = true;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        createThePlayer(0, 0, 0, 0, belowWebview);
                        startVideo(source);
                    }
                });
            }
            return result;
        }

        @JavascriptInterface
        public void startVideo(final String source) {
            try {
                // A null or blob: source is reported to the page as ERROR_AUDIO_STREAM_PLAYBACK
                // through onError, with no player change.
                if (source == null || source.toLowerCase().startsWith("blob:")) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onError(null, WLMediaPlayer.ERROR_AUDIO_STREAM_PLAYBACK, NO_ERROR);
                        }
                    });
                } else {
                    if (!source.equals(m_lastVideoSource)) {
                        m_lastError = NO_ERROR;
                        m_lastVideoSource = source;
                    }
                    m_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If no player exists when the delayed runnable runs, for example
                            // startVideo called without createPlayer, nothing happens and no event
                            // is sent.
                            if(m_videoView != null) {
                                if (m_isVideoAboveWebview) {
                                    VideoControllerView mediaController = new VideoControllerView(
                                            m_videoView.getContext());
                                    mediaController.setSeekButtonsVisibility(false);
                                    m_videoView.setMediaController(mediaController);
                                }


                                //if we are already playing remove progress
                                m_handler.removeCallbacks(m_progressRunnable);
                                // INVISIBLE rather than GONE keeps the player's layout space while
                                // the media opens; it is made visible only after a successful
                                // open.
                                m_videoView.setVisibility(View.INVISIBLE);
                                m_view.setVisibility(View.INVISIBLE);
                                // The view being opened is captured here. If createThePlayer or
                                // removeThePlayer replaces m_videoView before openMedia returns,
                                // the check below drops the result.
                                final WLVideoView videoView = m_videoView;
                                // openMedia runs on its own worker thread, and its result is
                                // posted back to the handler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final boolean res = videoView.openMedia(source);
                                        m_handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (m_videoView != videoView) {
                                                    MCSLogger.log(TAG, "startVideo: no longer the active video view.");
                                                } else if (res) {
                                                    // The page sees position 0 before playback begins.
                                                    sendJSCommand("WebLink.video._onProgressEvent(0);");
                                                    // Posted ahead of the progress runnable below, so
                                                    // the view is shown and started before the first
                                                    // progress check.
                                                    m_handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            videoView.setVisibility(View.VISIBLE);
                                                            m_view.setVisibility(View.VISIBLE);
                                                            if (canShowVideoPlayer())
                                                                hideLockScreen();
                                                            else
                                                                showLockScreen();

                                                            // With flag 1 set, the media stays opened and
                                                            // visible but is not started.
                                                            if (!DriverDistractionManager.getInstance().
                                                                    getWidgetRestrictions(EWidgetType.WT_VIDEO, null).
                                                                    hasRestrictionFlags(1))
                                                                videoView.start();

                                                            if (!canShowVideoPlayer()) {
                                                                m_popup.createPopupInformationWindow();
                                                            }
                                                        }
                                                    });

                                                    //See if we have any restrictions for the video.
                                                    DriverDistractionManager.getInstance()
                                                            .getWidgetRestrictions(EWidgetType.WT_VIDEO,null);
                                                    m_handler.post(m_progressRunnable);

                                                } else {
                                                    // A failed open tears the player down.
                                                    // removeThePlayer reports a pause to the page; no
                                                    // error event is sent from here.
                                                    removeThePlayer();
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }, 100); // short delay before opening the media
                }
            } catch (Throwable e) {
                // Anything thrown while scheduling is only logged; the page gets no event.
                MCSLogger.log(TAG, "Error", e);
            }
        }

        @JavascriptInterface
        public void seekTo(final int millisecondsFromStart) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {

                    seekToOnMainThread(millisecondsFromStart);
                }
            });
        }

        /**
         * Called on the script bridge thread, so it reads under the same lock that removeThePlayer
         * holds while releasing the view. It returns 0 unless the video is playing, so a paused
         * video reports a duration of 0.
         */
        @JavascriptInterface
        public double getDuration() {
            double duration = 0;
            synchronized (this) {
                if (m_videoView != null && m_videoView.isPlaying()) {
                    duration = m_videoView.getDurationDouble();
                }
            }
            return duration;
        }

        /**
         * Returns false when no player exists, read under the same lock as getDuration.
         */
        @JavascriptInterface
        public boolean isPaused()
        {
            boolean result = false;
            synchronized (this) {
                if (m_videoView != null)
                    result = m_videoView.isPaused();
            }
            return result;
        }

        private void seekToOnMainThread(final int millisecondsFromStart) {
            if (m_videoView != null) {
                m_videoView.seekTo(millisecondsFromStart);
            }
        }


        /**
         * Any previous player is removed first, so at most one video view per helper is attached.
         * Below the webview, the video is inserted at the index of the webview's container, and
         * the backdrop is then inserted at that same index. For example, children [A, P], with P
         * as the container at index 1, become [A, backdrop, video, P], so the page draws on top.
         * Above the webview, the backdrop and then the video are appended, leaving the video
         * topmost.
         */
        private void createThePlayer(int x, int y, int width, int height,
                boolean belowWebview) {
            removeThePlayer();

            m_videoView = new WLVideoView(m_rootView.getContext());
            m_videoView.setOnCompletionListener(this);
            m_videoView.setOnPlaybackStartedListener(this);
            m_videoView.setOnErrorListener(this);

            FrameLayout.LayoutParams params;
            if (width <= 0 || height <= 0) {
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
            } else {
                params = new FrameLayout.LayoutParams(width, height);
            }
            params.gravity = Gravity.CENTER;
            if (belowWebview) {
                View parentWebviewLayout = (View) ((View) m_webview.getWebView()).getParent();
                int i = m_rootView.indexOfChild(parentWebviewLayout);
                m_rootView.addView(m_videoView, i, params);
                m_rootView.addView(m_view, i,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                m_isVideoAboveWebview = false;
            } else {
                m_rootView.addView(m_view, m_rootView.getChildCount(),
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                m_rootView.addView(m_videoView,
                        m_rootView.getChildCount(),
                        params);
                m_isVideoAboveWebview = true;
            }
            m_layoutparams = params;

            // Position is applied only when x or y is positive. (0, 0), as playVideo passes,
            // leaves the player centered by gravity.
            if (x > 0 || y > 0) {
                m_videoView.setX(x);
                m_videoView.setY(y);
            }
            m_rootView.requestLayout();
            m_videoView.setOnClickListener(this);
        }

        /**
         * Returns true only if a player existed. It pauses the player and reports the pause,
         * detaches both views, and stops the progress loop. It then releases the view and clears
         * the field under the lock, so the script-thread getters never use a released view.
         */
        private boolean removeThePlayer() {
            boolean changingVideo = false;
            if (m_videoView != null) {
                m_videoView.pause();
                onPlaybackPaused();
                ViewParent parent = m_videoView.getParent();
                // The parent can be null when the view was never attached or was already detached.
                if (parent != null && parent instanceof ViewGroup) {
                    ViewGroup parentViewGroup = (ViewGroup) parent;
                    parentViewGroup.removeView(m_videoView);
                    parentViewGroup.removeView(m_view);
                }
                m_handler.removeCallbacks(m_progressRunnable);
                synchronized (this) {
                    m_videoView.release();
                    m_videoView = null;
                }
                changingVideo = true;
            }
            return changingVideo;
        }

        /**
         * Stops the progress loop and reports the end to the page and to analytics; the view stays
         * attached.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            sendJSCommand("WebLink.video._onVideoPlayerCompletedEvent();");
            m_handler.removeCallbacks(m_progressRunnable);
            if (m_webview != null)
                AnalyticsManager.getInstance().onAudioStopped(m_webview.getAppID());
        }

        /**
         * Reposts itself every PROGRESS_WATCHER_DELAY ms. It stops only when removeCallbacks is
         * called or when m_webview is null. While nothing is playing it keeps polling but sends
         * nothing.
         */
        private Runnable m_progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (m_webview == null) {
                    MCSLogger.log(TAG, "progress runnable - null webview! not continuing...");
                    return;
                }

                if (m_videoView != null && m_videoView.isPlaying()) {

                    double progress = m_videoView.getCurrentPositionDouble();
                    String command = "WebLink.video._onProgressEvent("
                            + progress + ");";
                    sendJSCommand(command);
                    //store last progress before any problem,
                    //only if no error
                    if (m_lastError != WLMediaPlayer.ERROR_INTERNET_LOST) {
                        m_lastVideoProgress = progress;
                    }
                }
                m_handler.postDelayed(m_progressRunnable, PROGRESS_WATCHER_DELAY);
            }
        };

        @Override
        public void onClick(View v) {
            // pass along
            sendJSCommand("WebLink.video._onVideoPlayerClickEvent();");
        }

        /**
         * With restriction flag 1 set, nothing is sent. After ERROR_INTERNET_LOST, it clears the
         * error and seeks back to the stored progress, truncated to int; for example, 12345.6
         * becomes 12345.
         */
        @Override
        public void onPlaybackStarted() {

            if (!shouldStopVideoPlayer()) {
                sendJSCommand("WebLink.video._onPlaybackStartedEvent();");
                if (m_lastError == WLMediaPlayer.ERROR_INTERNET_LOST) {
                    m_lastError = NO_ERROR;
                    //restore the position stored before the error
                    seekToOnMainThread((int) m_lastVideoProgress);
                }
                if (m_webview != null)
                    AnalyticsManager.getInstance().onAudioStarted(m_webview.getAppID());
            }
        }

        @Override
        public void onPlaybackPaused() {
            sendJSCommand("WebLink.video._onPlaybackPausedEvent();");
            // Copied to a local so the null check and the getAppID call see the same reference
            // even if terminate() clears the field in between.
            IWebviewWrapper webview = m_webview;
            if (webview != null) {
                AnalyticsManager.getInstance().onAudioPaused(webview.getAppID());
            }
        }

        /**
         * Commands are dropped silently once m_webview has been cleared by terminate().
         */
        private void sendJSCommand(String command) {
            if (m_webview != null) {
                m_webview.sendJSCommand(command);
            }
        }

        /**
         * Records the code for the progress and restart logic, reports analytics, and posts an
         * error event with its text taken from ERROR_TEXTS[what]. A code outside that array
         * throws, which is only logged, so no event is sent. Returning true tells MediaPlayer that
         * the error was handled.
         */
        @Override
        public boolean onError(MediaPlayer mp, final int what, int extra) {

            m_lastError = what;
            // No error event or analytics report is made when the helper has no webview.
            WebView webview = m_webview != null ? (WebView) m_webview.getWebView() : null;

            if (webview != null) {
                try {
                    final String errorCommand = "javascript: WebLink.video._onPlayerErrorEvent("
                            + what + ", '" + WLMediaPlayer.ERROR_TEXTS[what] + "');";

                    AnalyticsManager.getInstance().onAudioFailedToPlay(m_webview.getAppID());

                    m_handler.post(new Runnable() {

                        @Override
                        public void run() {
                            sendJSCommand(errorCommand);
                        }
                    });
                } catch (Throwable e) {
                    MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Error sending video error event", e);
                }
            }
            return true;
        }

        /**
         * The level argument is not used; restrictions are queried again. Flag 3 decides whether
         * the player is shown and whether the popup appears, the popup only while playing. Flag 1
         * decides whether a playing video is paused.
         */
        @Override
        public void onRestrictionLevelChanged(EDriverRestrictionLevel level) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_videoView != null && m_rootView != null) {
                        if (canShowVideoPlayer())
                            hideLockScreen();
                        else
                            showLockScreen();

                        // get current limitation
                        DriverDistractionManager.getInstance().getWidgetRestrictions(EWidgetType.WT_VIDEO, null);
                        if (!canShowVideoPlayer()) {
                            if (m_videoView != null && m_videoView.isPlaying()) {
                                m_popup.createPopupInformationWindow();
                            }
                        } else
                            m_popup.hidePopup();


                        if (shouldStopVideoPlayer()) {
                            if (m_videoView != null && m_videoView.isPlaying()) {
                                m_videoView.pause();
                                onPlaybackPaused();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Hides the video and backdrop with GONE; no separate view is added here.
         */
        private void showLockScreen()
        {
            if(m_videoView!=null) {
                m_videoView.setVisibility(View.GONE);
                m_view.setVisibility(View.GONE);
            }
        }

        /**
         * When a lock view is set, it is removed from the root along with the backdrop. The video
         * and, if still attached, the backdrop are then made visible.
         */
        private void hideLockScreen()
        {
            if (m_lockView != null) {
                m_rootView.removeView(m_lockView);
                m_rootView.removeView(m_view);
                m_lockView = null;
            }
            if(m_videoView!=null) {
                m_videoView.setVisibility(View.VISIBLE);
                m_view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Queried again on every call. It is true unless restriction flag 3 is set for video
         * widgets.
         */
        public boolean canShowVideoPlayer()
        {
            return !DriverDistractionManager.getInstance().
                    getWidgetRestrictions(EWidgetType.WT_VIDEO,null).hasRestrictionFlags(3);
        }

        /**
         * True when restriction flag 1 is set for video widgets; that case keeps playback from
         * starting and pauses a playing video.
         */
        public boolean shouldStopVideoPlayer()
        {
            if (DriverDistractionManager.getInstance().getWidgetRestrictions(EWidgetType.WT_VIDEO,null).
                    hasRestrictionFlags(1))
                return true;
            else
                return false;
        }
    }
}
