package com.solrelio.weblink.core.commandhandling;

/**
 * Told of every command a connection has written.
 */
public interface OnCommandSentListener {
	void onCommandSent(Command command);
}
