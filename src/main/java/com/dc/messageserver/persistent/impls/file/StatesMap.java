package com.dc.messageserver.persistent.impls.file;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * State of each stored message, keyed by the content of its ID. On disk each entry is
 * [id length:int][id][state:byte].
 */
public class StatesMap {
	private final Map<Key, Byte> states = new HashMap<Key, Byte>();

	public StatesMap() {
	}

	/**
	 * Rebuilds a map from a snapshot made by getBytes. A torn entry at the end is left out.
	 */
	public StatesMap(byte[] snapshot) {
		ByteBuffer buffer = ByteBuffer.wrap(snapshot);
		while (buffer.remaining() >= 4) {
			int length = buffer.getInt();
			if (length < 0 || length + 1 > buffer.remaining())
				break;
			byte[] id = new byte[length];
			buffer.get(id);
			states.put(new Key(id), Byte.valueOf(buffer.get()));
		}
	}

	public synchronized void put(byte[] messageID, Byte state) {
		states.put(new Key(messageID), state);
	}

	/**
	 * @return null for an unknown ID
	 */
	public synchronized Byte get(byte[] messageID) {
		return states.get(new Key(messageID));
	}

	public synchronized void remove(byte[] messageID) {
		states.remove(new Key(messageID));
	}

	public synchronized int size() {
		return states.size();
	}

	public synchronized byte[] getBytes() {
		int length = 0;
		for (Key key : states.keySet()) {
			length += 5 + key.getId().length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (Iterator<Map.Entry<Key, Byte>> it = states.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Key, Byte> entry = it.next();
			buffer.putInt(entry.getKey().getId().length).put(entry.getKey().getId());
			buffer.put(entry.getValue().byteValue());
		}
		return buffer.array();
	}
}
