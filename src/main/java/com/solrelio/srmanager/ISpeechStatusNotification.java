package com.solrelio.srmanager;

import java.util.Set;

/**
 * SRManager's activation state, for clients that show it.
 */
public interface ISpeechStatusNotification {
	void onSRActivated(int timeout);

	void onSRDeactivated();

	void onRecognizerActivated(Set<ERecognizerCapability> capability);

	void onRecognizerActivationFailed();
}
