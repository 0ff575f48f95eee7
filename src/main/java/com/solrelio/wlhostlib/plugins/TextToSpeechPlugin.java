/*
 * Gives each WebLink WebView its own text-to-speech bridge. onWebviewCreated registers a helper as
 * the JavaScript interface WebLinkHostTTS, onWebviewPrepared then sends the injected TTS script,
 * and onWebviewDestroyed or terminate shuts the helper's engine down. Each helper owns a
 * TextToSpeech engine that starts asynchronously, so speak, pause, resume and cancel calls do
 * nothing until onInit reports success. Text longer than the engine's input limit is spoken chunk
 * by chunk, with the utterance-done callback starting the next chunk. Progress reaches the page as
 * WebLink.tts.onTTSEvent calls posted to the webview manager's handler: onstart for the first
 * chunk, onend after the last, and onerror on failure.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.service.interfaces.IWLDisplayNotificationManager;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * Plugin injecting javascript functions into the WebLink WebView
 * that allow the WebLink web pages to request TTS and receive TTS events
 */
public class TextToSpeechPlugin implements IPlugin, IJavascriptProvider {

    private static final String TAG = "TextToSpeechPlugin";

    private static final String PLUGIN_ID = "com.solrelio.wlhost.TextToSpeechPlugin";
    WLHostHandle m_hostHandle;
    /**
     * One helper per webview wrapper, keyed by the wrapper instance; onWebviewPrepared and
     * onWebviewDestroyed look helpers up here, so a wrapper must go through onWebviewCreated
     * first.
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap;

    /**
     * Script loaded once from the tts_inject raw resource when the class initialises, and sent
     * into every prepared webview.
     */
    private static final String ms_jsInjectTTS = WLHostUtils.readResource(R.raw.tts_inject);

    public TextToSpeechPlugin(WLHostHandle hostHandle) {
        m_hostHandle = hostHandle;
        m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();

    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper wrapper) {
        JavascriptProviderHelper helper = m_viewsMap.get(wrapper);

        // A wrapper without a helper means onWebviewCreated was skipped for it; the error is
        // logged and no script is injected.
        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper wrapper) {
        // Removing before terminating means a later event for the same wrapper finds no helper.
        JavascriptProviderHelper helper = m_viewsMap.remove(wrapper);
        if (helper != null) {
            helper.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper wrapper) {
        JavascriptProviderHelper helper = m_viewsMap.get(wrapper);
        // A repeated call for the same wrapper is a no-op, so the interface and its TTS engine are
        // created only once per wrapper.
        if (helper == null) {
            helper = new JavascriptProviderHelper(wrapper);
            wrapper.registerJavascriptInterface(helper, "WebLinkHostTTS");

            m_viewsMap.put(wrapper, helper);
        }
    }

    @Override
    public void terminate() {
        // Terminates every remaining helper, shutting down its TTS engine, then drops the map
        // entries.
        for (JavascriptProviderHelper helper : m_viewsMap.values()) {
            helper.terminate();
        }
        m_viewsMap.clear();
        m_hostHandle = null;
    }

    @Override
    public void init() {
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    /**
     * Class that implements the host interface injected into the javascript.
     */
    @SuppressLint("UseSparseArrays")
    private static class JavascriptProviderHelper implements TextToSpeech.OnInitListener {

        private Context m_context;
        private TextToSpeech m_tts = null;
        /**
         * Stays -1 until the engine's onInit delivers its status; every TTS call requires it to
         * equal TextToSpeech.SUCCESS.
         */
        private int m_ttsInitStatus = -1;
        /**
         * The chunk most recently handed to the engine; ttsResume speaks it again from its start.
         */
        private String m_lastTTSText = "";
        /**
         * Text left over after the current chunk; it is empty when the current chunk is the last
         * one, which is what makes onDone send onend.
         */
        private String m_nextTTSText = "";
        /**
         * Chunk counter: 0 for the first chunk of a ttsSpeak call, raised by onDone for each later
         * one, and -1 after ttsCancel, so onStart reports onstart only for the first chunk.
         */
        private int m_ttsTextIndex = 0;

        @SuppressWarnings("unused")
        private IWLDisplayNotificationManager m_notificationManager = null;

        private Semaphore m_grammarLock = new Semaphore(1, true);

        @SuppressWarnings("unused")
        private int m_grammarId = -1;
        private String m_grammarContent;
        private String m_grammarCallback;
        private Handler m_handler;
        private IWebviewWrapper m_webview;
        private HashMap<String, String> m_ttsParams;

        JavascriptProviderHelper(IWebviewWrapper webview) {
            m_webview = webview;
            // Page events are posted to the webview manager's handler rather than sent from the
            // engine's callback thread.
            m_handler = WLHost.getInstance().getWebviewManager().getHandler();
            m_context = WLHost.getInstance().getApplication();
            m_ttsParams = new HashMap<String, String>();

            // Every utterance uses this same id and the callbacks below do not inspect it, so
            // chunks are told apart by m_ttsTextIndex instead.
            m_ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                    "SOME MESSAGE");

            m_ttsInitStatus = -1;
            // The engine initialises asynchronously and reports back through onInit on this
            // helper.
            m_tts = new TextToSpeech(m_context, this);
        }

        void clearTTSResources() {
            // The field is cleared before shutdown so any later check sees no engine and skips
            // speaking.
            TextToSpeech tts = m_tts;
            m_tts = null;
            if (tts != null) {
                tts.shutdown();
            }
        }


        // #############    TextToSpeech - START    #############################
        @JavascriptInterface
        public synchronized void ttsSpeak(final String text) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "ttsSpeak(): " + text);
            // A new request starts again at the first chunk so that its onstart event is reported.
            m_ttsTextIndex = 0;

            doSpeak(text);
        }

