/*
 * Carries a JMS bytes message in the messageserver wire layout. Properties and the correlation,
 * delivery-mode and expiration headers share one string map, which is encoded lazily into the
 * application header. The body moves between a write stream and a read stream. A new message
 * starts write-only with writable properties, while the byte-array constructor parses received
 * bytes and starts read-only with locked properties. reset freezes the written bytes and rewinds
 * for reading, and clearBody returns the body to writing. getBytes rebuilds the layout that the
 * byte-array constructor accepts.
 */
package com.dc.messageclient.impl.jms.command;

import com.dc.messageserver.core.impl.command.DCMessage;
import com.dc.messageserver.util.FormatHeaderUtil;
import com.dc.messageserver.util.IntByteConvertor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * 字节消息。线上格式（不含长度前缀）：16字节包头 + 应用包头 + 应用包体。
 * 
 * 包头0-3字节为应用包头长度；应用包头为FormatHeaderUtil编码的属性表（键与值都是字符串）。
 * 包体经BytesMessage的read/write方法读写：新建或clearBody后为只写，reset或收到的消息为只读。
 * 
 * JMSCorrelationID、JMSDeliveryMode、JMSExpiration存放在服务器读取的属性中（correlationid、
 * MESSAGESERVER_DELIVERY_MODE、MXSD_TIMEOUT/MXSD_SENDTIMESTAMP），其余JMS头只保存在本对象中。
 */
public class MessageServerBytesMessage extends DCMessage implements BytesMessage {

	/**
	 * Property names the server itself reads; the JMS header accessors below store their values
	 * under these keys.
	 */
	public static final String CORRELATION_ID = "correlationid";
	public static final String DELIVERY_MODE = "MESSAGESERVER_DELIVERY_MODE";
	public static final String TIMEOUT = "MXSD_TIMEOUT";
	public static final String SEND_TIMESTAMP = "MXSD_SENDTIMESTAMP";

	/**
	 * Reserved keys survive clearProperties and are hidden from propertyExists and
	 * getPropertyNames, so header values do not appear as user properties.
	 */
	private static final String[] RESERVED = { CORRELATION_ID, DELIVERY_MODE,
			TIMEOUT, SEND_TIMESTAMP };

	/**
	 * Insertion order is kept, so properties are encoded in the order they were first set; this
	 * map is also the lock that guards appHeader.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();
	/**
	 * 编码后的应用包头，属性改变时置空
	 */
	private byte[] appHeader;

	/**
	 * Frozen body bytes: what was received, or what reset captured from the write stream; empty
	 * for a new or cleared message.
	 */
	private byte[] appBody = new byte[0];
	/**
	 * Either the write pair or dataIn is set at any time, and that choice is the body's write-only
	 * or read-only state.
	 */
	private ByteArrayOutputStream bytesOut;
	private DataOutputStream dataOut;
	private DataInputStream dataIn;
	/**
	 * True only for received messages until clearProperties runs; the header setters below bypass
	 * this flag.
	 */
	private boolean readOnlyProperties;

	private String messageID;
	/**
	 * Besides getJMSTimestamp, this value feeds expiration: setJMSExpiration uses it as the start
	 * time, and getJMSExpiration falls back to it when no send timestamp property exists.
	 */
	private long timestamp;
	private Destination destination;
	private Destination replyTo;
	private String type;
	private boolean redelivered;
	private int priority = DEFAULT_PRIORITY;

	public MessageServerBytesMessage() {
		super();
		// A new message begins write-only, so reading before reset throws
		// MessageNotReadableException.
		initWrite();
	}

