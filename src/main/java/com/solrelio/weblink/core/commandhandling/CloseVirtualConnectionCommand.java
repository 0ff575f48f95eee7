package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;

/**
 * Closes a virtual connection. Payload layout: the from and to address blobs, each as an int
 * length and its bytes, from 8.
 */
public class CloseVirtualConnectionCommand extends Command {
	public static final short ID = 0x0050;

	public CloseVirtualConnectionCommand(DataBuffer dataBuffer) {
		super(dataBuffer);
	}

	public CloseVirtualConnectionCommand(byte[] fromAddress, byte[] toAddress) {
		super(ID, blocksSize(fromAddress, toAddress));
		putBlocks(8, fromAddress, toAddress);
	}

	/** The address, or null when it doesn't fit in the buffer. */
	public byte[] getFromAddress() {
		return getBlock(8, 0);
	}

	public byte[] getToAddress() {
		return getBlock(8, 1);
	}
}
