package com.solrelio.weblink.core.commandhandling;

/**
 * A connection that commands can be sent over.
 */
public interface IWLOutputConnection {
	boolean sendCommand(Command command);
}
