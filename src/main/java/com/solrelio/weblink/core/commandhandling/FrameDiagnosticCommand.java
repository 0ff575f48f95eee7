/*
 * Carries the render, encode and total times of one frame as four ints after the 8 byte header.
 * The sending constructor writes them, and the getters read them back at the same offsets.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Timings of one encoded frame. Payload layout: frame index at 8, render ms at 12, encode ms at
 * 16, total ms at 20.
 */
public class FrameDiagnosticCommand extends Command {
	public static final short ID = 0x004A;

	public FrameDiagnosticCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public FrameDiagnosticCommand(int frameIndex, int renderTime, int encodeTime, int totalTime) {
		super(ID, 16);
		m_binaryCommandContainer.putInt(8, frameIndex);
		m_binaryCommandContainer.putInt(12, renderTime);
		m_binaryCommandContainer.putInt(16, encodeTime);
		m_binaryCommandContainer.putInt(20, totalTime);
	}

	@Override
	public boolean isValid() {
		// Requiring 16 payload bytes keeps every getter's read, the last ending at offset 24,
		// inside the buffer.
		return hasPayload(16);
	}

	public int getFrameIndex() {
		return m_binaryCommandContainer.getInt(8);
	}

	public int getRenderTime() {
		return m_binaryCommandContainer.getInt(12);
	}

	public int getEncodeTime() {
		return m_binaryCommandContainer.getInt(16);
	}

	public int getTotalTime() {
		return m_binaryCommandContainer.getInt(20);
	}
}
