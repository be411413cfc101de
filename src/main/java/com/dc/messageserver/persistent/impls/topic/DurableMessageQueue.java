package com.dc.messageserver.persistent.impls.topic;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Messages kept for one durable subscriber of a topic while it is away. They are appended to
 * data/<broker>/topic/<topic>/buffer_<key>_<millis> as [length][bytes] records; the position of
 * the next unsent record is kept in index_<key>_<millis>. remove() moves the position in memory
 * only; updateReadIndex() writes it, after the message was sent. When everything is sent the
 * buffer is emptied.
 */
public class DurableMessageQueue {
	private static MyLog log = MyLogHelper.getFactory().getLog(DurableMessageQueue.class);

	private final String topicName;
	private final File bufferFile;
	private final File indexFile;
	private final RandomAccessFile buffer;
	private final RandomAccessFile index;
	private long readIndex = 0;

	public DurableMessageQueue(String brokerName, String topicName, String durableKey) throws IOException {
		this(topicName, newFile(brokerName, topicName, "buffer_" + durableKey),
				newFile(brokerName, topicName, "index_" + durableKey));
	}

	/**
	 * Reopens the files of an earlier run.
	 */
	public DurableMessageQueue(String topicName, File bufferFile, File indexFile) throws IOException {
		this.topicName = topicName;
		this.bufferFile = bufferFile;
		this.indexFile = indexFile;
		this.buffer = new RandomAccessFile(bufferFile, "rw");
		this.index = new RandomAccessFile(indexFile, "rw");
		if (index.length() >= 8) {
			readIndex = Math.min(index.readLong(), buffer.length());
		}
	}

	private static File newFile(String brokerName, String topicName, String prefix) {
		File dir = new File("data" + File.separator + brokerName + File.separator + "topic"
				+ File.separator + topicName);
		dir.mkdirs();
		return new File(dir, prefix + "_" + System.currentTimeMillis());
	}

	public synchronized void add(byte[] message) throws IOException {
		buffer.seek(buffer.length());
		buffer.writeInt(message.length);
		buffer.write(message);
	}

	/**
	 * @return the next unsent message, or null when there is none
	 */
	public synchronized byte[] remove() throws IOException {
		long length = buffer.length();
		if (readIndex + 4 > length)
			return null;
		buffer.seek(readIndex);
		int size = buffer.readInt();
		if (size < 0 || readIndex + 4 + size > length)
			return null;
		byte[] message = new byte[size];
		buffer.readFully(message);
		readIndex += 4 + size;
		return message;
	}

	/**
	 * Records that the messages taken so far were sent.
	 */
	public synchronized void updateReadIndex() throws IOException {
		if (readIndex >= buffer.length()) {
			buffer.setLength(0);
			readIndex = 0;
		}
		index.seek(0);
		index.writeLong(readIndex);
	}

	/**
	 * Closes and deletes both files.
	 */
	public synchronized void releaseResource() throws IOException {
		buffer.close();
		index.close();
		if (!bufferFile.delete() || !indexFile.delete()) {
			throw new IOException("delete durable files of topic " + topicName + " failed");
		}
		if (log.isDebugEnabled()) {
			log.debug("release durable queue " + bufferFile.getName() + " of topic " + topicName);
		}
	}
}
