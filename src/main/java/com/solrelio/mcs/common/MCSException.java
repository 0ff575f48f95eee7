/*
 * Checked exception with only a message, thrown by router and memory pool.
 */
package com.solrelio.mcs.common;

public class MCSException extends Exception {
	private static final long serialVersionUID = 1L;

	public MCSException(String message) {
		super(message);
	}
}