	/**
	 * 从收到的字节（不含长度前缀）构建只读的消息
	 * 
	 * @param wholeMessage
	 *            16字节包头 + 应用包头 + 应用包体
	 */
	public MessageServerBytesMessage(byte[] wholeMessage) throws IOException {
		super(wholeMessage);
		// super.getBody() is taken as the application header plus the body, and bytes 0-3 of
		// super.getHeader() as the application header length that splits them.
		byte[] rest = super.getBody();
		int headerLength = IntByteConvertor.byte2Int(super.getHeader(), 0);
		// A length outside the received bytes is rejected before copying, so a corrupt header
		// fails with IOException rather than an array index error. Example: a rest of 100 bytes
		// with length 30 gives a 30-byte header and a 70-byte body.
		if (headerLength < 0 || headerLength > rest.length) {
			throw new IOException("invalid header length " + headerLength
					+ " for message of length " + wholeMessage.length);
		}
		byte[] header = new byte[headerLength];
		System.arraycopy(rest, 0, header, 0, headerLength);
		if (headerLength > 0) {
			Map<?, ?> map = FormatHeaderUtil.getInstance().bytes2map(header);
			for (Map.Entry<?, ?> e : map.entrySet()) {
				properties.put((String) e.getKey(), (String) e.getValue());
			}
		}
		byte[] body = new byte[rest.length - headerLength];
		System.arraycopy(rest, headerLength, body, 0, body.length);
		this.appHeader = header;
		this.appBody = body;
		setBody(body);
		// Received messages are locked for properties and body alike until clearProperties or
		// clearBody runs.
		this.readOnlyProperties = true;
		initRead();
	}

	private void initWrite() {
		// Each switch to write mode gets a fresh buffer, so bytes written earlier are dropped.
		bytesOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(bytesOut);
		dataIn = null;
	}

	private void initRead() {
		bytesOut = null;
		dataOut = null;
		// Reading restarts at the first body byte each time this runs.
		dataIn = new DataInputStream(new ByteArrayInputStream(appBody));
	}

	/**
	 * 16字节包头。0-3字节总与当前的应用包头长度一致，因为传输在取应用包头之前先取包头。
	 */
	@Override
	public byte[] getHeader() {
		byte[] header = super.getHeader();
		// The length is recomputed from the current properties on each call, so a property set
		// after construction is reflected; this call may encode the map.
		IntByteConvertor.int2Byte(getAppHeader().length, header, 0);
		return header;
	}

	/**
	 * 编码后的属性表
	 */
	@Override
	public byte[] getAppHeader() {
		synchronized (properties) {
			// Encodes lazily and caches the result; putRawProperty and clearProperties clear the
			// cache, and holding the properties lock keeps encoding and changes from interleaving.
			if (appHeader == null) {
				appHeader = FormatHeaderUtil.getInstance().map2bytes(properties);
			}
			return appHeader;
		}
	}

	/**
	 * 应用包体：只写状态下为已写入的字节
	 */
	@Override
	public byte[] getAppBody() {
		// While writable, returns a copy of the bytes written so far; appBody itself is updated
		// only by reset.
		if (dataOut != null) {
			return bytesOut.toByteArray();
		}
		return appBody;
	}

	/**
	 * 不含长度前缀的完整消息，可交给MessageServerBytesMessage(byte[])还原
	 */
	@Override
	public byte[] getBytes() {
		// The header's length field is filled from getAppHeader. Example: a 16-byte header, 20
		// bytes of properties and a 5-byte body give a 41-byte array.
		byte[] header = getHeader();
		byte[] appHeader = getAppHeader();
		byte[] body = getAppBody();
		byte[] whole = new byte[header.length + appHeader.length + body.length];
		System.arraycopy(header, 0, whole, 0, header.length);
		System.arraycopy(appHeader, 0, whole, header.length, appHeader.length);
		System.arraycopy(body, 0, whole, header.length + appHeader.length, body.length);
		return whole;
	}

	// ---------------------------------------------------------- properties

