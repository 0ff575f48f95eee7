package com.solrelio.wlmediamanager;

import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/**
 * Notification interface from Audio Stream - implemented by the application.
 */
public interface IWLAudioStreamNotification {
	/**
	 * Called when focus status changes
	 * @param newFocusState
	 */
	void onAudioFocusChanged(WLAudioStream stream, EAudioFocusState newFocusState);

	/**
	 * Called when audio stream gets open
 	 * @param streamInfo info on stream format
	 */
	void onAudioStreamStarted(int streamModeID, WLAudioFormat streamInfo, WLAudioStream stream);

	/**
	 * Called when audio stream gets closed
	 */
	void onAudioStreamClosed(int streamModeID, WLAudioStream stream, int reason);
}
