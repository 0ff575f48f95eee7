package com.solrelio.weblink.core.commandhandling;

/**
 * Told of every command a connection receives, before it is dispatched.
 */
public interface OnCommandDetectedListener {
	void onCommandDetected(Command command);
}
