package com.dc.messageserver.persistent.interfaces;

/**
 * A message in its stored form.
 */
public interface PersistentMessage {

	public byte[] getMessageID();

	/**
	 * The record written to disk; it carries the ID.
	 */
	public byte[] getBytes();
}
