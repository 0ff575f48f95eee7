package com.solrelio.mcs.sockettransport;

import com.solrelio.mcs.common.MCSException;

import java.net.Socket;

/**
 * A SocketLayer attached at construction to a connected socket.
 */
public class SocketTransportLayer extends SocketLayer {
	public SocketTransportLayer(Socket socket) throws MCSException {
		if (socket == null || !socket.isConnected()) {
			throw new MCSException("Socket is not connected");
		}
		attachSocket(socket);
	}
}
