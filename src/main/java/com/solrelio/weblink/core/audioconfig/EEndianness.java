package com.solrelio.weblink.core.audioconfig;

/**
 * Byte order of audio samples; the wire value is the position in this list.
 */
public enum EEndianness {
	E_LittleEndian,
	E_BigEndian;

	public int getValue() {
		return ordinal();
	}

	/** An unknown value gives E_LittleEndian. */
	public static EEndianness fromInt(int value) {
		return value == E_BigEndian.ordinal() ? E_BigEndian : E_LittleEndian;
	}
}
