package com.solrelio.weblink.core;

import com.solrelio.weblink.core.commandhandling.Command;

/**
 * Handles commands together with the connection they arrived on.
 */
public interface IWLCommandHandler {
	/** @return true when the command was handled */
	boolean handleCommand(Command command, IWebLinkConnection connection);
}