        @SuppressLint("NewApi")
        private synchronized void doSpeak(final String text) {
            // Both texts are reset first, so a null or blank request, or an engine that is not
            // ready, leaves nothing to resume or continue.
            m_nextTTSText = "";
            m_lastTTSText = "";

            if (m_tts != null && m_ttsInitStatus == TextToSpeech.SUCCESS) {
                if (text != null && text.trim().length() > 0) {
                    String speechText = text.trim();

                    int maxSpeechLength = TextToSpeech.getMaxSpeechInputLength();

                    if (speechText.length() > maxSpeechLength) {
                        // Try to break the text into two pieces without breaking words
                        int index = maxSpeechLength;
                        // Walks back from the limit to the last whitespace at or before it. For
                        // example, with a limit of 10, "hello world again" stops at index 6 just
                        // after the space, giving "hello" now and "world again" for onDone.
                        while (index > 0) {
                            if (Character.isWhitespace(speechText.charAt(index - 1))) {
                                break;
                            }
                            index--;
                        }

                        if (index <= 0) {
                            // Couldn't find whitespace to break the string,
                            // just use the default (maxSpeechLength) index
                            index = maxSpeechLength;
                        }

                        // The remainder may still exceed the limit; the next doSpeak call splits
                        // it again.
                        m_nextTTSText = speechText.substring(index).trim();
                        speechText = speechText.substring(0, index).trim();
                    }

                    MCSLogger.log(MCSLogger.eDebug, TAG, "TTS speaking: " + speechText);
                    m_lastTTSText = speechText;

                    // QUEUE_FLUSH drops anything still queued or playing, so each chunk replaces
                    // the previous utterance.
                    m_tts.speak(speechText, TextToSpeech.QUEUE_FLUSH,
                            m_ttsParams);
                }
            }
        }

