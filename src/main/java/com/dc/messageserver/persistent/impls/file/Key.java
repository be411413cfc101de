package com.dc.messageserver.persistent.impls.file;

import java.util.Arrays;

/**
 * A message ID usable as a map key: equal when the bytes are equal.
 */
public class Key {
	private final byte[] id;

	public Key(byte[] id) {
		this.id = id;
	}

	public byte[] getId() {
		return id;
	}

	public boolean equals(Object obj) {
		return obj instanceof Key && Arrays.equals(id, ((Key) obj).id);
	}

	public int hashCode() {
		return Arrays.hashCode(id);
	}
}
