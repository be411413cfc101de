package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.persistent.interfaces.PersistentMessage;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A message as it is written to a data file or a durable topic buffer:
 * [id length:int][id][soleID length:int, -1 for none][soleID UTF-8][command length:int][command].
 * The ID is a random UUID, so it stays unique across restarts.
 */
public class PersistentMessageImpl implements PersistentMessage {
	private byte[] messageID;
	private String soleID;
	private byte[] command;

	public PersistentMessageImpl(MessageWithSenderInfo message) {
		UUID uuid = UUID.randomUUID();
		this.messageID = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
		this.soleID = message.getSoleID();
		this.command = message.getCommand();
	}

	public PersistentMessageImpl(byte[] bytes) throws IOException {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			messageID = new byte[buffer.getInt()];
			buffer.get(messageID);
			int length = buffer.getInt();
			if (length >= 0) {
				byte[] sole = new byte[length];
				buffer.get(sole);
				soleID = new String(sole, StandardCharsets.UTF_8);
			}
			command = new byte[buffer.getInt()];
			buffer.get(command);
		} catch (BufferUnderflowException e) {
			throw new IOException("broken persistent message record");
		} catch (NegativeArraySizeException e) {
			throw new IOException("broken persistent message record");
		}
	}

	public byte[] getMessageID() {
		return messageID;
	}

	public byte[] getBytes() {
		byte[] sole = soleID == null ? null : soleID.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(12 + messageID.length
				+ (sole == null ? 0 : sole.length) + command.length);
		buffer.putInt(messageID.length).put(messageID);
		if (sole == null) {
			buffer.putInt(-1);
		} else {
			buffer.putInt(sole.length).put(sole);
		}
		buffer.putInt(command.length).put(command);
		return buffer.array();
	}

	/**
	 * The rebuilt message carries this message's ID as its persistent ID.
	 */
	public MessageWithSenderInfo getMessageWithSenderInfo() throws IOException {
		MessageWithSenderInfo message = new MessageWithSenderInfo(command, soleID);
		message.setPersistentID(messageID);
		return message;
	}
}
