package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * The frame rate the client wants. Payload layout: frames per second at 8 (a byte).
 */
public class SetFpsCommand extends Command {
	public static final short ID = 0x0047;

	public SetFpsCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	@Override
	public boolean isValid() {
		return hasPayload(1);
	}

	public byte getFps() {
		return m_binaryCommandContainer.getByte(8);
	}
}
