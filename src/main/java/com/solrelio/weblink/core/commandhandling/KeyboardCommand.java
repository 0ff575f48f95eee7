package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * A key from the client. Payload layout: action type at 8 (an int: 1 key down, 2 key up) and the
 * virtual key at 12 (a short; 10 is Enter, 176 to 179 the media keys).
 */
public class KeyboardCommand extends Command {
	public static final short ID = 0x0011;

	public KeyboardCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public KeyboardCommand(int actionType, short virtualKey) {
		super(ID, 6);
		m_binaryCommandContainer.putInt(8, actionType);
		m_binaryCommandContainer.putShort(12, virtualKey);
	}

	@Override
	public boolean isValid() {
		return hasPayload(6);
	}

	public int getActionType() {
		return m_binaryCommandContainer.getInt(8);
	}

	public short getVirtualKey() {
		return m_binaryCommandContainer.getShort(12);
	}
}
