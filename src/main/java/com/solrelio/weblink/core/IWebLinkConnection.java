package com.solrelio.weblink.core;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.common.IMCSDataLayerNotification;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.IWLConnection;
import com.solrelio.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.weblink.core.commandhandling.OnCommandSentListener;

/**
 * A protocol connection over a data layer: it turns the layer's bytes into commands for its
 * handlers and sends commands through a bounded queue.
 */
public interface IWebLinkConnection extends IWLConnection, IMCSDataLayerNotification {
	/** Binds the connection to the layer; from then on it counts as connected. */
	boolean init(IMCSDataLayer dataLayer);

	/** Closes the connection and its layer. */
	void terminate();

	boolean suspend();

	boolean resume();

	boolean isSuspended();

	boolean isConnected();

	/** Gets each received command before the handlers registered by ID. */
	void registerPreHandler(ICommandHandler preHandler);

	/** Gets each received command that no other handler took. */
	void registerPostHandler(ICommandHandler postHandler);

	boolean forwardCommand(Command command);

	/** False while the send queue is full. */
	boolean canSendCommand();

	boolean hasCommand(int commandID);

	/** Drops the queued commands with the ID; true when there were any. */
	boolean removeCommandsWithID(int commandID);

	/** Received bytes per second. */
	int getReceiveDataRate();

	/** Sent bytes per second. */
	int getSendDataRate();

	void setCommandDetectedListener(OnCommandDetectedListener listener);

	void setCommandSentListener(OnCommandSentListener listener);

	void sendPingCommand(boolean withPayload, boolean block);

	void setPingTimeInterval(long intervalMillis);

	/** An interface of the underlying layer, or null when it has none of that type. */
	<T> T getCapabilityInterface(Class<T> interfaceType);
}
