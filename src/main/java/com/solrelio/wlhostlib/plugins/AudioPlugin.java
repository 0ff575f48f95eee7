/*
 * Plays audio on behalf of web pages. For each web view wrapper, a helper is registered as the
 * JavaScript interface "WebLinkHostAudio", and its audioPlay, audioPause, audioStop and audioSeek
 * methods drive a WLMediaPlayer. A new source is loaded on a background PlayThread, which requests
 * audio focus, prepares the player and stores it in m_mediaPlayer under the helper's lock, and
 * only while the thread has not been interrupted. Player callbacks, audio focus changes and a
 * one-second timer report state back to the page. They do this by posting JavaScript calls on
 * WebLink.onAudioEvent and WebLink.currentAudio through the web view manager's handler.
 * onWebviewPrepared expects onWebviewCreated to have registered a helper for the same view, and
 * onWebviewDestroyed or terminate stop playback and abandon focus.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlmediamanager.wrapper.WLAndroidAudioManager;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlugin implements IPlugin, IJavascriptProvider
{

    static final String PLUGIN_ID = "com.solrelio.wlhost.AudioPlugin";

    private static final String TAG = "AudioPlugin";

    /**
     * One helper per wrapper, looked up by the lifecycle callbacks; the plain HashMap is read and
     * written without locking.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<>();

    /**
     * Read once when the class loads; each prepared web view receives this script through the
     * helper's onWebviewPrepared.
     */
    private static final String ms_jsInjectAudio = WLHostUtils.readResource(R.raw.audio_inject);

    /**
     * Holds all audio state for one web view. The helper instance itself is the lock that guards
     * handing m_mediaPlayer and m_playThread between the JavaScript thread and PlayThread.
     */
    @SuppressLint("UseSparseArrays")
    private static class JavascriptProviderHelper {

        // WebView is stored in this object
        private IWebviewWrapper m_webview;

        // Audio focus change listener
        private AudioManager.OnAudioFocusChangeListener m_afChangeListener
                ;

        // Playback state changed listener
        private WLMediaPlayer.OnPlaybackStateChangedListener m_onPlaybackStateChangedListener
                ;

        //Runs the play audio tasks in separate thread
        PlayThread m_playThread;

        // Access to android audio system
        private WLAndroidAudioManager m_audioManager;

        // Used to tack the state of the audio focus
        private boolean m_resumeOnFocusGain;

        // Used to access the audio stream
        private WLMediaPlayer m_mediaPlayer;

        /**
         * Source that is loading or playing; it is set before prepare, so it differs from
         * m_preparedPlayingSource until the player reports it is prepared.
         */
        private String m_playingSource = null;

        /**
         * Every event sent to the page is posted here, so WebView.loadUrl calls run on this
         * handler's thread rather than on PlayThread or the timer thread.
         */
        private Handler m_handler = WLHost.getInstance().getWebviewManager().getHandler();
        /**
         * Equals m_playingSource once onPrepared fires; audioPause and the resume path treat
         * "playing source differs from prepared source" as still loading.
         */
        String m_preparedPlayingSource = null;
        /**
         * Toggled from the JavaScript thread while a source loads and read by PlayThread after
         * prepare, hence volatile; it decides whether the prepared player starts or stays paused.
         */
        volatile boolean m_shouldPlayStart = true;


        JavascriptProviderHelper(IWebviewWrapper wrapper) {
            m_webview = wrapper;

            m_audioManager = WLAndroidAudioManager.getInstance();
            m_resumeOnFocusGain = false;

            // Start events are reported from here; the pause callback sends nothing because each
            // path that pauses sends its own "pause" event.
            m_onPlaybackStateChangedListener = new WLMediaPlayer.OnPlaybackStateChangedListener() {
                @Override
                public void onPlaybackStarted() {
                    JavascriptProviderHelper.this.onAudioStarted(m_playingSource);
                }

                @Override
                public void onPlaybackPaused() {
                }
            };

            // Reacts to focus changes by pausing, and remembers whether a transient loss
            // interrupted actual playback so that only that case resumes on regain.
            m_afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {

                    MCSLogger.log(TAG, "received focus change: " + focusChange);

                    // On transient loss the playing state is captured before pausing, so a later
                    // gain resumes only if audio was actually playing.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        // Pause playback
                        if (m_mediaPlayer != null) {
                            boolean wasPlaying = m_mediaPlayer.isPlaying();
                            m_mediaPlayer.pause();
                            m_handler.post(new Runnable() {
                                public void run() {
                                    onAudioPaused();
                                }
                            });
                            m_resumeOnFocusGain = wasPlaying;
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Resume playback
                        if (m_resumeOnFocusGain) {
                            // Resuming is posted to the handler and asks for focus again before
                            // starting; without a grant the player stays paused.
                            m_handler.post(new Runnable() {
                                public void run() {
                                    if (m_audioManager.requestAudioFocus(m_afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                        m_mediaPlayer.start();
                                        onAudioResumed();
                                    }
                                }
                            });
                        }
                        // Cleared after every gain, so a second gain without a new loss does not
                        // restart playback.
                        m_resumeOnFocusGain = false;
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // Stop playback
                        if (m_mediaPlayer != null) {
                            m_mediaPlayer.pause();

                            m_handler.post(new Runnable() {
                                public void run() {
                                    onAudioPaused();
                                }
                            });
                        }
                        // A permanent loss pauses and clears the resume flag, so playback never
                        // restarts on its own after it.
                        m_resumeOnFocusGain = false;
                    }else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        // Pause playback
                        if (m_mediaPlayer != null) {
                            boolean wasPlaying = m_mediaPlayer.isPlaying();
                            m_mediaPlayer.pause();
                            m_handler.post(new Runnable() {
                                public void run() {
                                    onAudioPaused();
                                }
                            });
                            m_resumeOnFocusGain = wasPlaying;
                        }

                    }
                }
            };

        }

        /**
         * Play audio stream.
         */
        @JavascriptInterface
        public void audioPlay(String src) {

            MCSLogger.log(TAG, "audioPlay: " + src);

            // A null, empty or whitespace-only source such as "  " is treated as a stop request.
            if (src == null || src.trim().length() == 0) {
                audioStop();
                return;
            }

            PlayThread oldTread;

            // The current thread is taken and cleared under the lock, so its later errors are
            // ignored by onPlaybackError and audioStop no longer sees it.
            synchronized (this) {
                oldTread = m_playThread;
                m_playThread = null;
            }

            // Interruption is how a loading thread is cancelled: its checkInterrupted checks
            // throw, and it will not store its player if already interrupted when it reaches the
            // publish step.
            if (oldTread != null) {
                // Always interrupt the old thread even if it is not finished.
                oldTread.interrupt();
            }

            // The new thread becomes current before it starts, so errors it reports pass the
            // identity check in onPlaybackError.
            m_playThread = new PlayThread(src);

            MCSLogger.log(TAG, "audioPlay - starting request...");

            m_playThread.setName("async-play");
            m_playThread.start();

        }

        /**
         * Errors are reported only for the current PlayThread. For example, if thread A is
         * replaced by a later audioPlay that starts thread B, an error A reports afterwards is
         * dropped.
         */
        private void onPlaybackError(final int errorCode, Thread playThread) {
            PlayThread mediaPlayThread;
            synchronized (this) {
                mediaPlayThread = m_playThread;
            }

            if (mediaPlayThread != playThread) {
                return;
            }

            WebView webView = (WebView) m_webview.getWebView();

            // When the connection is lost, both sources are cleared so that a later audioPlay of
            // the same URL builds a fresh player instead of trying to resume, and the player is
            // then stopped on the handler.
            if (errorCode == WLMediaPlayer.ERROR_INTERNET_LOST) {
                synchronized (this) {
                    m_playingSource = null;
                    m_preparedPlayingSource = null;
                }

                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        audioStop();
                    }
                });
            }

            if (webView != null) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The error code indexes ERROR_TEXTS; a code outside the array throws,
                            // and the catch below logs a warning instead of sending the event.
                            String errorText = WLMediaPlayer.ERROR_TEXTS[errorCode];
                            sendAudioEvent("error", errorCode, errorText);
                        } catch (Throwable ex) {
                            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Error sending audio error event", ex);
                        }
                    }
                });
            }
        }

        /**
         * Pause audio playback.
         */
        @JavascriptInterface
        public void audioPause() {
            // Acts as a play/pause toggle on the current player; nothing happens when no player is
            // stored.
            try {
                WLMediaPlayer localMediaPlayer;
                synchronized (this) {
                    localMediaPlayer = m_mediaPlayer;
                }

                if (localMediaPlayer != null){
                    // While the source is not yet prepared, the player is left alone and only the
                    // start decision flips. For example, true becomes false, a "pause" event is
                    // sent, and PlayThread will not start the player after prepare.
                    if (m_playingSource != null && !m_playingSource.equals(m_preparedPlayingSource)){
                            // MP is loading but not yet loaded...
                        m_shouldPlayStart = !m_shouldPlayStart;

                        if (m_shouldPlayStart){
                            MCSLogger.log(MCSLogger.eDebug, TAG,"audioPause() still loading! will start");
                            onAudioResumed();
                        } else {
                            MCSLogger.log(MCSLogger.eDebug, TAG,"audioPause() still loading! will not start");
                            onAudioPaused();
                        }
                    } else if (localMediaPlayer.isPlaying()) {
                        MCSLogger.log(MCSLogger.eDebug, TAG,"audioPause()");
                        localMediaPlayer.pause();
                        onAudioPaused();
                    } else {
                        // A prepared but paused player is restarted, and the host is switched to
                        // the "AUDIO" app mode before "play"/"playing" are sent.
                        MCSLogger.log(MCSLogger.eDebug, TAG,"audioPlay()");

                        localMediaPlayer.start();
                        m_webview.startAppMode("AUDIO");

                        onAudioResumed();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        /**
         * Stop audio playback.
         */
        @JavascriptInterface
        public void audioStop() {

            MCSLogger.log(MCSLogger.eDebug, TAG,"audioStop()");
            WLMediaPlayer localMediaPlayer;
            boolean loading;
            // The player is detached and any loading thread cancelled under the same lock
            // PlayThread uses to publish, so a thread already interrupted at its publish step does
            // not install a player after this stop.
            synchronized (this) {
                localMediaPlayer = m_mediaPlayer;

                m_mediaPlayer = null;

                // A source still loading on PlayThread is cancelled as well.
                loading = m_playThread != null;
                if (loading) {
                    m_playThread.interrupt();
                    m_playThread = null;
                }
            }


            if (localMediaPlayer != null) {

                try {
                    // Cleared first so a player still being prepared on PlayThread does not start
                    // after this stop.
                    m_shouldPlayStart = false; // In case we're in a 'still loading' phase
                    localMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    // Release runs even when stop throws, so the native player is freed in both
                    // cases.
                    try {
                        localMediaPlayer.release();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // Focus is abandoned only when a player existed or a source was loading, matching the
            // requests made before a player is created or restarted.
            if (localMediaPlayer != null || loading) {
                WLAndroidAudioManager.getInstance().abandonAudioFocus(m_afChangeListener);
            }
        }

        /**
         * Seek audio stream.
         */
        @JavascriptInterface
        public void audioSeek(int seconds) {
            // Seconds from the page are converted to milliseconds, for example 90 becomes 90000;
            // without a player the call is only logged.
            if (m_mediaPlayer != null) {
                try {
                    m_mediaPlayer.seekTo(seconds * 1000 /*sec -> mSec*/);
                } catch (IllegalStateException e) {
                    MCSLogger.log(TAG, "audioSeek() failed:", e);
                }
            } else {
                MCSLogger.log(TAG, "audioSeek() no media player!");
            }
        }

        /**
         * Builds a javascript: URL and loads it into the web view, which runs WebLink.onAudioEvent
         * in the page; callers post this to the handler first.
         */
        protected void sendAudioEvent(String event) {
            if (m_webview != null && m_webview.getWebView() != null) {
                String url = "javascript: WebLink.onAudioEvent('" + event + "');";
                ((WebView) m_webview.getWebView()).loadUrl(url);
            }
        }

        /**
         * For example, event "error" with code 3 produces WebLink.onAudioEvent('error', 3, '…')
         * with the error text inserted between the quotes.
         */
        protected void sendAudioEvent(String event, int error, String errorString){
            if (m_webview != null && m_webview.getWebView() != null) {
                String url = "javascript: WebLink.onAudioEvent('" + event + "', " + error + ", '" + errorString + "');";
                ((WebView) m_webview.getWebView()).loadUrl(url);
            }
        }

        /**
         * Callback for when the audio playback has been started.
         *
         * @param src the URL of the audio source
         */
        public void onAudioStarted(String src) {
            // Sends both "play" and "playing", the same pair onAudioResumed sends.
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("play");
                    sendAudioEvent("playing");
                }
            });

        }

        /**
         * Callback for when the audio playback has ended.
         */
        public void onAudioEnded() {
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("ended");

                }
            });
        }

        /**
         * Callback for when the audio playback has been paused.
         */
        public void onAudioPaused() {
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("pause");
                }
            });
        }

        /**
         * Callback for when the audio playback has started seeking.
         */
        public void onAudioSeeking() {
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("seeking");
                }
            });
        }

        /**
         * Callback for when the audio playback has seeked.
         */
        public void onAudioSeeked() {
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("seeked");
                }
            });
        }

        /**
         * Callback for when the audio playback has resumed.
         */
        public void onAudioResumed() {
            m_handler.post(new Runnable() {
                public void run() {
                    sendAudioEvent("play");
                    sendAudioEvent("playing");
                }
            });
        }

        /**
         * Callback for when the audio duration has changed.
         */
        public void onAudioDurationChanged(final double duration) {
            // Duration arrives in milliseconds and is written in seconds, for example 185000
            // becomes 185.0, before "durationchange" is sent, so page listeners read the new
            // value.
            m_handler.post(new Runnable() {
                public void run() {
                    if (m_webview != null && m_webview.getWebView() != null) {

                        String url = "javascript: WebLink.currentAudio.duration=" + String.valueOf(duration / 1000) + ";";
                        ((WebView) m_webview.getWebView()).loadUrl(url);

                        sendAudioEvent("durationchange");
                    }
                }
            });
        }

        /**
         * Callback for when the audio time has been updated.
         */
        public void onAudioTimeUpdated(final double time) {
            // Position in milliseconds is stored in seconds on the private _currentTime field, for
            // example 2500 becomes 2.5, before "timeupdate" is sent.
            m_handler.post(new Runnable() {
                public void run() {
                    if (m_webview != null && m_webview.getWebView() != null) {

                        String url = "javascript: WebLink.currentAudio._currentTime=" + String.valueOf(time / 1000/*mSec -> sec*/) + ";";
                        ((WebView) m_webview.getWebView()).loadUrl(url);

                        sendAudioEvent("timeupdate");
                    }
                }
            });
        }

        /**
         * Callback for when the web view has been terminated.
         */
        public void terminate() {
            MCSLogger.log(MCSLogger.eDebug, TAG,"terminate()");

            // Cleared first, so the null checks in the event senders drop any event posted after
            // this point.
            m_webview = null;
            boolean loading;
            // A loading thread is cancelled under the lock, matching audioStop, so it does not
            // publish a player into a terminated helper once it sees the interrupt.
            synchronized (this) {
                // A source still loading on PlayThread is cancelled, so it never publishes a player.
                loading = m_playThread != null;
                if (loading) {
                    m_playThread.interrupt();
                    m_playThread = null;
                }
            }
            final WLMediaPlayer mp = m_mediaPlayer;
            // Focus is abandoned when a player existed or a source was still loading, mirroring
            // the focus requests made by PlayThread.
            if (mp != null || loading) {
                WLAndroidAudioManager.getInstance().abandonAudioFocus(m_afChangeListener);
            }

            if (mp != null) {
                m_mediaPlayer = null;
                // Stop and release are posted to the handler, and each has its own try block so
                // release still runs when stop throws.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mp.stop();
                        } catch (Throwable e) {
                            MCSLogger.log(TAG, "Error stopping mediaPlayer", e);
                        }

                        try {
                            mp.release();
                        } catch (Throwable e) {
                            MCSLogger.log(TAG, "Error releasing mediaPlayer", e);
                        }
                    }
                });
            }
        }

        /**
         * Sends the audio inject script into the page; m_webview must still be set, so this must
         * not follow terminate.
         */
        void onWebviewPrepared() {
            m_webview.sendJSCommand(ms_jsInjectAudio);
        }

        /**
         * Loads or resumes one source off the JavaScript thread; it is cancelled by interrupting
         * it, and it checks for that after each slow step.
         */
        private class PlayThread extends Thread {
            private final String src;

            PlayThread(String src) {
                this.src = src;
            }

            @Override
            public void run() {
                try {
                    // A blank source, which audioPlay already filters out, falls through to the
                    // branch that clears and releases the player.
                    if (src != null && !src.trim().isEmpty()) {

                        WLMediaPlayer localMediaPlayer;

                        synchronized (JavascriptProviderHelper.this) {
                            localMediaPlayer = m_mediaPlayer;
                        }

                        // Same source with an existing player means resume or toggle rather than
                        // rebuilding the player.
                        if ((m_playingSource != null) && m_playingSource.equals(src) && localMediaPlayer != null) {
                            // resuming paused audio
                            try {
                                // Same still-loading toggle as in audioPause: it flips the start
                                // decision and reports the resulting state.
                                if (m_playingSource != null && !m_playingSource.equals(m_preparedPlayingSource)) {
                                    // MP is loading but not yet loaded...
                                    m_shouldPlayStart = !m_shouldPlayStart;

                                    if (m_shouldPlayStart) {
                                        MCSLogger.log(MCSLogger.eDebug, TAG, "audioPause() still loading! will start");
                                        onAudioResumed();
                                    } else {
                                        MCSLogger.log(MCSLogger.eDebug, TAG, "audioPause() still loading! will not start");
                                        onAudioPaused();
                                    }
                                } else if (!localMediaPlayer.isPlaying()) {

                                    // Resuming a paused player first asks for focus; a refusal is
                                    // reported to the page as ERROR_CANNOT_START_PLAYBACK and the
                                    // player stays paused.
                                    m_shouldPlayStart = true;
                                    if (WLAndroidAudioManager.getInstance().requestAudioFocus(m_afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                        onPlaybackError(WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, this);
                                    } else {

                                        MCSLogger.log(MCSLogger.eDebug, TAG, "audioPlay - starting same audio stream again.");

                                        localMediaPlayer.start();
                                        m_webview.startAppMode("AUDIO");

                                        onAudioResumed();
                                    }
                                } else {
                                    // Already playing: the page is only told again that playback
                                    // is running.
                                    onAudioResumed();
                                }
                            } catch (IllegalStateException e) {
                                MCSLogger.log(TAG, "resume:", e);
                            }
                        } else {
                            // Creating a new instance, but we may be still paused...

                            m_shouldPlayStart = true;


                            // The error to report is chosen before loading. A web source that is
                            // not a YouTube live stream maps to ERROR_AUDIO_STREAM_PLAYBACK;
                            // anything else maps to ERROR_FILE_PLAYBACK.
                            int errorCode = WLMediaPlayer.isWebSource(src) && !WLMediaPlayer.isYoutubeLiveStream(Uri.parse(src)) ? WLMediaPlayer.ERROR_AUDIO_STREAM_PLAYBACK : WLMediaPlayer.ERROR_FILE_PLAYBACK;


                            // Any previous player is stopped and released before the new one is
                            // built, then cleared under the lock, so audioPause and audioSeek see
                            // no player while loading.
                            if (localMediaPlayer != null && localMediaPlayer.isPlaying()) {
                                localMediaPlayer.stop();
                            }

                            if (localMediaPlayer != null) {
                                localMediaPlayer.release();
                            }
                            synchronized (JavascriptProviderHelper.this) {
                                localMediaPlayer = m_mediaPlayer = null;
                                m_playingSource = null;
                                m_preparedPlayingSource = null;
                            }

                            // Records whether m_mediaPlayer took ownership of the new player; the
                            // interrupt handler releases the player only when this stayed false.
                            boolean published = false;
                            try {
                                // Focus must be granted before a player is created; on refusal the
                                // page gets "pause" and an error, and the thread ends through the
                                // finally block.
                                if (WLAndroidAudioManager.getInstance().requestAudioFocus(m_afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                    MCSLogger.log(MCSLogger.eDebug, TAG, "requestAudioFocus failed!");
                                    onAudioPaused();

                                    onPlaybackError(WLMediaPlayer.ERROR_CANNOT_START_PLAYBACK, this);
                                    return;
                                }

                                // Set before prepare, so the playing and prepared sources differ
                                // during loading and audioPause toggles the start decision instead
                                // of touching the player.
                                m_playingSource = src;

                                localMediaPlayer = new WLMediaPlayer(WEBLINK.getInstance().getContext());

                                localMediaPlayer.setDataSource(src);
                                // Each checkpoint throws AudioPlayThreadInterruptedException if
                                // this thread was cancelled, which jumps to the cleanup that
                                // releases the player.
                                checkInterrupted();

                                localMediaPlayer.setOnPlaybackStartedListener(m_onPlaybackStateChangedListener);

                                // Completion clears both sources, so replaying the same URL
                                // afterwards builds a new player.
                                localMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        MCSLogger.log(TAG, "onComplete: " + m_playingSource);
                                        m_playingSource = null;
                                        m_preparedPlayingSource = null;
                                        onAudioEnded();
                                    }
                                });

                                // Marks loading as finished and sends the duration to the page.
                                localMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        MCSLogger.log(TAG, "onPrepare: " + m_playingSource);
                                        m_preparedPlayingSource = m_playingSource;
                                        onAudioDurationChanged(((WLMediaPlayer) mp).getDurationDouble());

                                    }
                                });

                                localMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {

                                        MCSLogger.log(TAG, "onSeek: " + m_playingSource);
                                        onAudioSeeked();
                                    }
                                });

                                // The Android error code is passed on as the error code. Returning
                                // true marks the error as handled, so MediaPlayer does not also
                                // call the completion listener.
                                localMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        onPlaybackError(what, JavascriptProviderHelper.PlayThread.this);
                                        return true;
                                    }
                                });

                                checkInterrupted();

                                // Prepares synchronously, blocking this thread until the source is
                                // ready or an exception is thrown.
                                localMediaPlayer.prepare();
                                checkInterrupted();

                                // audioPause may have flipped the flag during loading; if it is
                                // false, the prepared player stays paused and the page is told so.
                                if (m_shouldPlayStart) {
                                    localMediaPlayer.start();
                                } else {
                                    onAudioPaused();
                                }

                                // The player is published only if this thread is not interrupted
                                // at that moment, checked under the lock that audioPlay and
                                // audioStop hold when detaching it.
                                synchronized (JavascriptProviderHelper.this) {
                                    if (!isInterrupted()) {
                                        m_mediaPlayer = localMediaPlayer;
                                        published = true;
                                    }
                                }

                                // An interrupt arriving after publishing still stops the remaining
                                // setup, but the published player is left to its next owner.
                                checkInterrupted();

                                m_webview.startAppMode("AUDIO");

                                final WLMediaPlayer player = localMediaPlayer;
                                // Each loaded player gets its own timer thread; the timer cancels
                                // itself once this player is no longer the current one.
                                final Timer timer = new Timer();

                                // Reports the playback position every second until the player is replaced
                                TimerTask timerTask = new TimerTask() {

                                    @Override
                                    public void run() {
                                        m_handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Checked on the handler: while this player is
                                                // current, its position is sent every second,
                                                // starting at once (delay 0, period 1000 ms), but
                                                // only while it is playing; after it is replaced or
                                                // cleared, the timer stops.
                                                if (m_mediaPlayer == player) {
                                                    if (player.isPlaying())
                                                        onAudioTimeUpdated(player.getCurrentPositionDouble());

                                                } else {
                                                    timer.cancel();

                                                    timer.purge();
                                                }
                                            }
                                        });
                                    }
                                };

                                timer.scheduleAtFixedRate(timerTask, 0, 1000);
                            } catch (IOException ex) {

                                MCSLogger.log(TAG, "audioPlay:", ex);
                                onAudioPaused();
                                onPlaybackError(errorCode, this);
                            } catch (IllegalStateException ex) {
                                onAudioPaused();

                                MCSLogger.log(TAG, "audioPlay:", ex);
                                onPlaybackError(errorCode, this);
                            } catch (IllegalArgumentException ex) {
                                onAudioPaused();

                                MCSLogger.log(TAG, "audioPlay:", ex);
                                onPlaybackError(errorCode, this);
                            } catch (SecurityException ex) {
                                onAudioPaused();

                                MCSLogger.log(TAG, "audioPlay:", ex);
                                onPlaybackError(errorCode, this);
                            } catch (AudioPlayThreadInterruptedException e) {
                                e.printStackTrace();
                                MCSLogger.log(TAG, "audioPlay:", e);
                                // A player already published in m_mediaPlayer is released by its next owner.
                                if (localMediaPlayer != null && !published) {
                                    try {
                                        if (localMediaPlayer.isPlaying())
                                            localMediaPlayer.stop();
                                    } finally {
                                        localMediaPlayer.release();
                                    }
                                }
                            }
                        }
                    } else {
                        // Blank-source branch: the player and both sources are cleared under the
                        // lock, then the player is released without a stop call.
                        WLMediaPlayer localMediaPlayer;

                        synchronized (JavascriptProviderHelper.this) {
                            localMediaPlayer = m_mediaPlayer;

                            m_mediaPlayer = null;
                            m_playingSource = null;
                            m_preparedPlayingSource = null;
                        }

                        if (localMediaPlayer != null) {
                            localMediaPlayer.release();
                        }
                    }
                } finally {
                    MCSLogger.log(TAG, "audioPlay - thread DONE src=" + src);
                }
            }

            /**
             * isInterrupted does not clear the flag, so later checkpoints and the publish check
             * still see the cancellation.
             */
            private void checkInterrupted() throws AudioPlayThreadInterruptedException {
                if (isInterrupted()) {
                    throw new AudioPlayThreadInterruptedException("Audio thread has been interrupted");
                }
            }

            /**
             * Checked exception used only to leave the loading sequence at a checkpoint and reach
             * the cleanup handler.
             */
            private class AudioPlayThreadInterruptedException extends Exception {

                AudioPlayThreadInterruptedException(String detailMessage) {
                    super(detailMessage);
                }
            }

        }
    }


    @Override
    public void onWebviewPrepared(IWebviewWrapper view) {
        // A view that never went through onWebviewCreated has no helper, so the script is not
        // injected and an error is logged.
        final JavascriptProviderHelper jp = m_viewsMap.get(view);

        if (jp == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
        } else {
            jp.onWebviewPrepared();
        }
    }

    /**
     * Callback for when the web view has been terminated.
     */
    @Override
    public void onWebviewDestroyed(IWebviewWrapper view) {
        // Removed before terminating, so later callbacks for this view find no helper.
        JavascriptProviderHelper jp = m_viewsMap.remove(view);
        if (jp != null) {
            jp.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper view) {
        // Repeated calls for the same view keep the existing helper; pages reach it through the
        // JavaScript object named "WebLinkHostAudio".
        JavascriptProviderHelper jp = m_viewsMap.get(view);
        if (jp == null) {

            jp = new JavascriptProviderHelper(view);
            view.registerJavascriptInterface(jp, "WebLinkHostAudio");
            m_viewsMap.put(view, jp);
        }
    }

    @Override
    public void terminate() {
        // Every helper stops its playback and loading before the map is emptied.
        for (JavascriptProviderHelper helper : m_viewsMap.values()) {
            helper.terminate();
        }
        m_viewsMap.clear();
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webViewWrapper) {
        // The plugin asks for no delay after activation.
        return 0;
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    /**
     * The handle is accepted but not stored.
     */
    public AudioPlugin(WLHostHandle handle) {
    }

    @Override
    public void init() {
    }

    @Override
    public boolean isPermissionRequired() {
        // Reports that this plugin requires permission.
        return true;
    }

}
