/*
 * Wraps one raw message frame together with the id of the connection that sent it, and parses its
 * header lazily. A frame starts with a 4-byte application-header length. Header bytes begin at
 * DCMessage.HEAD_LENGTH and FormatHeaderUtil decodes them into a property map; the rest of the
 * frame is the body. Properties are parsed on the first getProperty or toString call and cached.
 * The timeout, send time and delivery mode are all read from them. getSender resolves the sender
 * transport through TransportMap by sole id.
 */
package com.dc.messageserver.core.impl;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MessageWithSenderInfo {
	private static MyLog log = MyLogHelper.getFactory().getLog(
			MessageWithSenderInfo.class);
	private int bodyLength;
	private byte[] command;
	private byte[] persistentID;
	private Map properties = null;
	private String soleID;
	/**
	 * -1 means not yet read; after reading, 0 stands for no timeout.
	 */
	private long timeout = -1;
	/**
	 * 0 means not yet resolved; the first getSendTimeStamp call fixes it.
	 */
	private long sendTime;
	private boolean isold;

	/**
	 * MXSD_SENDTIMESTAMP 为时间戳, MXSD_TIMEOUT 为持续时间
	 * 
	 * 现在判断是否超时的方式是第一次取得此消息的时候取得MXSD_TIMEOUT的值和MXSD_SENDTIMESTAMP的值，
	 * 而不是拿到消息的就是时候的时间 把这两个值加起来，跟当前值一比就得了
	 */
	public boolean timeout() {
		long timeout = getTimeOut();
		// A zero timeout never expires.
		if (timeout == 0) {
			return false;
		}
		long currentTime = System.currentTimeMillis();
		// Strictly greater: with send time 1000 and timeout 500, the check returns false at 1500
		// and true at 1501.
		if (currentTime - getSendTimeStamp() > timeout) {
			return true;
		} else {
			return false;
		}
	}

	public long getSendTimeStamp() {
		// When the property is missing or cannot be parsed, the clock time of this first call is
		// cached as the send time, so later checks measure elapsed time from that moment.
		if (sendTime == 0) {
			try {
				String property = getProperty("MXSD_SENDTIMESTAMP");
				if (property != null && property.trim().length() > 0) {
					sendTime = Long.parseLong(property);
				} else {
					// 此时尚无MXSD_SENDTIMESTAMP, 设为当前时间
					sendTime = System.currentTimeMillis();
					if (log.isInfoEnabled())
						log
								.info("use first judge timeout time as value of property named MXSD_SENDTIMESTAMP");
				}
			} catch (Exception e) {
				// 可能抛出IO 所以设为当前时间
				sendTime = System.currentTimeMillis();
				if (log.isInfoEnabled())
					log
							.info("use first judge timeout time as value of property named MXSD_SENDTIMESTAMP");
			}

		}
		return sendTime;
	}

	/**
	 * 若找不到此属性值，则认为是不会超时
	 */
	public long getTimeOut() {
		if (timeout == -1) {
			// Stays "0" only when getProperty throws; a missing property gives null, which the
			// else branch turns into 0.
			String timeout = "0";
			try {
				timeout = getProperty("MXSD_TIMEOUT");
			} catch (IOException e) {
			}
			if (timeout != null && timeout.trim().length() > 0) {
				try {
					this.timeout = Long.parseLong(timeout);
				} catch (Throwable e) {
					this.timeout = 0;
				}
			} else {
				this.timeout = 0;
			}
		}
		// The local string is out of scope here, so this returns the cached field.
		return timeout;
	}

	public MessageWithSenderInfo(byte[] command, String soleID)
			throws IOException {
		this.soleID = soleID;
		this.command = command;
	}

	public String getSoleID() {
		return soleID;
	}

	public byte[] getCommand() {
		return command;
	}

	public byte[] getPersistentID() {
		return persistentID;
	}

	public String getProperty(String prop) throws IOException {
		if (properties == null)
			loadProperties();
		return (String) properties.get(prop);
	}

	public Transport getSender() {
		Transport sender = null;
		// Returns null when TransportMap holds no transport for this id.
		if (TransportMap.getInstance().contains(soleID)) {
			sender = TransportMap.getInstance().getTransport(soleID);
		}
		return sender;
	}

	public boolean isPersistent() {
		try {
			String property = getProperty("MESSAGESERVER_DELIVERY_MODE");
			// Missing or empty means persistent; otherwise Boolean.parseBoolean makes anything but
			// a case-insensitive "true" non-persistent.
			if (property == null || property.equals("")) {
				// default--持久
				return true;
			} else {
				// user setting
				return Boolean.parseBoolean(property);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void loadProperties() throws IOException {
		// parse properties,except body
		byte[] headerLength = new byte[4];
		if (command == null || command.length < headerLength.length) {
			throw new IOException("message is too short to contain a header length");
		}
		System.arraycopy(command, 0, headerLength, 0, headerLength.length);
		int appHeaderLength = IntByteConvertor.byte2Int(headerLength);
		if (appHeaderLength == 0) {
			properties = new HashMap();
		} else {
			// The header must fit after the fixed head: for a 100-byte frame, any length above 100
			// - HEAD_LENGTH is rejected.
			if (appHeaderLength < 0 || appHeaderLength > command.length - DCMessage.HEAD_LENGTH) {
				throw new IOException("invalid header length " + appHeaderLength
						+ " for message of length " + command.length);
			}
			byte[] appHeader = new byte[appHeaderLength];
			System.arraycopy(command, DCMessage.HEAD_LENGTH, appHeader, 0, appHeaderLength);
			FormatHeaderUtil util = FormatHeaderUtil.getInstance();
			properties = util.bytes2map(appHeader);
		}
		// parse body
		bodyLength = command.length - DCMessage.HEAD_LENGTH - appHeaderLength;
		if (log.isDebugEnabled()) {
			log.debug("properties in message is " + properties.toString());
		}

	}

	public void setPersistentID(byte[] persistentID) {
		this.persistentID = persistentID;
	}

	public boolean isOld() {
		return isold;
	}

	public void setOld(boolean isold) {
		this.isold = isold;
	}

	/**
	 * for client tools --display message content
	 */
	public String toString() {
		// If parsing fails, properties stays null and bodyLength stays 0, so the body prints as
		// empty.
		if (properties == null) {
			try {
				loadProperties();
			} catch (IOException e) {
			}
		}
		byte[] appBody = new byte[bodyLength];
		System.arraycopy(command, command.length - bodyLength, appBody, 0,
				bodyLength);
		String content = "*********************message content********************************\n"
				+ "Properties :\n"
				+ properties
				+ "Body :"
				+ "\n"
				+ new String(appBody)
				+ "\n"
				+ "********************************************************************";
		return content;

	}
}
