package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * A navigation request from the client. Payload layout: action at 8 (0 back, 1 home, 5 driver
 * restriction level), then the parameters as a UTF-8 block (int length at 12, bytes from 16).
 */
public class BrowserCommand extends Command {
	public static final short ID = 0x0012;

	public BrowserCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public BrowserCommand(int action, String params) {
		super(ID, 4 + blocksSize(utf8(params)));
		m_binaryCommandContainer.putInt(8, action);
		putBlocks(12, utf8(params));
	}

	@Override
	public boolean isValid() {
		return hasPayload(8);
	}

	public int getAction() {
		return m_binaryCommandContainer.getInt(8);
	}

	/** The parameters; "" when there are none or they don't fit in the buffer. */
	public String getParams() {
		byte[] params = getBlock(12, 0);
		return params != null ? utf8(params) : "";
	}
}
