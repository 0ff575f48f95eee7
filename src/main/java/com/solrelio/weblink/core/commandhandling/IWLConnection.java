package com.solrelio.weblink.core.commandhandling;

/**
 * A connection that sends commands and hands the received ones to handlers registered by ID.
 */
public interface IWLConnection extends IWLOutputConnection {
	void registerHandler(short commandID, ICommandHandler handler);

	/** Unregisters the handler from every ID it was registered for. */
	void unregisterHandler(ICommandHandler handler);
}
