package com.solrelio.mcs.sockettransport;

import com.solrelio.mcs.common.MCSException;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * A SocketLayer over a connected channel, which its reader thread uses in blocking mode.
 */
public class SocketChannelTransportLayer extends SocketLayer {
	public SocketChannelTransportLayer(SocketChannel channel) throws MCSException {
		try {
			channel.configureBlocking(true);
		} catch (IOException e) {
			throw new MCSException("Channel cannot block: " + e);
		}
		if (!channel.isConnected()) {
			throw new MCSException("Channel is not connected");
		}
		attachSocket(channel.socket());
	}
}
