package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Asks the client to show its own keyboard. Payload layout: keyboard type at 8 (a short).
 */
public class ShowKeyboardCommand extends Command {
	public static final short ID = 0x0013;

	public ShowKeyboardCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public ShowKeyboardCommand(short keyboardType) {
		super(ID, 2);
		m_binaryCommandContainer.putShort(8, keyboardType);
	}

	@Override
	public boolean isValid() {
		return hasPayload(2);
	}

	public short getKeyboardType() {
		return m_binaryCommandContainer.getShort(8);
	}
}
