/*
 * Exposes Android speech recognition to web pages: each webview gets its own bridge, registered as
 * the JavaScript interface named SpeechRecognitionPlugin, which injects a script once the page is
 * prepared. Start and stop requests from the page are carried out on the handler's thread, and
 * results and errors go back by loading javascript: URLs that call WebLink.speechrecognition
 * callbacks. A session ends on a result, an error, an explicit stop or a ten-second timeout; a
 * session counter lets stale timeouts be ignored. onWebviewCreated must run before
 * onWebviewPrepared for a view.
 */
package com.solrelio.wlhostlib.plugins;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.WLHostHandle;

import java.util.ArrayList;
import java.util.HashMap;

public class SpeechRecognitionPlugin implements IPlugin, IJavascriptProvider {

    private static final String TAG = "SRJSProvider";

    private static final String PLUGIN_ID = "com.solrelio.wlhost.SpeechRecognitionPlugin";

    /**
     * Fetched once at class load by resource name and sent unchanged to every prepared view.
     */
    private static final String ms_jsInjectSpeechRecognition = WebViewJSInjections
            .getResource("weblink_inject_speechrecognition",
                    WEBLINK.getInstance().getContext());


    /**
     * A plain HashMap with no locking; entries are added in onWebviewCreated and removed in
     * onWebviewDestroyed.
     */
    private HashMap<IWebviewWrapper, JSBridge> m_viewsMap = new HashMap<IWebviewWrapper, JSBridge>();
    /**
     * Bound to the Looper of the thread that builds the plugin; all recognizer calls and page
     * JavaScript loads are posted here.
     */
    private Handler m_handler = new Handler();
    /**
     * Time of the latest start, shared by all bridges; SRListener compares against it to drop an
     * early no-match error.
     */
    private long m_startTime;

    public SpeechRecognitionPlugin(WLHostHandle hostHandle) {
        super();
    }

    @Override
    public void init() {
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
        JSBridge bridge = m_viewsMap.get(webWrapper);
        // A view whose creation was never seen gets no script; the problem is only logged.
        if (bridge == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        bridge.onWebviewPrepared();
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webWrapper) {
        JSBridge bridge = m_viewsMap.get(webWrapper);
        if (bridge == null) {
            bridge = new JSBridge(webWrapper);
            m_viewsMap.put(webWrapper, bridge);
            webWrapper.registerJavascriptInterface(bridge, "SpeechRecognitionPlugin");
        }
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webWrapper) {

        // Removing first means a later prepare call for this view logs an error instead of reusing
        // the old bridge.
        JSBridge oldBridge = m_viewsMap.remove(webWrapper);
        if (oldBridge != null) {
            oldBridge.terminate();
        }
    }

    @Override
    public boolean isPermissionRequired() {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper wrapper) {
        return 0;
    }

    private class JSBridge {
        private IWebviewWrapper m_webview;
        private SpeechRecognizer m_speechRecognizer;
        /**
         * Raised on every start and every stop, so a scheduled timeout fires only if neither
         * happened since it was set.
         */
        private int m_currentSRID = 0;

        JSBridge(IWebviewWrapper webView) {
            m_webview = webView;
        }

        public void onWebviewPrepared() {
            m_webview.sendJSCommand(ms_jsInjectSpeechRecognition);
        }

        public void terminate() {
            m_webview = null;
        }

        @JavascriptInterface
        public synchronized void startSpeechRecognition(final int maxCount) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // Locks the same object as stopSpeechRecognition and onSRError, so the check
                    // and creation can't interleave with a stop.
                    synchronized (JSBridge.this) {
                    if (m_speechRecognizer == null && maxCount > 0) {
                        m_startTime = System.currentTimeMillis();
                        m_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(WEBLINK.getInstance().getContext());
                        m_speechRecognizer.setRecognitionListener(new SRListener());
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.solrelio.weblink.sdk.webview");
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxCount);
                        m_speechRecognizer.startListening(intent);
                        MCSLogger.log(MCSLogger.eInfo, TAG, "Start SR");

                        // Stop speech recognition after 10 seconds if no
                        // results
                        final int theID = ++m_currentSRID;
                        m_handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (JSBridge.this) {
                                    if (theID == JSBridge.this.m_currentSRID) {
                                        onSRError("no-speech", "no-speech");
                                    }
                                }
                            }
                        }, 10000);
                    }
                    }
                }
            });
        }

        /**
         * Reports to the page only while a recognizer exists, so an error after a stop is silent,
         * but it always stops and raises the counter.
         */
        protected synchronized void onSRError(String error, String message) {
            if (m_speechRecognizer != null) {
                executeJS("WebLink.speechrecognition.onError('" + error + "', '" + message + "')");
            }

            stopSpeechRecognition();
        }

        @JavascriptInterface
        public synchronized void stopSpeechRecognition() {
            if (m_speechRecognizer != null) {
                // Kept in a local so the field clears at once while stopListening and destroy run
                // later on the handler thread.
                final SpeechRecognizer recognizer = m_speechRecognizer;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        recognizer.stopListening();
                        recognizer.destroy();
                    }
                });
                m_speechRecognizer = null;
            }

            m_currentSRID++;
        }

        /**
         * The view is read when the post runs, so a bridge terminated in between drops the call.
         */
        private void executeJS(final String str) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    IWebviewWrapper webview = m_webview;
                    if (webview != null) {
                        WebView webView = (WebView)webview.getWebView();
                        if (webView != null) {
                            webView.loadUrl("javascript: " + str);
                        }
                    }
                }
            });
        }

        class SRListener implements RecognitionListener {
            @Override
            public void onReadyForSpeech(Bundle params) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onReadyForSpeech");
            }

            @Override
            public void onBeginningOfSpeech() {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onBeginningOfSpeech");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onBufferReceived");
            }

            @Override
            public void onEndOfSpeech() {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onEndofSpeech");
            }

            @Override
            public void onError(int error) {
                // Ignore a no-match error reported right after the start
                if (System.currentTimeMillis() - m_startTime < 500L && error == SpeechRecognizer.ERROR_NO_MATCH) {
                    return;
                }

                MCSLogger.log(MCSLogger.eDebug, TAG, "SR Error " + error);
                onSRError("no-speech", "no-speech: " + error);
            }

            @Override
            public void onResults(Bundle results) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onResults");
                // For words hi and it's this builds { results: [{ transcript: "hi" } , {
                // transcript: "it\'s" } ] }; a null or empty list gives { results: [] }.
                String str = "{ results: [";
                ArrayList<String> words = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                if (words != null && !words.isEmpty()) {
                    boolean first = true;

                    for (String word : words) {
                        if (first) {
                            first = false;
                        } else {
                            str += ", ";
                        }
                        str += "{ transcript: \"";
                        str += escapeQuotes(word);
                        str += "\" } ";
                    }
                }

                str += "] }";

                String jsCode = "WebLink.speechrecognition.onResult('" + str + "')";

                MCSLogger.log(MCSLogger.eDebug, TAG, "SpeechRecognition RESULT: " + str);

                executeJS(jsCode);
                stopSpeechRecognition();
            }

            private String escapeQuotes(String word) {
                // Single quotes are escaped because the whole results string is passed inside
                // single quotes in the onResult call.
                if (word != null && word.contains("'")) {
                    word = word.replace("'", "\\'");
                }

                return word;
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onPartialResults");
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onEvent " + eventType);
            }
        }
    }
}