        @JavascriptInterface
        public synchronized void ttsCancel() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "ttsCancel()");

            if (m_tts != null && m_ttsInitStatus == TextToSpeech.SUCCESS) {
                if (m_tts.isSpeaking()) {
                    m_tts.stop();
                }
            }
            m_lastTTSText = "";
            m_nextTTSText = "";
            // -1 keeps onStart from reporting onstart until the next ttsSpeak resets it to 0.
            m_ttsTextIndex = -1;
        }

        @JavascriptInterface
        public synchronized void ttsPause() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "ttsPause()");

            // Pausing only stops the engine; the current chunk and the remainder are kept for
            // ttsResume.
            if (m_tts != null && m_ttsInitStatus == TextToSpeech.SUCCESS) {
                if (m_tts.isSpeaking()) {
                    m_tts.stop();
                }
            }
        }

        @JavascriptInterface
        public synchronized void ttsResume() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "ttsResume()");

            if (m_tts != null && m_ttsInitStatus == TextToSpeech.SUCCESS) {
                // Resume replays the whole current chunk from its beginning, since no position
                // within it is kept; it does nothing while speech is running or when nothing was
                // paused.
                if (!m_tts.isSpeaking() && m_lastTTSText.length() > 0) {
                    m_tts.speak(m_lastTTSText, TextToSpeech.QUEUE_FLUSH,
                            m_ttsParams);
                }
            }
        }

        @Override
        public synchronized void onInit(int status) {
            MCSLogger.log(MCSLogger.eDebug, "===> TTS.onInit()", "Status: " + status);
            m_ttsInitStatus = status;
            // On failure the engine reference is dropped, so every later call on this helper is a
            // no-op.
            if (status != TextToSpeech.SUCCESS) {
                m_tts = null;
            } else {
                setTtsListener();
            }
        }

        @SuppressLint("NewApi")
        private int setTtsListener() {
            // -2 is returned when there is no TTS engine
            int result = -2;

            if (m_tts != null) {
                // Before API 15 only the completion listener exists, so on those versions the page
                // gets onend events but never onstart or onerror.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    result = m_tts
                            .setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(String utteranceId) {
                                    JavascriptProviderHelper.this
                                            .onDone(utteranceId);
                                }
                            });
                    if (result != TextToSpeech.SUCCESS) {
                        MCSLogger.log(MCSLogger.eError, TAG, "failed to add utterance completed listener");
                    }
                } else {
                    // Build.VERSION.SDK_INT >= 15 - newer listener
                    result = m_tts
                            .setOnUtteranceProgressListener(new UtteranceProgressListener() {

                                @Override
                                public void onDone(String utteranceId) {
                                    JavascriptProviderHelper.this
                                            .onDone(utteranceId);
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    JavascriptProviderHelper.this
                                            .onError(utteranceId);
                                }

                                @Override
                                public void onStart(String utteranceId) {
                                    JavascriptProviderHelper.this
                                            .onStart(utteranceId);
                                }
                            });

                    if (result != TextToSpeech.SUCCESS) {
                        MCSLogger.log(MCSLogger.eError, TAG, "failed to add utterance progress listener");
                    }
                }
            }

            return result;
        }

        // CALLED ON DIFFERENT THREAD !!!
        public synchronized void onDone(final String utteranceId) {
            // No remainder means the last chunk finished, so the page is told onend; otherwise the
            // next chunk is spoken, and the raised index keeps its onStart from being reported as
            // a new start.
            if (m_nextTTSText.length() == 0) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The helper may be terminated or the wrapper may no longer have a
                        // WebView by the time this runs; the event is then skipped.
                        IWebviewWrapper webview = m_webview;
                        if (webview != null && webview.getWebView() != null) {
                            ((WebView) webview.getWebView()).loadUrl(
                                    "javascript: WebLink.tts.onTTSEvent('onend');");
                        }
                    }
                });
            } else {
                m_ttsTextIndex++;
                if (m_nextTTSText.length() > 0) {
                    doSpeak(m_nextTTSText);
                }
            }
        }

        // CALLED ON DIFFERENT THREAD !!!
        public void onError(final String utteranceId) {
            // Error events are always forwarded, whichever chunk failed.
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    IWebviewWrapper webview = m_webview;
                    if (webview != null && webview.getWebView() != null) {
                        ((WebView) webview.getWebView()).loadUrl(
                                "javascript: WebLink.tts.onTTSEvent('onerror');");
                    }
                }
            });
        }

        // CALLED ON DIFFERENT THREAD !!!
        public synchronized void onStart(final String utteranceId) {
            // Only the first chunk's start is reported, so a split text looks like a single
            // utterance to the page.
            if (m_ttsTextIndex == 0) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IWebviewWrapper webview = m_webview;
                        if (webview != null && webview.getWebView() != null) {
                            ((WebView) webview.getWebView()).loadUrl(
                                    "javascript: WebLink.tts.onTTSEvent('onstart');");
                        }
                    }
                });
            }
        }

        // #############    TextToSpeech - END    #############################

        public void terminate() {
            clearTTSResources();

            // Clearing the webview makes any event still queued on the handler skip its JavaScript
            // call.
            m_webview = null;
        }

        void onWebviewPrepared() {
            // Needs the helper to still hold its webview, so this must not run after terminate.
            m_webview.sendJSCommand(ms_jsInjectTTS);
        }
    }

    @Override
    public boolean isPermissionRequired() {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webview) {
        return 0;
    }

}
