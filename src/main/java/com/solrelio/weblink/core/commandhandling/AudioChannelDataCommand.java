package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Audio data of a channel. Payload layout: channel ID at 8, then the data as a block (int length
 * at 12, bytes from 16).
 */
public class AudioChannelDataCommand extends Command {
	public static final short ID = 0x0055;

	public AudioChannelDataCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public AudioChannelDataCommand(int channelID, byte[] data, int offset, int size) {
		super(ID, 8 + size);
		m_binaryCommandContainer.putInt(8, channelID);
		m_binaryCommandContainer.putInt(12, size);
		m_binaryCommandContainer.putBytes(16, data, offset, size);
	}

	@Override
	public boolean isValid() {
		return hasPayload(8);
	}

	public int getChannelID() {
		return m_binaryCommandContainer.getInt(8);
	}

	/** The data, or null when it doesn't fit in the buffer. */
	public byte[] getData() {
		return getBlock(12, 0);
	}
}
