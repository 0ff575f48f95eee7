package com.solrelio.weblink.core.audioconfig;

/**
 * Where a channel's audio is played: nowhere, on the phone or on the client. The wire value is
 * the position in this list.
 */
public enum EAudioOutputType {
	AOT_None,
	AOT_Phone,
	AOT_WLClient;

	public int getValue() {
		return ordinal();
	}

	/** An unknown value gives AOT_None. */
	public static EAudioOutputType fromValue(int value) {
		return value >= 0 && value < values().length ? values()[value] : AOT_None;
	}
}
