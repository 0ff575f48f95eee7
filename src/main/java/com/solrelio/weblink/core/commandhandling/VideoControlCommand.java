package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Pauses or resumes the frame stream. Payload layout: action at 8 (0 resume, 1 pause).
 */
public class VideoControlCommand extends Command {
	public static final short ID = 0x0021;

	public VideoControlCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	@Override
	public boolean isValid() {
		return hasPayload(4);
	}

	public int getAction() {
		return m_binaryCommandContainer.getInt(8);
	}
}
