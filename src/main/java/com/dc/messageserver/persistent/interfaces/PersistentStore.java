package com.dc.messageserver.persistent.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;

/**
 * Store of the persistent messages of one queue.
 */
public interface PersistentStore {

	/**
	 * Writes the message and marks it saved.
	 * 
	 * @return the new persistent ID
	 */
	public byte[] store(MessageWithSenderInfo message) throws IOException;

	/**
	 * Writes the states of all known messages to disk.
	 */
	public void saveStates() throws IOException;

	/**
	 * Records that the message was delivered.
	 */
	public void journal(byte[] messageID) throws IOException;

	/**
	 * Marks a saved message as delivered.
	 */
	public void updateState(byte[] messageID);

	public void startScanner() throws ConfigurationException;

	public void stopScanner();
}
