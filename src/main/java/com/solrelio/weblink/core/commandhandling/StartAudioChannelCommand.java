/*
 * Builds and reads a command whose whole payload is one int channel ID.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Opens an audio channel. Payload layout: channel ID at 8.
 */
public class StartAudioChannelCommand extends Command {
	public static final short ID = 0x0053;

	public StartAudioChannelCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public StartAudioChannelCommand(int channelID) {
		this(ID, channelID);
	}

	/**
	 * Package-private so StopAudioChannelCommand can reuse this layout with its own ID. The public
	 * constructor passes this class's ID.
	 */
	StartAudioChannelCommand(short commandID, int channelID) {
		super(commandID, 4);
		m_binaryCommandContainer.putInt(8, channelID);
	}

	@Override
	public boolean isValid() {
		return hasPayload(4);
	}

	public int getChannelID() {
		return m_binaryCommandContainer.getInt(8);
	}
}
