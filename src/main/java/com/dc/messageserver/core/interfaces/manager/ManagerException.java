/*
 * Checked exception for the admin channel, separate from ServerException, built from a message, a
 * cause, or both.
 */
package com.dc.messageserver.core.interfaces.manager;

/**
 * A failure on the admin channel.
 */
public class ManagerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ManagerException(String message) {
		super(message);
	}

	public ManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ManagerException(Throwable cause) {
		super(cause);
	}
}
