package com.solrelio.weblink.core.audioconfig;

/**
 * Where an audio channel is played: nowhere, on the phone, or on the head unit.
 */
public enum EAudioOutputType {
	AOT_None, AOT_Phone, AOT_WLClient
}
