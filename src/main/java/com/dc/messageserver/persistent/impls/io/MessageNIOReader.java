package com.dc.messageserver.persistent.impls.io;

import com.dc.messageserver.persistent.impls.file.PersistentConf;
import com.dc.messageserver.persistent.interfaces.NIOReader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the [length][bytes] records of a file written by one of the writers. The file is opened
 * only for the time of each call.
 */
public class MessageNIOReader implements NIOReader {
	private final String fileName;
	private final File file;

	public MessageNIOReader(String fileName, String brokerName, String queueName) {
		this.fileName = fileName;
		this.file = new File(PersistentConf.getDirectory(brokerName, queueName), fileName);
	}

	public byte[] read(int offset) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(offset);
			byte[] bytes = new byte[raf.readInt()];
			raf.readFully(bytes);
			return bytes;
		} finally {
			raf.close();
		}
	}

	public List<byte[]> readAll() throws IOException {
		List<byte[]> records = new ArrayList<byte[]>();
		long remain = file.length();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			while (remain >= 4) {
				int length = in.readInt();
				// a torn record at the end, left by a crash while writing
				if (length < 0 || length > remain - 4)
					break;
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				records.add(bytes);
				remain -= 4 + length;
			}
		} finally {
			in.close();
		}
		return records;
	}

	public void desotry() throws IOException {
		if (!file.delete() && file.exists()) {
			throw new IOException("delete file " + file + " failed");
		}
	}

	public String getFileName() {
		return fileName;
	}
}
