/*
 * Holds one listener's focus state and translates between WebLink focus states and Android
 * AudioManager focus constants. The constructor derives an audio type and the requested focus kind
 * from the Android stream type and duration hint. requestAudioFocus first secures focus on the
 * dummy stream when focus is not held, then on the most recent active stream. Incoming focus
 * events are filtered to this bridge's top stream, or to its dummy stream when no stream is
 * active. They are converted to Android constants and reach the listener only when the constant
 * changes. abandonAudioFocus releases the active streams and closes the dummy stream.
 */
package com.solrelio.wlmediamanager.wrapper;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.IWLAudioStreamNotification;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.LinkedList;

class WLAudioFocusNotificationBridge {

	private static final String TAG = "WLAudioFocusNotificationBridge";

	private final IWLAudioStreamNotification m_notification;
	private final OnAudioFocusChangeListener m_listener;
	private int m_streamType;
	private int m_durationHint;
	/**
	 * Set by WLAndroidAudioManager. It is null before creation, after a failed start and after
	 * abandonAudioFocus.
	 */
	private WLAudioStream m_dummyStream;
	/**
	 * Last Android focus constant passed to the listener, 0 until the first matching event.
	 * WLAndroidAudioManager treats a positive value as focus held.
	 */
	private int m_state;
	/**
	 * Focus kind asked for, derived from the duration hint and passed when the dummy stream is
	 * started.
	 */
	EAudioFocusState m_focusType = EAudioFocusState.AF_Blocked_Permission;
	/**
	 * Latest WebLink state reported for this bridge. Starting at AF_Blocked_Permission makes the
	 * first requestAudioFocus go through the dummy stream.
	 */
	EAudioFocusState m_currentFocusState = EAudioFocusState.AF_Blocked_Permission;
	int m_audioType = 1;

	WLAudioFocusNotificationBridge(IWLAudioStreamNotification notification, OnAudioFocusChangeListener listener,
			int streamType, int durationHint) {
		m_notification = notification;
		m_listener = listener;
		m_streamType = streamType;
		m_durationHint = durationHint;

		// map the Android stream type to the WebLink audio type
		switch (streamType) {
		case AudioManager.STREAM_ALARM:
		case AudioManager.STREAM_DTMF:
		case AudioManager.STREAM_NOTIFICATION:
		case AudioManager.STREAM_RING:
			m_audioType = 6;
			break;

		case AudioManager.STREAM_MUSIC:
			m_audioType = 2;
			break;

		case AudioManager.STREAM_SYSTEM:
			m_audioType = 1;
			break;

		case AudioManager.STREAM_VOICE_CALL:
			m_audioType = 5;
			break;
		// Any unlisted stream type gets the same audio type as STREAM_SYSTEM.
		default:
			m_audioType = 1;
			break;
		}

		// AUDIOFOCUS_GAIN_TRANSIENT and AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE both become
		// AF_Gain_TransientExclusive, and an unrecognized hint is treated like AUDIOFOCUS_GAIN.
		switch (durationHint) {
		case AudioManager.AUDIOFOCUS_GAIN:
			m_focusType = EAudioFocusState.AF_Gain_Exclusive;
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			m_focusType = EAudioFocusState.AF_Gain_TransientExclusive;
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			m_focusType = EAudioFocusState.AF_Gain_TransientMay_Duck;
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			m_focusType = EAudioFocusState.AF_Gain_TransientExclusive;
			break;

		default:
			m_focusType = EAudioFocusState.AF_Gain_Exclusive;
			break;
		}
	}

	void setDummyStream(WLAudioStream dummy) {
		m_dummyStream = dummy;
	}

	WLAudioStream getDummyStream() {
		return m_dummyStream;
	}

	public IWLAudioStreamNotification getNotification() {
		return m_notification;
	}

	public int getStreamType() {
		return m_streamType;
	}

	public int getDurationHint() {
		return m_durationHint;
	}

	public int getAudioType() {
		return m_audioType;
	}

	public EAudioFocusState getOriginalAudioFocus() {
		return m_focusType;
	}

	public int getFocusState() {
		return m_state;
	}

	public EAudioFocusState getCurrentAudioFocus() {
		return m_currentFocusState;
	}

