package com.dc.messageserver.persistent.interfaces;

import java.io.IOException;

/**
 * Writer of one persistent file under data/<broker>/<queue>/. Each write adds one record framed
 * as [4-byte length][bytes].
 */
public interface NIOWriter {

	/**
	 * @return the offset where the record starts, to be read back with NIOReader.read
	 */
	public int write(byte[] bytes) throws IOException;

	public void setListener(FileFullListener listener);

	/**
	 * Closes the file and keeps it on disk.
	 */
	public void releaseResource() throws IOException;

	/**
	 * Closes and deletes the file.
	 */
	public void desotry() throws IOException;

	public String getFileName();

	public String getBrokerName();

	public String getQueueName();
}
