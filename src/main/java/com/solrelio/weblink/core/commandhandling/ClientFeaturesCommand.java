package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * The features the client supports, as the flags WLClientFeatures reads. Payload layout: flags
 * at 8.
 */
public class ClientFeaturesCommand extends Command {
	public static final short ID = 0x004B;

	public ClientFeaturesCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public ClientFeaturesCommand(int features) {
		super(ID, 4);
		m_binaryCommandContainer.putInt(8, features);
	}

	@Override
	public boolean isValid() {
		return hasPayload(4);
	}

	public int getFeatures() {
		return m_binaryCommandContainer.getInt(8);
	}
}