	/**
	 * True only for the four gain states, the same set that WLAndroidAudioManager reports as
	 * granted.
	 */
	public boolean hasCurrentAudioFocus() {

		switch (m_currentFocusState) {
		case AF_Gain_Exclusive:
		case AF_Gain_MayDuck:
		case AF_Gain_TransientExclusive:
		case AF_Gain_TransientMay_Duck:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Kept in recency order: push puts a stream at the front, where peek finds it as the top
	 * stream for focus requests and event filtering.
	 */
	private LinkedList<WLAudioStream> m_activeStreams = new LinkedList<WLAudioStream>();

	void addStream(WLAudioStream stream) {
		// Removing first keeps each stream in the list at most once, so re-adding moves it to the
		// front instead of duplicating it.
		m_activeStreams.remove(stream); // move it to the top of the stack
		m_activeStreams.push(stream);
	}

	void removeStream(WLAudioStream stream) {
		m_activeStreams.remove(stream);
	}

	/**
	 * Example: with state AF_Loss, a dummy stream and one active stream, the dummy is asked first.
	 * If that does not return AF_Blocked_Permission, the top stream is asked and its result is
	 * returned. In a gain state the dummy request is skipped, and with no active stream the result
	 * stays AF_Blocked_Permission.
	 */
	public EAudioFocusState requestAudioFocus() {
		EAudioFocusState audioFocusResult = EAudioFocusState.AF_Blocked_Permission;

		switch (m_currentFocusState) {
		case AF_Loss:
		case AF_Loss_MayDuck:
		case AF_Loss_Transient:
		case AF_Loss_TransientCanDuck:
		case AF_Blocked_Permission:
			if (m_dummyStream != null) {
				MCSLogger.log(TAG, "requestAudioFocus: requesting for base stream.");
				audioFocusResult = WLAudioManager.getInstance().requestAudioFocus(m_dummyStream);
			} else {
				MCSLogger.log(TAG, "requestAudioFocus: cannot request base stream.");
			}

			if (audioFocusResult == EAudioFocusState.AF_Blocked_Permission) {
				// cannot take the focus, abandon
				return audioFocusResult;
			}

			// intentionally passthru

		default:
			break;
		}

		// pick the top of the stack and try to focus up.
		WLAudioStream topStream = m_activeStreams.peek();
		// With no active stream, the dummy stream's result is returned unchanged.
		if (topStream != null) {
			MCSLogger.log(TAG, "requestAudioFocus: requesting for top stream.");
			audioFocusResult = WLAudioManager.getInstance().requestAudioFocus(topStream);
		}

		return audioFocusResult;
	}

	/**
	 * Each stream is released even if an earlier one throws IllegalStateException. The list is
	 * then emptied, so later events only match the dummy stream, which is also dropped here.
	 */
	public void abandonAudioFocus() {
		for (WLAudioStream stream : m_activeStreams) {
			try {
				WLAudioManager.getInstance().abandonAudioFocus(stream);
			} catch (IllegalStateException e) {
				MCSLogger.log(TAG, "abandonAudioFocus", e);
			}
		}

		m_activeStreams.clear();

		try {
			// stop the keep alive audio stream
			if (m_dummyStream != null)
				m_dummyStream.closeStream();
		} catch (IllegalStateException e) {
			MCSLogger.log(TAG, "abandonAudioFocus", e);
		} finally {
			// make sure we wipe out the reference to it
			m_dummyStream = null;
		}
	}

	public void onAudioFocusChanged(WLAudioStream audioStream, EAudioFocusState state) {
		// Every bridge receives every event, so this check keeps a bridge from reacting to another
		// bridge's streams. The dummy stream counts only while no real stream is active.
		WLAudioStream topStream = m_activeStreams.peek();
		// notify only when the event is for our top stream
		if (topStream == audioStream || (topStream == null && audioStream == m_dummyStream)) {
			int newState = AudioManager.AUDIOFOCUS_LOSS;
			boolean willNotify = true;
			// Gain events also make this bridge current in WLAndroidAudioManager. AF_Loss and
			// AF_Loss_MayDuck keep the AUDIOFOCUS_LOSS default, and unlisted states become 0.
			switch (state) {
			case AF_Gain_MayDuck:
				WLAndroidAudioManager.getInstance().setCurrentBridge(this);
				newState = AudioManager.AUDIOFOCUS_GAIN;
				break;
			case AF_Loss:
				break;
			case AF_Loss_MayDuck:
				break;
			case AF_Gain_Exclusive:
				WLAndroidAudioManager.getInstance().setCurrentBridge(this);
				newState = AudioManager.AUDIOFOCUS_GAIN;
				break;
			case AF_Gain_TransientExclusive:
				WLAndroidAudioManager.getInstance().setCurrentBridge(this);
				newState = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
				break;
			case AF_Gain_TransientMay_Duck:
				WLAndroidAudioManager.getInstance().setCurrentBridge(this);
				newState = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
				break;
			case AF_Loss_Transient:
				newState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
				break;
			case AF_Loss_TransientCanDuck:
				newState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
				break;
			default:
				newState = 0;
				break;
			}
			MCSLogger.log(TAG, "new bridge focus state=" + newState + " willNotify="
					+ ((m_state == newState) ? false : willNotify));

			// AF_Gain_MayDuck followed by AF_Gain_Exclusive both map to AUDIOFOCUS_GAIN, so the
			// second is not reported, although m_currentFocusState still updates.
			if (m_state != newState) {
				m_listener.onAudioFocusChange(newState);
			}

			// Updated only after the callback, so code run from inside onAudioFocusChange still
			// sees the previous value through getFocusState.
			m_state = newState;
			m_currentFocusState = state;
		}
	}

	public void onAudioStreamStarted(int streamModeID, WLAudioFormat format, WLAudioStream audioStream) {

	}

	/**
	 * Events reach all bridges, so a stream not held here is simply not found. A closed stream
	 * that was on top stops receiving focus requests.
	 */
	public void onAudioStreamClosed(int streamModeID, WLAudioStream audioStream, int reason) {
		MCSLogger.log(TAG, "onAudioStreamClosed id=" + streamModeID);
		m_activeStreams.remove(audioStream);
	}
}
