package com.dc.messageserver.core.interfaces;

/**
 * A queue or topic that a client still uses cannot be removed.
 */
public class QueueInUsingException extends ServerException {
	private static final long serialVersionUID = 1L;

	public QueueInUsingException(String message) {
		super(message);
	}
}
