package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

import java.nio.ByteBuffer;

/**
 * One encoded frame. Payload layout: app ID at 8, width at 12, height at 16, encoder type at 20,
 * then the frame as a block (int length at 24, bytes from 28).
 */
public class FillRectangleCommand extends Command {
	public static final short ID = 0x0001;

	public FillRectangleCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	/** Copies the bytes of data between its position and its limit; data itself is left as it is. */
	public FillRectangleCommand(int appID, int width, int height, int encoderType, ByteBuffer data) {
		super(ID, 20 + data.remaining());
		m_binaryCommandContainer.putInt(8, appID);
		m_binaryCommandContainer.putInt(12, width);
		m_binaryCommandContainer.putInt(16, height);
		m_binaryCommandContainer.putInt(20, encoderType);
		m_binaryCommandContainer.putInt(24, data.remaining());
		data.duplicate().get(m_binaryCommandContainer.getData(), 28, data.remaining());
	}

	@Override
	public boolean isValid() {
		return hasPayload(20);
	}

	public int getAppID() {
		return m_binaryCommandContainer.getInt(8);
	}

	public int getWidth() {
		return m_binaryCommandContainer.getInt(12);
	}

	public int getHeight() {
		return m_binaryCommandContainer.getInt(16);
	}

	public int getEncoderType() {
		return m_binaryCommandContainer.getInt(20);
	}

	/** The frame bytes, or null when the buffer is shorter than their stated length. */
	public byte[] getFrameData() {
		return getBlock(24, 0);
	}
}
