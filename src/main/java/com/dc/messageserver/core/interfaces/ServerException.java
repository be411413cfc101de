package com.dc.messageserver.core.interfaces;

/**
 * A failure of the broker or of a transport, reported to its caller.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerException(Throwable cause) {
		super(cause);
	}
}
