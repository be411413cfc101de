package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.persistent.impls.io.MessageNIOReader;
import com.dc.messageserver.persistent.interfaces.NIOReader;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

/**
 * Where a stored message is: its data file and the offset of its record.
 */
public class Location {
	private final NIOWriter writer;
	private final int offset;

	public Location(NIOWriter writer, int offset) {
		this.writer = writer;
		this.offset = offset;
	}

	/**
	 * A reader on the same file; works after the writer was released.
	 */
	public NIOReader getReader() {
		return new MessageNIOReader(writer.getFileName(), writer.getBrokerName(), writer.getQueueName());
	}

	public int getOffset() {
		return offset;
	}
}
