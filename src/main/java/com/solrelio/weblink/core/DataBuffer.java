package com.solrelio.weblink.core;

import java.util.Arrays;

/**
 * A window [pos, pos+size) over a byte array. Every index passed to a get or put is relative to
 * the window's start. Values are little-endian on both sides of the wire.
 */
public class DataBuffer {
	private byte[] m_data;
	private int m_pos;
	private int m_size;

	public DataBuffer() {
		this(0);
	}

	/** A buffer of size zeroed bytes. */
	public DataBuffer(int size) {
		this(new byte[size], 0, size);
	}

	/** Wraps the range of the array without copying it. */
	public DataBuffer(byte[] data, int offset, int length) {
		m_data = data;
		m_pos = offset;
		m_size = length;
	}

	public byte[] getData() {
		return m_data;
	}

	public int getPos() {
		return m_pos;
	}

	public int getSize() {
		return m_size;
	}

	/** Reads len bytes at off as an unsigned little-endian number. */
	private long get(int off, int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (m_data[m_pos + off + i] & 0xFF);
		}
		return value;
	}

	private void put(int off, int len, long value) {
		for (int i = 0; i < len; i++) {
			m_data[m_pos + off + i] = (byte) (value >> (8 * i));
		}
	}

	public byte getByte(int off) {
		return (byte) get(off, 1);
	}

	public short getShort(int off) {
		return (short) get(off, 2);
	}

	public int getInt(int off) {
		return (int) get(off, 4);
	}

	public long getLong(int off) {
		return get(off, 8);
	}

	/** Reads a field stored in fieldLen bytes; a shorter field is zero-extended. */
	public byte getByte(int off, int fieldLen) {
		return (byte) get(off, Math.min(fieldLen, 1));
	}

	public short getShort(int off, int fieldLen) {
		return (short) get(off, Math.min(fieldLen, 2));
	}

	public int getInt(int off, int fieldLen) {
		return (int) get(off, Math.min(fieldLen, 4));
	}

	public void putByte(int off, byte value) {
		put(off, 1, value);
	}

	public void putShort(int off, short value) {
		put(off, 2, value);
	}

	public void putInt(int off, int value) {
		put(off, 4, value);
	}

	public void putLong(int off, long value) {
		put(off, 8, value);
	}

	public void putBytes(int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, m_data, m_pos + dstOff, len);
	}

	/** Copies len bytes at srcOff into dst without consuming them. */
	public void peekBytes(int srcOff, int dstOff, byte[] dst, int len) {
		System.arraycopy(m_data, m_pos + srcOff, dst, dstOff, len);
	}

	/** Takes up to len bytes from the front of the buffer and returns how many were taken. */
	public int getBytes(byte[] dst, int off, int len) {
		int count = Math.min(len, m_size);
		System.arraycopy(m_data, m_pos, dst, off, count);
		m_pos += count;
		m_size -= count;
		return count;
	}

	/** Appends the bytes, growing the backing array when they don't fit. */
	public void addBytes(byte[] src, int off, int len) {
		int size = m_size;
		resize(size + len);
		putBytes(size, src, off, len);
	}

	/** Empties the buffer and reserves capacity bytes. */
	public void reset(int capacity) {
		m_data = new byte[capacity];
		m_pos = 0;
		m_size = 0;
	}

	/** Sets the size and keeps the content; the backing array may be replaced. */
	public void resize(int newSize) {
		if (m_pos + newSize > m_data.length) {
			m_data = Arrays.copyOfRange(m_data, m_pos, m_pos + Math.max(newSize, 2 * m_size));
			m_pos = 0;
		}
		m_size = newSize;
	}

	/** A deep copy of the window, starting at pos 0. */
	public DataBuffer copy() {
		return new DataBuffer(Arrays.copyOfRange(m_data, m_pos, m_pos + m_size), 0, m_size);
	}
}
