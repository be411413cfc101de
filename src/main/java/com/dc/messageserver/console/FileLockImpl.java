package com.dc.messageserver.console;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;

/**
 * Exclusive lock on a file, so only one server runs per lock file. The file stays open while the
 * lock is held; the lock also ends when the process dies.
 */
public class FileLockImpl {

	/**
	 * Canonical paths locked in this JVM. Closing any channel of a locked file drops the process's
	 * lock on it, so a second attempt in the same JVM must not open the file at all.
	 */
	private static final Set<String> heldPaths = new HashSet<String>();

	private String path;
	private String canonicalPath;
	private RandomAccessFile file;
	private FileLock lock;

	public FileLockImpl(String path) {
		this.path = path;
	}

	/**
	 * Creates the file if needed. Returns false when another process, or another lock in this
	 * JVM, holds it.
	 */
	public synchronized boolean obtain() throws IOException {
		if (lock != null) {
			return true;
		}
		canonicalPath = new File(path).getCanonicalPath();
		synchronized (heldPaths) {
			if (heldPaths.contains(canonicalPath)) {
				return false;
			}
			file = new RandomAccessFile(canonicalPath, "rw");
			try {
				lock = file.getChannel().tryLock();
			} catch (OverlappingFileLockException e) {
				lock = null;
			}
			if (lock == null) {
				file.close();
				file = null;
				return false;
			}
			heldPaths.add(canonicalPath);
		}
		return true;
	}

	public synchronized void release() throws IOException {
		synchronized (heldPaths) {
			if (lock == null) {
				return;
			}
			try {
				lock.release();
			} finally {
				lock = null;
				heldPaths.remove(canonicalPath);
				if (file != null) {
					file.close();
					file = null;
				}
			}
		}
	}
}
