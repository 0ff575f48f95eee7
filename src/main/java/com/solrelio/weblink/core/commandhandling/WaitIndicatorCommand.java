package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Shows or hides the client's wait indicator. Payload layout: show flag at 8 (a byte, 1 shows).
 */
public class WaitIndicatorCommand extends Command {
	public static final short ID = 0x0015;

	public WaitIndicatorCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public WaitIndicatorCommand(boolean show) {
		super(ID, 1);
		m_binaryCommandContainer.putByte(8, (byte) (show ? 1 : 0));
	}

	@Override
	public boolean isValid() {
		return hasPayload(1);
	}

	public boolean getShowWaitIndicator() {
		return m_binaryCommandContainer.getByte(8) != 0;
	}
}
