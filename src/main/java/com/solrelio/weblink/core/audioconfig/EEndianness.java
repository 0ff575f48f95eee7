package com.solrelio.weblink.core.audioconfig;

/**
 * Byte order of audio samples.
 */
public enum EEndianness {
	E_LittleEndian, E_BigEndian
}
