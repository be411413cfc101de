package com.dc.messageserver.core.impl.command;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * 修改接收者消息选择子的管理指令，不使用java序列化，直接以字节发送
 * 
 * Layout: the tag byte '_' (95), then sole id, queue name, selector and reset selector, each as a
 * 4-byte big-endian length followed by the UTF-8 bytes; a null field has length -1. Serialized
 * commands start with 0xAC, so AdminProcessorImpl tells the two apart by the first byte. The
 * admin channel adds its own frame length, so getOrder() holds only the order itself. There is
 * no reply.
 */
public class ModifySelectorOrder {
	public static final byte TAG = 95;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String soleid;
	private String qname;
	private String selector;
	/**
	 * Non-empty means the selector switches to this one after the next message is sent.
	 */
	private String resetSelector;
	private byte[] order;

	public ModifySelectorOrder(String soleid, String qname, String selector) {
		this(soleid, qname, selector, null);
	}

	public ModifySelectorOrder(String soleid, String qname, String selector,
			String resetSelector) {
		this.soleid = soleid;
		this.qname = qname;
		this.selector = selector;
		this.resetSelector = resetSelector;
	}

	/**
	 * 服务端收到指令后，用收到的字节构造，再调用decode()
	 */
	public ModifySelectorOrder(byte[] order) {
		this.order = order;
	}

	/**
	 * 客户端将各字段编码为指令字节，之后由getOrder()取得
	 */
	public void encode() {
		byte[][] fields = new byte[][] { toBytes(soleid), toBytes(qname),
				toBytes(selector), toBytes(resetSelector) };
		int length = 1;
		for (byte[] field : fields) {
			length += 4 + (field == null ? 0 : field.length);
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(TAG);
		for (byte[] field : fields) {
			if (field == null) {
				buffer.putInt(-1);
			} else {
				buffer.putInt(field.length);
				buffer.put(field);
			}
		}
		this.order = buffer.array();
	}

	/**
	 * 服务端从指令字节中解出各字段
	 */
	public void decode() {
		ByteBuffer buffer = ByteBuffer.wrap(order);
		// skip the tag
		buffer.get();
		this.soleid = readString(buffer);
		this.qname = readString(buffer);
		this.selector = readString(buffer);
		this.resetSelector = readString(buffer);
	}

	private static byte[] toBytes(String value) {
		return value == null ? null : value.getBytes(UTF8);
	}

	private static String readString(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, UTF8);
	}

	public byte[] getOrder() {
		return order;
	}

	public String getSoleid() {
		return soleid;
	}

	public String getQname() {
		return qname;
	}

	public String getSelector() {
		return selector;
	}

	public String getResetSelector() {
		return resetSelector;
	}

	public String toString() {
		return "ModifySelectorOrder[soleid=" + soleid + ", qname=" + qname
				+ ", selector=" + selector + ", resetSelector=" + resetSelector
				+ "]";
	}
}
