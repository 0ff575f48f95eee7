package com.solrelio.weblink.core.audioconfig;

/**
 * Audio codecs; the wire value is the position in this list.
 */
public enum EAudioCodec {
	AC_None,
	AC_PCM,
	AC_MP3,
	AC_AAC;

	public int getValue() {
		return ordinal();
	}

	/** An unknown value gives AC_None. */
	public static EAudioCodec fromInt(int value) {
		return value >= 0 && value < values().length ? values()[value] : AC_None;
	}
}
