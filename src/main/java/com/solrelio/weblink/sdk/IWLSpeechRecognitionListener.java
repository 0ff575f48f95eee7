package com.solrelio.weblink.sdk;

import com.solrelio.srmanager.grammar.SpeechIntent;

/**
 * Receives what the service's speech recognition understood for this app.
 */
public interface IWLSpeechRecognitionListener {
    void onIntentRecognized(SpeechIntent intent, double confidence);

    void OnFreeSpeechRecognized(String text);
}
