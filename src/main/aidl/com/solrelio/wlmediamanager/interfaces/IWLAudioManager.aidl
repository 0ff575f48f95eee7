package com.solrelio.wlmediamanager.interfaces;

import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.interfaces.EAudioOutputTypeWrapper;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStream;
import com.solrelio.wlmediamanager.interfaces.IWLAudioStreamNotificationService;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

/** The service's audio: apps open streams on it and ask for audio focus. */
interface IWLAudioManager {
	IWLAudioStream startAudioStream(String caller, int audioType, in WLAudioFormat format, in EAudioFocusState startingFocus, IWLAudioStreamNotificationService listener);
	EAudioFocusState requestAudioFocus(String caller, IWLAudioStream stream);
	void abandonAudioFocus(String caller, IWLAudioStream stream);
	EAudioOutputTypeWrapper getAudioPlaybackMode();
	int getPreroll();
	int getMuxOffset();
	int getInterfaceRevision();
}
