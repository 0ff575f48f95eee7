package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Time synchronisation: the client sends its time, the server answers with that time and its own.
 * Payload layout: client time at 8, server time at 16 (both longs, in ms).
 */
public class SyncSessionTimeCommand extends Command {
	public static final short ID = 0x0049;

	public SyncSessionTimeCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public SyncSessionTimeCommand(long clientTime, long serverTime) {
		super(ID, 16);
		m_binaryCommandContainer.putLong(8, clientTime);
		m_binaryCommandContainer.putLong(16, serverTime);
	}

	@Override
	public boolean isValid() {
		return hasPayload(16);
	}

	public long getCurrentClientTime() {
		return m_binaryCommandContainer.getLong(8);
	}

	public long getServerTime() {
		return m_binaryCommandContainer.getLong(16);
	}
}
