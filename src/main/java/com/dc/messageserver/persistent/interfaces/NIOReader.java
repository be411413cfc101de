package com.dc.messageserver.persistent.interfaces;

import java.io.IOException;
import java.util.List;

/**
 * Reader of one file written by a NIOWriter.
 */
public interface NIOReader {

	/**
	 * Reads the record that starts at offset.
	 */
	public byte[] read(int offset) throws IOException;

	/**
	 * Reads every complete record in file order. A torn record at the end is left out.
	 */
	public List<byte[]> readAll() throws IOException;

	/**
	 * Deletes the file.
	 */
	public void desotry() throws IOException;

	public String getFileName();
}
