package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechIntent;

/**
 * What SRManager reports to its clients when speech is recognized.
 */
public interface ISpeechRecognizedNotification {
	void onIntentRecognized(SpeechIntent intent, double confidence);

	void onWakeupWordRecognized(double confidence);

	void onFreeSpeechRecognized(String speechData);
}
