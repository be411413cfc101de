/*
 * Appends [4-byte length][bytes] records to one file under the broker and queue directory and
 * reports when the file is full. Each write takes the lock, writes at the current end of the file
 * and returns that start offset. The record count is checked against messageLimit, and the first
 * write to reach it sets full and calls the listener before returning. releaseResource keeps the
 * file on disk; desotry closes it and deletes it.
 */
package com.dc.messageserver.persistent.impls.io;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.persistent.impls.file.PersistentConf;
import com.dc.messageserver.persistent.interfaces.FileFullListener;
import com.dc.messageserver.persistent.interfaces.NIOWriter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Appends message records to one data file. Once messageLimit records are written the file is
 * full: isFull() turns true and the listener is told once, on the writing thread, before write
 * returns.
 */
public class MessageNIOWriter implements NIOWriter {
	private static MyLog log = MyLogHelper.getFactory().getLog(MessageNIOWriter.class);

	private final String fileName;
	private final String brokerName;
	private final String queueName;
	/**
	 * Subclasses write through file and channel with writeRecord, using their own offsets.
	 */
	protected final File file;
	protected final FileChannel channel;
	private final int messageLimit;
	/**
	 * Counts only the records written through this instance, not records already in a reopened
	 * file.
	 */
	private int count = 0;
	/**
	 * Volatile, so isFull can be read without taking the writer's lock.
	 */
	private volatile boolean full = false;
	private FileFullListener listener;

	public MessageNIOWriter(String fileName, String brokerName, String queueName, int messageLimit)
			throws IOException {
		this.fileName = fileName;
		this.brokerName = brokerName;
		this.queueName = queueName;
		this.messageLimit = messageLimit;
		this.file = new File(PersistentConf.getDirectory(brokerName, queueName), fileName);
		this.channel = new RandomAccessFile(file, "rw").getChannel();
		channel.position(channel.size());
	}

	/**
	 * Writes [length][bytes] at position.
	 */
	protected void writeRecord(byte[] bytes, long position) throws IOException {
		// For a 10-byte record the buffer holds 14 bytes, so the next record starts 14 bytes
		// further on.
		ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.length);
		buffer.putInt(bytes.length).put(bytes);
		buffer.flip();
		while (buffer.hasRemaining()) {
			// A positional write may write only part of the buffer, so the loop moves position
			// forward by the bytes written until none remain.
			position += channel.write(buffer, position);
		}
	}

	public synchronized int write(byte[] bytes) throws IOException {
		int offset = (int) channel.size();
		writeRecord(bytes, offset);
		// With messageLimit 3, the third write sets full, and a fourth write still appends without
		// calling the listener again.
		if (++count >= messageLimit && !full) {
			full = true;
			if (log.isDebugEnabled()) {
				log.debug("persistent file " + fileName + " is full...");
			}
			if (listener != null) {
				// Runs on the writing thread while the writer's lock is held.
				listener.onFull(this);
			}
		}
		return offset;
	}

	public boolean isFull() {
		return full;
	}

	public void setListener(FileFullListener listener) {
		this.listener = listener;
	}

	public void releaseResource() throws IOException {
		channel.close();
	}

	public void desotry() throws IOException {
		channel.close();
		// A failed delete is an error only if the file still exists afterwards.
		if (!file.delete() && file.exists()) {
			throw new IOException("delete file " + file + " failed");
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public String getQueueName() {
		return queueName;
	}
}
