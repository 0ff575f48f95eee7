package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A command on the wire: an 8 byte header ('W', 'L', the command ID as a short and the payload
 * length as an int) and then the payload. Subclasses read and write their fields at absolute
 * offsets from 8.
 */
public class Command {
	protected static final int HEADER_SIZE = 8;
	/** Far above any command the protocol carries; a header stating more starts no command. */
	public static final int MAX_SIZE = 16 * 1024 * 1024;

	protected DataBuffer m_binaryCommandContainer;

	/**
	 * Create the command from the data buffer. The command takes ownership of the buffer.
	 */
	public Command(DataBuffer dataBuffer) {
		m_binaryCommandContainer = dataBuffer;
	}

	/**
	 * Create an empty command with the header filled in.
	 *
	 * @param commandID the command ID
	 * @param payloadSize the size of the payload, without the header
	 */
	public Command(short commandID, int payloadSize) {
		m_binaryCommandContainer = new DataBuffer(HEADER_SIZE + payloadSize);
		m_binaryCommandContainer.putByte(0, (byte) 'W');
		m_binaryCommandContainer.putByte(1, (byte) 'L');
		m_binaryCommandContainer.putShort(2, commandID);
		m_binaryCommandContainer.putInt(4, payloadSize);
	}

	public short getCommandID() {
		return m_binaryCommandContainer.getShort(2);
	}

	public DataBuffer getRawCommandData() {
		return m_binaryCommandContainer;
	}

	/** True when the header is intact and its payload length matches the buffer. */
	public boolean isValid() {
		return isHeaderValid();
	}

	private boolean isHeaderValid() {
		DataBuffer buf = m_binaryCommandContainer;
		return buf != null && buf.getSize() >= HEADER_SIZE && buf.getByte(0) == 'W' && buf.getByte(1) == 'L'
				&& getPayloadSize(buf) == buf.getSize() - HEADER_SIZE;
	}

	protected static int getPayloadSize(DataBuffer dataBuffer) {
		return dataBuffer.getInt(4);
	}

	/** True when the payload holds at least size bytes. */
	protected boolean hasPayload(int size) {
		return isHeaderValid() && m_binaryCommandContainer.getSize() - HEADER_SIZE >= size;
	}

	/** The bytes that blocks take when written by putBlocks. */
	protected static int blocksSize(byte[]... blocks) {
		int size = 0;
		for (byte[] block : blocks) {
			size += 4 + (block != null ? block.length : 0);
		}
		return size;
	}

	/** Writes each block as an int length and its bytes, starting at offset; null is written as length 0. */
	protected void putBlocks(int offset, byte[]... blocks) {
		for (byte[] block : blocks) {
			int len = block != null ? block.length : 0;
			m_binaryCommandContainer.putInt(offset, len);
			if (len > 0) {
				m_binaryCommandContainer.putBytes(offset + 4, block, 0, len);
			}
			offset += 4 + len;
		}
	}

	/**
	 * Reads block number index of those written by putBlocks at offset. Returns null when a length
	 * is negative or a block runs past the buffer.
	 */
	protected byte[] getBlock(int offset, int index) {
		DataBuffer buf = m_binaryCommandContainer;
		for (int i = 0; isHeaderValid() && offset >= 0 && offset <= buf.getSize() - 4; i++) {
			int len = buf.getInt(offset);
			if (len < 0 || len > buf.getSize() - offset - 4) {
				break;
			}
			if (i == index) {
				byte[] block = new byte[len];
				buf.peekBytes(offset + 4, 0, block, len);
				return block;
			}
			offset += 4 + len;
		}
		return null;
	}

	protected static byte[] utf8(String text) {
		return text != null ? text.getBytes(StandardCharsets.UTF_8) : null;
	}

	protected static String utf8(byte[] bytes) {
		return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
	}
}
