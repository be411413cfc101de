package com.dc.messageserver.core.impl.command;

/**
 * Thrown by DCMessage.setHeader when the system header is longer than the space left for it in
 * the 16-byte message header.
 */
public class IlleageMessageHeaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public IlleageMessageHeaderException() {
		super("system header of message is too long");
	}
}
