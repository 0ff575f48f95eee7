package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Mouse input from the client, in encoded-frame coordinates. Payload layout: action at 8
 * (0 down, 1 up, 2 move), x at 12, y at 16.
 */
public class MouseCommand extends Command {
	public static final short ID = 0x0010;

	public MouseCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	@Override
	public boolean isValid() {
		return hasPayload(12);
	}

	public int getAction() {
		return m_binaryCommandContainer.getInt(8);
	}

	public int getX() {
		return m_binaryCommandContainer.getInt(12);
	}

	public int getY() {
		return m_binaryCommandContainer.getInt(16);
	}
}
