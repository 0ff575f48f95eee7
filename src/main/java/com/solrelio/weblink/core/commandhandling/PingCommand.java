package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * A ping or its response. Payload layout: flags at 8; bit 0 marks a response, bit 1 a sender
 * that is inactive (it streams no frames).
 */
public class PingCommand extends Command {
	public static final short ID = 0x004C;
	private static final int FLAG_RESPONSE = 1;
	private static final int FLAG_INACTIVE = 2;

	public PingCommand() {
		super(ID, 4);
	}

	public PingCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	@Override
	public boolean isValid() {
		return hasPayload(4);
	}

	public boolean isResponse() {
		return (m_binaryCommandContainer.getInt(8) & FLAG_RESPONSE) != 0;
	}

	public void setIsResponse(boolean response) {
		setFlag(FLAG_RESPONSE, response);
	}

	public boolean isSenderInactive() {
		return (m_binaryCommandContainer.getInt(8) & FLAG_INACTIVE) != 0;
	}

	public void setIsSenderInactive(boolean inactive) {
		setFlag(FLAG_INACTIVE, inactive);
	}

	private void setFlag(int flag, boolean set) {
		int flags = m_binaryCommandContainer.getInt(8);
		m_binaryCommandContainer.putInt(8, set ? flags | flag : flags & ~flag);
	}
}
