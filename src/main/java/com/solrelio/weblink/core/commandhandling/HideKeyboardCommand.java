package com.solrelio.weblink.core.commandhandling;

/**
 * Asks the client to hide its own keyboard. No payload.
 */
public class HideKeyboardCommand extends Command {
	public static final short ID = 0x0014;

	public HideKeyboardCommand() {
		super(ID, 0);
	}
}
