/*
 * Example: WriteWord(d, 0, 0x1234) stores 0x12 then 0x34, and ReadWord(d, 0) returns 0x1234; bits
 * above 16 are dropped.
 */
package com.solrelio.mcs.utils;

/**
 * 16-bit words in network (big-endian) order.
 */
public final class ByteUtils {
	private ByteUtils() {
	}

	public static int ReadWord(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public static void WriteWord(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}
}
