package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Closes an audio channel. Same payload as StartAudioChannelCommand: channel ID at 8.
 */
public class StopAudioChannelCommand extends StartAudioChannelCommand {
	public static final short ID = 0x0054;

	public StopAudioChannelCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public StopAudioChannelCommand(int channelID) {
		super(ID, channelID);
	}
}
