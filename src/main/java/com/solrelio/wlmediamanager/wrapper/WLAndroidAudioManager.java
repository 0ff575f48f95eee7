/*
 * Adapts Android-style audio focus requests onto WebLink audio streams. Each listener gets one
 * WLAudioFocusNotificationBridge, which is kept both in a map keyed by listener and in a stack
 * whose front is the most recent request. A request opens a dummy stream for the bridge and asks
 * the bridge to take focus. Abandoning tears the bridge down and hands the current slot to the
 * next bridge on the stack. Stream events delivered to the shared notification object are fanned
 * out to all registered bridges, and each bridge decides whether an event concerns it.
 */
package com.solrelio.wlmediamanager.wrapper;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.wlmediamanager.EAudioFocusState;
import com.solrelio.wlmediamanager.IWLAudioStreamNotification;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.WLAudioStream;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WLAndroidAudioManager {
	private static final String TAG = "WLAndroidAudioManager";

	/**
	 * Eagerly created single instance that holds all of the focus bookkeeping.
	 */
	private final static WLAndroidAudioManager s_instance = new WLAndroidAudioManager();

	public static WLAndroidAudioManager getInstance() {
		return s_instance;
	}

	/**
	 * A listener is present from its first request until abandonAudioFocus, and a repeated request
	 * with the same listener reuses its bridge.
	 */
	private final Map<OnAudioFocusChangeListener, WLAudioFocusNotificationBridge> m_activeBridges = new HashMap<OnAudioFocusChangeListener, WLAudioFocusNotificationBridge>();
	/**
	 * Used as a stack: push puts a bridge at the front and peek reads the front, so the front is
	 * the most recently requested or re-requested bridge.
	 */
	private final LinkedList<WLAudioFocusNotificationBridge> m_bridges = new LinkedList<WLAudioFocusNotificationBridge>();
	/**
	 * Bridge that last requested focus or last gained it through an event; it is null once the
	 * stack empties.
	 */
	private WLAudioFocusNotificationBridge m_currentBridge = null;

	/**
	 * The bridges hand this object to every dummy stream they start, so it receives focus and
	 * stream events and relays each one to every registered bridge.
	 */
	private final IWLAudioStreamNotification m_notification = new IWLAudioStreamNotification() {

		@Override
		public void onAudioFocusChanged(WLAudioStream audioStream, EAudioFocusState state) {
			// Iterates over a copy because a listener callback may call requestAudioFocus or
			// abandonAudioFocus and change the map mid-loop, which would otherwise raise
			// ConcurrentModificationException.
			LinkedList<WLAudioFocusNotificationBridge> activeBridgeCopy = new LinkedList<WLAudioFocusNotificationBridge>(
					m_activeBridges.values());

			for (WLAudioFocusNotificationBridge bridge : activeBridgeCopy) {
				bridge.onAudioFocusChanged(audioStream, state);
			}
		}

		@Override
		public void onAudioStreamStarted(int streamModeID, WLAudioFormat format, WLAudioStream audioStream) {
			LinkedList<WLAudioFocusNotificationBridge> activeBridgeCopy = new LinkedList<WLAudioFocusNotificationBridge>(
					m_activeBridges.values());

			for (WLAudioFocusNotificationBridge bridge : activeBridgeCopy) {
				bridge.onAudioStreamStarted(streamModeID, format, audioStream);
			}
		}

		@Override
		public void onAudioStreamClosed(int streamModeID, WLAudioStream audioStream, int reason) {
			LinkedList<WLAudioFocusNotificationBridge> activeBridgeCopy = new LinkedList<WLAudioFocusNotificationBridge>(
					m_activeBridges.values());

			for (WLAudioFocusNotificationBridge bridge : activeBridgeCopy) {
				bridge.onAudioStreamClosed(streamModeID, audioStream, reason);
			}
		}
	};

	/**
	 * Example: a new listener with STREAM_MUSIC and AUDIOFOCUS_GAIN gets a bridge and a dummy
	 * stream, is pushed on top and becomes current. If the bridge then reports AF_Gain_Exclusive,
	 * the call returns AUDIOFOCUS_REQUEST_GRANTED.
	 */
	public int requestAudioFocus(OnAudioFocusChangeListener l, int streamType, int durationHint) {
		EAudioFocusState audioFocusResult;

		WLAudioFocusNotificationBridge bridge;

		if (m_activeBridges.containsKey(l)) {
			bridge = m_activeBridges.get(l);

			// Holds the last Android focus constant sent to the listener. Gain constants are
			// positive, so a listener that still holds focus is answered without touching the
			// stack.
			if (bridge.getFocusState() > 0) {
				MCSLogger.log(TAG, "requestAudioFocus: still has focus!");
				return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}

			// remove the bridge and will add it again to bring it up
			m_bridges.remove(bridge);

			MCSLogger.log(TAG, "requestAudioFocus: duplicate request! refocusing");

			// The dummy stream is null after abandonment or a failed start. If recreation fails
			// again, it stays null, the bridge's request returns AF_Blocked_Permission, and this
			// call returns AUDIOFOCUS_REQUEST_FAILED.
			if (bridge.getDummyStream() == null) {
				// we need to recreate the dummy stream

				MCSLogger.log(TAG, "requestAudioFocus: dummy stream down! recreating");

				AudioFormat fmt = WLAudioFormat.getDummyFormat();

				WLAudioStream dummy = WLAudioManager.getInstance().startAudioStream(bridge.getAudioType(), fmt,
						bridge.getOriginalAudioFocus(), bridge.getNotification());

				bridge.setDummyStream(dummy);
			}

		} else {
			bridge = new WLAudioFocusNotificationBridge(m_notification, l, streamType, durationHint);
			// Registered before the stream starts, so any event raised while it starts already
			// reaches this bridge.
			m_activeBridges.put(l, bridge);

			AudioFormat fmt = WLAudioFormat.getDummyFormat();

			WLAudioStream dummy = WLAudioManager.getInstance().startAudioStream(bridge.getAudioType(), fmt,
					bridge.getOriginalAudioFocus(), bridge.getNotification());

			bridge.setDummyStream(dummy);

			// On failure the bridge remains in the map but is neither pushed nor made current.
			if (dummy == null) {
				MCSLogger.log(TAG, "requestAudioFocus: could not create audio focus context!");
				return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
			}
		}

		// New and refocused bridges alike land on top of the stack and become current before focus
		// is asked for.
		m_bridges.push(bridge);
		m_currentBridge = bridge;

		audioFocusResult = m_currentBridge.requestAudioFocus();
		MCSLogger.log(TAG, "requestAudioFocus: result " + audioFocusResult);

		// Only the four gain states count as granted; every loss or blocked state yields
		// AUDIOFOCUS_REQUEST_FAILED.
		switch (audioFocusResult) {
		case AF_Gain_Exclusive:
		case AF_Gain_MayDuck:
		case AF_Gain_TransientExclusive:
		case AF_Gain_TransientMay_Duck:
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		default:
			return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
		}
	}

	/**
	 * Called by a bridge when it receives a gain event, so the current bridge follows whichever
	 * bridge actually gained focus, not only the last requester.
	 */
	protected void setCurrentBridge(WLAudioFocusNotificationBridge bridge) {
		m_currentBridge = bridge;
	}

	/**
	 * The listener's streams give up focus and its dummy stream is closed before the bridge leaves
	 * the stack and the map. An unknown listener gets AUDIOFOCUS_REQUEST_FAILED.
	 */
	public int abandonAudioFocus(OnAudioFocusChangeListener l) {

		WLAudioFocusNotificationBridge toRemove = null;

		toRemove = m_activeBridges.get(l);
		if (toRemove != null) {
			toRemove.abandonAudioFocus();
			m_bridges.remove(toRemove);
			m_activeBridges.remove(l);

			// peek returns null on an empty stack, which leaves no current bridge.
			if (toRemove == m_currentBridge) {
				// we removed the current bridge pick the next in line
				m_currentBridge = m_bridges.peek();
			}

			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		MCSLogger.log(TAG, "abandonAudioFocus: focus not found");
		return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
	}

	WLAudioFocusNotificationBridge getCurrentAudioStreamNotification() {
		return m_currentBridge;
	}
}
