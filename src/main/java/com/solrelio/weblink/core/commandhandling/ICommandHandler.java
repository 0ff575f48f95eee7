package com.solrelio.weblink.core.commandhandling;

/**
 * Handles commands received from the other side.
 */
public interface ICommandHandler {
	/** @return true when the command was handled, which ends its dispatch */
	boolean handleCommand(Command command);
}
