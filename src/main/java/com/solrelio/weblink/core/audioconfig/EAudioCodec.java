package com.solrelio.weblink.core.audioconfig;

/**
 * Codec of an audio stream.
 */
public enum EAudioCodec {
	AC_None, AC_PCM, AC_MP3, AC_AAC
}
