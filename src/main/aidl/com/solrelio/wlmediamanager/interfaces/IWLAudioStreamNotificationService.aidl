package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/** Events of an app's audio stream. */
interface IWLAudioStreamNotificationService {
	void onAudioFocusChanged(IWLAudioStream source, in EAudioFocusState newFocus);
	void onAudioStreamStarted(int channelID, in WLAudioFormat format, IWLAudioStream stream);
	void onAudioStreamClosed(int channelID, IWLAudioStream stream, int reason);
}