	private String getRawProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}

	/**
	 * A null value removes the name, which is how the header setters clear correlation ID, timeout
	 * and send timestamp; any change drops the encoded header.
	 */
	private void putRawProperty(String name, String value) {
		synchronized (properties) {
			if (value == null) {
				properties.remove(name);
			} else {
				properties.put(name, value);
			}
			appHeader = null;
		}
	}

	private static boolean isReserved(String name) {
		for (String r : RESERVED) {
			if (r.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The read-only state is checked before the name, so a locked message reports
	 * MessageNotWriteableException even for an empty name.
	 */
	private void checkPropertyWrite(String name) throws JMSException {
		if (readOnlyProperties) {
			throw new MessageNotWriteableException("Properties of message is readonly");
		}
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("Property name is empty");
		}
	}

	public void clearProperties() throws JMSException {
		synchronized (properties) {
			// The reserved entries are copied out first so that the JMS header values stored as
			// properties survive the clear.
			Map<String, String> kept = new HashMap<String, String>();
			for (String r : RESERVED) {
				if (properties.containsKey(r)) {
					kept.put(r, properties.get(r));
				}
			}
			properties.clear();
			properties.putAll(kept);
			appHeader = null;
		}
		readOnlyProperties = false;
	}

	public boolean propertyExists(String name) throws JMSException {
		// Reserved names report false even when set, because they hold JMS header values.
		return !isReserved(name) && getRawProperty(name) != null;
	}

	public Enumeration getPropertyNames() throws JMSException {
		Vector<String> names = new Vector<String>();
		synchronized (properties) {
			for (String key : properties.keySet()) {
				if (!isReserved(key)) {
					names.add(key);
				}
			}
		}
		return Collections.enumeration(names);
	}

	public String getStringProperty(String name) throws JMSException {
		return getRawProperty(name);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, value);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return getRawProperty(name);
	}

	/**
	 * Values are stored as text through String.valueOf, so Integer 5 becomes "5" and reads back
	 * through getIntProperty as 5; null removes the property.
	 */
	public void setObjectProperty(String name, Object value) throws JMSException {
		checkPropertyWrite(name);
		if (value != null && !(value instanceof String || value instanceof Number
				|| value instanceof Boolean || value instanceof Character)) {
			throw new MessageFormatException("Unsupported property type " + value.getClass());
		}
		putRawProperty(name, value == null ? null : String.valueOf(value));
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		// Boolean.valueOf gives false for a missing property and true for "true" in any letter
		// case.
		return Boolean.valueOf(getRawProperty(name)).booleanValue();
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public byte getByteProperty(String name) throws JMSException {
		try {
			// A missing property reaches parseByte as null and, like a non-numeric value, surfaces
			// as MessageFormatException.
			return Byte.parseByte(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public short getShortProperty(String name) throws JMSException {
		try {
			return Short.parseShort(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setShortProperty(String name, short value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public int getIntProperty(String name) throws JMSException {
		try {
			// Same conversion as getByteProperty: "12" reads as 12, and "abc" or a missing value
			// throws MessageFormatException.
			return Integer.parseInt(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setIntProperty(String name, int value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public long getLongProperty(String name) throws JMSException {
		try {
			return Long.parseLong(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setLongProperty(String name, long value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public float getFloatProperty(String name) throws JMSException {
		try {
			return Float.parseFloat(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	public double getDoubleProperty(String name) throws JMSException {
		try {
			return Double.parseDouble(getRawProperty(name));
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		checkPropertyWrite(name);
		putRawProperty(name, String.valueOf(value));
	}

	// ---------------------------------------------------------- JMS header

	public String getJMSCorrelationID() throws JMSException {
		return getRawProperty(CORRELATION_ID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		// The header setters write straight into the properties and skip checkPropertyWrite, so
		// they work on a received message too.
		putRawProperty(CORRELATION_ID, correlationID);
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		String id = getRawProperty(CORRELATION_ID);
		if (id == null) {
			return null;
		}
		try {
			// ISO-8859-1 maps each byte to one char and back, so arbitrary byte IDs round-trip
			// through the string property.
			return id.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		if (correlationID == null) {
			putRawProperty(CORRELATION_ID, null);
			return;
		}
		try {
			putRawProperty(CORRELATION_ID, new String(correlationID, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	/**
	 * 无MESSAGESERVER_DELIVERY_MODE属性时服务器按持久处理
	 */
	public int getJMSDeliveryMode() throws JMSException {
		String mode = getRawProperty(DELIVERY_MODE);
		// An absent, empty or "true" value means persistent; "false" or any other text means
		// non-persistent.
		if (mode == null || mode.length() == 0 || Boolean.parseBoolean(mode)) {
			return DeliveryMode.PERSISTENT;
		}
		return DeliveryMode.NON_PERSISTENT;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		// Stores "false" only for NON_PERSISTENT; any other int is stored as persistent "true".
		putRawProperty(DELIVERY_MODE,
				String.valueOf(deliveryMode != DeliveryMode.NON_PERSISTENT));
	}

	/**
	 * 到期的绝对时间(ms)，0为永不过期。由MXSD_SENDTIMESTAMP加MXSD_TIMEOUT得出。
	 */
	public long getJMSExpiration() throws JMSException {
		try {
			String timeout = getRawProperty(TIMEOUT);
			// A blank or zero timeout means no expiry. Example: timeout 5000 and send timestamp
			// 1000 give 6000; without a send timestamp, the JMS timestamp is the start.
			if (timeout == null || timeout.trim().length() == 0) {
				return 0;
			}
			long duration = Long.parseLong(timeout.trim());
			if (duration == 0) {
				return 0;
			}
			String sendTime = getRawProperty(SEND_TIMESTAMP);
			long start = (sendTime == null || sendTime.trim().length() == 0) ? timestamp
					: Long.parseLong(sendTime.trim());
			return start + duration;
		} catch (NumberFormatException e) {
			throw new MessageFormatException(e.getMessage());
		}
	}

	/**
	 * 换算成服务器读取的发送时间戳（JMSTimestamp，未设时为当前时间）与持续时间
	 */
	public void setJMSExpiration(long expiration) throws JMSException {
		// Zero removes both properties, which getJMSExpiration reads back as never expiring.
		if (expiration == 0) {
			putRawProperty(TIMEOUT, null);
			putRawProperty(SEND_TIMESTAMP, null);
			return;
		}
		// Set the JMS timestamp before calling this, or the current time becomes the start.
		long start = (timestamp != 0) ? timestamp : System.currentTimeMillis();
		putRawProperty(SEND_TIMESTAMP, String.valueOf(start));
		// The timeout is at least 1, because 0 would read back as never expiring. Example: start
		// 1000 and expiration 6000 store 5000; expiration 500 stores 1.
		putRawProperty(TIMEOUT, String.valueOf(Math.max(1, expiration - start)));
	}

	public String getJMSMessageID() throws JMSException {
		return messageID;
	}

	public void setJMSMessageID(String id) throws JMSException {
		this.messageID = id;
	}

	public long getJMSTimestamp() throws JMSException {
		return timestamp;
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		this.timestamp = timestamp;
	}

	public Destination getJMSDestination() throws JMSException {
		return destination;
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		this.destination = destination;
	}

	public Destination getJMSReplyTo() throws JMSException {
		return replyTo;
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		this.replyTo = replyTo;
	}

	public String getJMSType() throws JMSException {
		return type;
	}

	public void setJMSType(String type) throws JMSException {
		this.type = type;
	}

	public boolean getJMSRedelivered() throws JMSException {
		return redelivered;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this.redelivered = redelivered;
	}

	public int getJMSPriority() throws JMSException {
		return priority;
	}

	public void setJMSPriority(int priority) throws JMSException {
		this.priority = priority;
	}

	/**
	 * 服务器在投递时即认为消息已被接收，无需确认
	 */
	public void acknowledge() throws JMSException {
	}

	// ---------------------------------------------------------- body

	/**
	 * 清空包体并转为只写
	 */
	public void clearBody() throws JMSException {
		appBody = new byte[0];
		setReadOnly(false);
		setBody(appBody);
		initWrite();
	}

	/**
	 * 转为只读，并从包体开头读起
	 */
	public void reset() throws JMSException {
		// Only a writable message has new bytes to capture; a message that is already read-only is
		// just rewound to the start.
		if (dataOut != null) {
			try {
				dataOut.flush();
			} catch (IOException e) {
				throw toJMSException(e);
			}
			// The written bytes become both the frozen body and the superclass body, so getBytes
			// and getBodyLength see them.
			appBody = bytesOut.toByteArray();
			setBody(appBody);
		}
		initRead();
	}

	public long getBodyLength() throws JMSException {
		// The body length is only available in read mode, so call reset first on a message being
		// built.
		checkRead();
		return appBody.length;
	}

	private static JMSException toJMSException(Exception e) {
		JMSException jmsException;
		// EOF maps to MessageEOFException, the type JMS defines for reading past the end of a
		// bytes message; the original stays as the linked exception and the cause.
		if (e instanceof EOFException) {
			jmsException = new MessageEOFException(e.getMessage());
		} else {
			jmsException = new JMSException(e.getMessage());
		}
		jmsException.setLinkedException(e);
		jmsException.initCause(e);
		return jmsException;
	}

	private DataInputStream checkRead() throws MessageNotReadableException {
		if (dataIn == null) {
			throw new MessageNotReadableException("Message body is write-only");
		}
		return dataIn;
	}

	private DataOutputStream checkWrite() throws MessageNotWriteableException {
		if (dataOut == null) {
			throw new MessageNotWriteableException("Message body is read-only");
		}
		return dataOut;
	}

	public boolean readBoolean() throws JMSException {
		try {
			// Each typed read uses DataInputStream's big-endian encoding and throws
			// MessageEOFException when too few bytes remain.
			return checkRead().readBoolean();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public byte readByte() throws JMSException {
		try {
			return checkRead().readByte();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public int readUnsignedByte() throws JMSException {
		try {
			return checkRead().readUnsignedByte();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public short readShort() throws JMSException {
		try {
			return checkRead().readShort();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public int readUnsignedShort() throws JMSException {
		try {
			return checkRead().readUnsignedShort();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public char readChar() throws JMSException {
		try {
			return checkRead().readChar();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public int readInt() throws JMSException {
		try {
			return checkRead().readInt();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public long readLong() throws JMSException {
		try {
			return checkRead().readLong();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public float readFloat() throws JMSException {
		try {
			return checkRead().readFloat();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public double readDouble() throws JMSException {
		try {
			return checkRead().readDouble();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public String readUTF() throws JMSException {
		try {
			return checkRead().readUTF();
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public int readBytes(byte[] value) throws JMSException {
		return readBytes(value, value.length);
	}

	/**
	 * @return 读入的字节数，已到包体末尾时返回-1
	 */
	public int readBytes(byte[] value, int length) throws JMSException {
		// The length is checked before the read-mode check, so a bad length throws
		// IndexOutOfBoundsException even on a writable body.
		if (length < 0 || length > value.length) {
			throw new IndexOutOfBoundsException("length " + length);
		}
		try {
			DataInputStream in = checkRead();
			// Zero returns 0 at once, even at the end of the body, instead of -1.
			if (length == 0) {
				return 0;
			}
			// May return fewer than length. Example: with 10 bytes left and length 4, successive
			// calls return 4, 4, 2, then -1.
			return in.read(value, 0, length);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeBoolean(boolean value) throws JMSException {
		try {
			// Typed writes use DataOutputStream's big-endian encoding, matching the read methods
			// above.
			checkWrite().writeBoolean(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeByte(byte value) throws JMSException {
		try {
			checkWrite().writeByte(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeShort(short value) throws JMSException {
		try {
			checkWrite().writeShort(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeChar(char value) throws JMSException {
		try {
			checkWrite().writeChar(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeInt(int value) throws JMSException {
		try {
			checkWrite().writeInt(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeLong(long value) throws JMSException {
		try {
			checkWrite().writeLong(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeFloat(float value) throws JMSException {
		try {
			checkWrite().writeFloat(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeDouble(double value) throws JMSException {
		try {
			checkWrite().writeDouble(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeUTF(String value) throws JMSException {
		try {
			// writeUTF prefixes the string with a two-byte length and uses modified UTF-8, so
			// readUTF is needed to read it back.
			checkWrite().writeUTF(value);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	public void writeBytes(byte[] value) throws JMSException {
		writeBytes(value, 0, value.length);
	}

	public void writeBytes(byte[] value, int offset, int length) throws JMSException {
		try {
			// Bytes are copied raw with no length prefix, so the reader must know how many to read
			// back.
			checkWrite().write(value, offset, length);
		} catch (IOException e) {
			throw toJMSException(e);
		}
	}

	/**
	 * 只接受基本类型的包装类、String和byte[]
	 */
	public void writeObject(Object value) throws JMSException {
		if (value == null) {
			// Each type goes to its typed writer, so reading back must use the matching read
			// method in the same order; byte[] is written raw.
			throw new NullPointerException("value is null");
		} else if (value instanceof Boolean) {
			writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Byte) {
			writeByte(((Byte) value).byteValue());
		} else if (value instanceof Short) {
			writeShort(((Short) value).shortValue());
		} else if (value instanceof Character) {
			writeChar(((Character) value).charValue());
		} else if (value instanceof Integer) {
			writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			writeLong(((Long) value).longValue());
		} else if (value instanceof Float) {
			writeFloat(((Float) value).floatValue());
		} else if (value instanceof Double) {
			writeDouble(((Double) value).doubleValue());
		} else if (value instanceof String) {
			writeUTF((String) value);
		} else if (value instanceof byte[]) {
			writeBytes((byte[]) value);
		} else {
			throw new MessageFormatException("Unsupported object type " + value.getClass());
		}
	}

	@Override
	public String toString() {
		// In write mode getAppBody copies the buffer, so this reports the bytes written so far.
		return "MessageServerBytesMessage[properties=" + properties + ", body length="
				+ getAppBody().length + "]";
	}
}
