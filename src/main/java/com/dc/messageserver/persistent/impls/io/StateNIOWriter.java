package com.dc.messageserver.persistent.impls.io;

import java.io.IOException;

/**
 * Holds one snapshot of the states map: each write replaces the file content with one record
 * and forces it to disk.
 */
public class StateNIOWriter extends MessageNIOWriter {

	public StateNIOWriter(String fileName, String brokerName, String queueName) throws IOException {
		super(fileName, brokerName, queueName, Integer.MAX_VALUE);
	}

	public synchronized int write(byte[] snapshot) throws IOException {
		writeRecord(snapshot, 0);
		channel.truncate(4 + snapshot.length);
		channel.force(false);
		return 0;
	}
}
