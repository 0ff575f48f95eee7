package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * The video set-up. The client sends the encodings it supports as a bit mask and its parameters
 * for each as "id:k=v,k=v;id:..."; the server answers with the one encoder it chose and that
 * encoder's parameters. Payload layout: source width at 8, source height at 12, client width at
 * 16, client height at 20, frame encoding at 24, then the parameters as a UTF-8 block (int length
 * at 28, bytes from 32).
 */
public class VideoConfigCommand extends Command {
	public static final short ID = 0x0020;

	public VideoConfigCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public VideoConfigCommand(int sourceWidth, int sourceHeight, int clientWidth, int clientHeight, int frameEncoding,
			String encoderParams) {
		super(ID, 20 + blocksSize(utf8(encoderParams)));
		m_binaryCommandContainer.putInt(8, sourceWidth);
		m_binaryCommandContainer.putInt(12, sourceHeight);
		m_binaryCommandContainer.putInt(16, clientWidth);
		m_binaryCommandContainer.putInt(20, clientHeight);
		m_binaryCommandContainer.putInt(24, frameEncoding);
		putBlocks(28, utf8(encoderParams));
	}

	@Override
	public boolean isValid() {
		return hasPayload(24);
	}

	public int getSourceWidth() {
		return m_binaryCommandContainer.getInt(8);
	}

	public int getSourceHeight() {
		return m_binaryCommandContainer.getInt(12);
	}

	public int getClientWidth() {
		return m_binaryCommandContainer.getInt(16);
	}

	public int getClientHeight() {
		return m_binaryCommandContainer.getInt(20);
	}

	public int getFrameEncoding() {
		return m_binaryCommandContainer.getInt(24);
	}

	/** The parameters, or null when there are none or they don't fit in the buffer. */
	public String getEncoderParams() {
		byte[] params = getBlock(28, 0);
		return params != null && params.length > 0 ? utf8(params) : null;
	}
}
