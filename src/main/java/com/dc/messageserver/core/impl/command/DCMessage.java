/*
 * Base for messages made of a fixed 16-byte header plus a body. setHeader lays the header out as
 * the application header length from offset 0, the structure version in bytes 4 and 5, and up to
 * 10 system-header bytes from byte 6. The read-only flag blocks setBody and the three-argument
 * setHeader with a logged error, but not setHeader(byte[]). Subclasses supply the serialized form
 * and the application header and body.
 */
package com.dc.messageserver.core.impl.command;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.interfaces.command.IDCMessage;
import com.dc.messageserver.util.IntByteConvertor;

/**
 * 定义了消息的内部结构
 * 
 * 
 */
public abstract class DCMessage implements IDCMessage {

	private static MyLog log = MyLogHelper.getFactory()
			.getLog(DCMessage.class);
	/**
	 * header 长度为16
	 */
	public static final int HEAD_LENGTH = 16;
	/**
	 * Room left after the 6 bytes for length and version: 16 - 6 = 10.
	 */
	private static final int HEAD_REMAIN = 10; // system header

	/**
	 * Each instance owns this array, and getHeader returns it directly, so changes a caller makes
	 * to the result change the message.
	 */
	private byte[] _header = { 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1 };

	private boolean isReadOnly;
	private byte[] body;

	public DCMessage() {
	}

	/**
	 * 获取包体
	 * 
	 * @return 包体
	 * 
	 */
	public byte[] getBody() {
		return this.body;
	}

	/**
	 * 获取包头
	 * 
	 * @return 16字节的包头
	 */
	public byte[] getHeader() {
		return this._header;
	}

	/**
	 * 设置消息包体
	 * 
	 * @param body
	 * 
	 */
	public void setBody(byte[] body) {
		if (!isReadOnly) {
			this.body = body;
		} else {
			log.error("Status of message is readonly");
		}
	}

	/**
	 * 设置消息包头
	 * 
	 * @param headLength
	 *            应用包头的长度
	 * @param structVersion
	 *            消息的结构版本号
	 * @param sysHeader
	 *            消息的系统头，最大为10字节,保存有消息的系统信息和应用包头的格式信息
	 * @throws IlleageMessageHeaderException
	 */
	public void setHeader(int headLength, byte[] structVersion, byte[] sysHeader)
			throws IlleageMessageHeaderException {

		if (isReadOnly) {
			log.error("Status of message is readonly");
			return;
		}

		IntByteConvertor.int2Byte(headLength, this._header, 0);

		// structVersion must hold at least 2 bytes.
		this._header[4] = structVersion[0];
		this._header[5] = structVersion[1];

		if (sysHeader != null) {
			int headsize = sysHeader.length;

			// An 11-byte sysHeader throws. A 4-byte one fills bytes 6 to 9 and leaves bytes 10 to
			// 15 as they were.
			if (headsize > HEAD_REMAIN) {
				throw new IlleageMessageHeaderException();
			}

			for (int i = 0; i < headsize; i++) {
				this._header[i + 6] = sysHeader[i];
			}
		}
	}

	/**
	 * Replaces the header as given, with no length or read-only check.
	 */
	public void setHeader(byte[] header) {
		this._header = header;
	}

	/**
	 * 设置消息是否只读
	 * 
	 * @param readOnly
	 */
	public void setReadOnly(boolean readOnly) {
		this.isReadOnly = readOnly;
	}

	/**
	 * 消息的默认包头
	 * 
	 * @return
	 */
	public static byte[] getDefaultHeader() {
		// Returns a new array on each call, so callers may change it freely.
		return new byte[] { 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1 };
	}

	/**
	 * 从完整消息中拆分出包头和包体
	 */
	protected DCMessage(byte[] wholeMessage) {

		byte[] header = new byte[HEAD_LENGTH];
		// A 20-byte message gives a 4-byte body. Input shorter than 16 bytes makes the body length
		// negative, and allocating the array throws NegativeArraySizeException.
		int length = wholeMessage.length - HEAD_LENGTH;
		byte[] body = new byte[length];

		System.arraycopy(wholeMessage, 0, header, 0, HEAD_LENGTH);
		System.arraycopy(wholeMessage, HEAD_LENGTH, body, 0, length);
		_header = header;
		this.body = body;
	}

	/**
	 * 返回字节数据形
	 * 
	 * @return
	 */
	public abstract byte[] getBytes();

	/**
	 * 应用数据包体
	 * 
	 * @return
	 */
	@Override
	public abstract Object getAppBody();

	/**
	 * 应用数据包头
	 * 
	 * @return
	 */
	@Override
	public abstract Object getAppHeader();
	
}
