package com.dc.messageserver.persistent.impls.io;

import java.io.IOException;

/**
 * Appends the IDs of delivered messages. Shared by many threads and never full.
 */
public class JournalNIOWriter extends MessageNIOWriter {

	public JournalNIOWriter(String fileName, String brokerName, String queueName) throws IOException {
		super(fileName, brokerName, queueName, Integer.MAX_VALUE);
	}

	public synchronized int write(byte[] messageID) throws IOException {
		int offset = (int) channel.size();
		writeRecord(messageID, offset);
		return offset;
	}
}
