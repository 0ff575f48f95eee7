package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Data of a virtual connection. Payload layout: the from address, the to address and the data,
 * each as an int length and its bytes, from 8.
 */
public class VirtualConnectionDataCommand extends Command {
	public static final short ID = 0x0051;

	public VirtualConnectionDataCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public VirtualConnectionDataCommand(byte[] fromAddress, byte[] toAddress, byte[] data) {
		super(ID, blocksSize(fromAddress, toAddress, data));
		putBlocks(8, fromAddress, toAddress, data);
	}

	/** The address, or null when it doesn't fit in the buffer. */
	public byte[] getFromAddress() {
		return getBlock(8, 0);
	}

	public byte[] getToAddress() {
		return getBlock(8, 1);
	}

	/** The data, or null when it doesn't fit in the buffer. */
	public byte[] getData() {
		return getBlock(8, 2);
	}
}
