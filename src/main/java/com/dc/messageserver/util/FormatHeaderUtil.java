/*
 * Turns a map of string keys and values into a flat byte array and parses such arrays back, in two
 * layouts. map2bytes and bytes2map write each key and each value as a one-byte flag, a four-byte
 * big-endian length and the text: one byte per char when every char is at most 255, otherwise two
 * bytes per char. asciimap2bytes and bytes2asciimap drop the flag, always use one byte per char
 * and end with a length of -1. The writers build output in the instance's container, starting at
 * offset 0 on every call and doubling it when a write would not fit, then copy out the used
 * prefix; the readers walk a ByteBuffer and check each length before reading.
 */
package com.dc.messageserver.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Describe:传输协议格式化
 */
public class FormatHeaderUtil {
    /**
     * Starting capacity of container; enlargeSelf doubles it, so 10240 becomes 20480, then 40960,
     * and so on.
     */
    private static final int INITIAL_CONTAINER_SIZE = 10240;
    /**
     * Width of every length prefix, written big-endian through IntByteConvertor.int2Byte.
     */
    protected static final int LENGTH_SIZE = 4;

    //报文缓冲区初始大小，不够时自动扩容
    protected byte[] container = new byte[INITIAL_CONTAINER_SIZE];

    private static MyLog log = MyLogHelper.getFactory().getLog(FormatHeaderUtil.class);

    /**
     * Returns a new instance on each call, so each caller gets its own container buffer.
     */
    public static FormatHeaderUtil getInstance() {
        return new FormatHeaderUtil();
    }

    /**
     * 传输协议格式化方法
     *
     * @param pro
     * @return 格式化后报文内容
     */
    public byte[] map2bytes(Map pro) {
        // The offset doubles as the output length, since each _encode returns the position after
        // what it wrote. Example: {"k"="ab"} takes 1+4+1 bytes for the key and 1+4+2 for the
        // value, 13 in all.
        int offset = 0;
        Iterator<String> iterator = pro.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            offset = _encode(offset, key);
            String value = (String) pro.get(key);
            // A null value is written as the four-char text null, so the reader gets that string
            // back, not null.
            value = (value == null) ? "null" : value;
            offset = _encode(offset, value);
        }
        // Copies only the written prefix; container keeps its grown size and its old bytes for the
        // next call.
        byte[] header = new byte[offset];
        System.arraycopy(container, 0, header, 0, header.length);
        return header;
    }

    public HashMap bytes2map(byte[] header) {
        HashMap<String, String> map = new HashMap<String, String>();
        ByteBuffer buffer = ByteBuffer.wrap(header);

        // Stops once fewer than four bytes remain; a field cut short inside a pair fails in
        // _decode with BufferUnderflowException.
        while (buffer.remaining() >= LENGTH_SIZE) {
            String key = _decode(buffer);
            String value = _decode(buffer);
            // A repeated key keeps the later value.
            map.put(key, value);
        }
        return map;
    }

    protected int _encode(int offset, String field) {
        int length = field.length();
        // One char above 255 switches the whole field to two bytes per char, and the length
        // written is then the byte count, twice the char count, which _decode halves again.
        if (!isAscIIStr(field)) {

            offset = writeAscIIFlag(false, offset);
            offset = writeSize(2 * length, offset);
            offset = writeContent(field, offset, false);
        } else {

            offset = writeAscIIFlag(true, offset);
            //要写入报文的,需要解析的属性大小
            offset = writeSize(length, offset);
            offset = writeContent(field, offset, true);
        }
        return offset;
    }

    private int writeAscIIFlag(boolean isAscII, int offset) {
        // Grows until offset+2 fits in container, so at least one byte stays free after the flag.
        while (offset + 1 > container.length - 1) {
            enlargeSelf();
        }
        if (isAscII) {
            // '0' marks one byte per char and '1' two; _decode treats any flag other than '1' as
            // one byte per char.
            container[offset] = (byte) '0';
        } else {
            container[offset] = (byte) '1';
        }
        offset += 1;
        return offset;
    }

    private boolean isAscIIStr(String str) {
        // Null counts as empty and therefore as one-byte text.
        str = (str != null) ? str : "";
        for (char c : str.toCharArray()) {
            // The limit is 255, not 127, so Latin-1 chars such as é (233) still take one byte
            // each.
            if (c > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the same map with no flag bytes and one byte per char, then a length of -1 (bytes FF
     * FF FF FF) that bytes2asciimap stops at. Example: {"k"="v"} gives 4+1+4+1+4 = 14 bytes.
     */
    public byte[] asciimap2bytes(Map pro) {
        int offset = 0;
        Iterator<String> iterator = pro.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            int key_length = key.length();
            offset = writeSize(key_length, offset);
            offset = writeContent(key, offset, true);
            String value = (String) pro.get(key);
            value = (value == null) ? "null" : value;
            int value_length = value.length();
            offset = writeSize(value_length, offset);
            offset = writeContent(value, offset, true);
        }
        offset = writeSize(-1, offset);
        byte[] header = new byte[offset];
        System.arraycopy(container, 0, header, 0, header.length);
        return header;
    }

    public HashMap bytes2asciimap(byte[] header) {
        HashMap<String, String> map = new HashMap<String, String>();
        ByteBuffer buffer = ByteBuffer.wrap(header);
        byte[] byte_temp = null;
        char[] char_temp = null;
        while (buffer.remaining() >= 2) {

            // A length of -1 is the end marker from asciimap2bytes; any other negative length, or
            // one past the remaining bytes, fails in checkLength before an array is allocated.
            int key_length = buffer.getInt();
            if (key_length == -1) {
                break;
            }
            checkLength(buffer, key_length);
            byte_temp = new byte[key_length];
            char_temp = new char[key_length];
            String key = getValue(buffer, key_length, byte_temp, char_temp, true);

            int value_length = checkLength(buffer, buffer.getInt());
            byte_temp = new byte[value_length];
            char_temp = new char[value_length];
            String value = getValue(buffer, value_length, byte_temp, char_temp, true);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Reads the flag byte, the length and then that many bytes; with flag '1' the length counts
     * bytes, so the char array holds length/2 chars.
     */
    protected String _decode(ByteBuffer buffer) {
        byte b = buffer.get();
        char flag = (char) b;
        int length = checkLength(buffer, buffer.getInt());
        byte[] byte_temp = new byte[length];
        String field;
        if (flag == '1') {
            char[] char_temp = new char[length / 2];
            field = getValue(buffer, length, byte_temp, char_temp, false);
        } else {
            char[] char_temp = new char[length];
            field = getValue(buffer, length, byte_temp, char_temp, true);

        }
        return field;
    }

    /**
     * Rejects a negative length or one larger than what is left before it sizes an array, so
     * corrupt input raises an exception instead of allocating the stated size.
     */
    private static int checkLength(ByteBuffer buffer, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid field length: " + length);
        }
        if (length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    /**
     * Returns the new offset; if the conversion throws, the trace is printed and the offset comes
     * back unchanged, so no content bytes are counted.
     */
    private int writeContent(String content, int offset, boolean ascii) {
        try {
            if (ascii)
                return toASCIIByte(content, offset);
            return toByte(content, offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offset;
    }

    /**
     * Grows until offset+5 fits, then stores the four big-endian bytes. Example: 258 is written as
     * 00 00 01 02.
     */
    private int writeSize(int length, int offset) {
        while (offset + LENGTH_SIZE > container.length - 1) {
            enlargeSelf();
        }
        byte[] intLen = IntByteConvertor.int2Byte(length);
        int count = offset;
        for (int i = 0; i < LENGTH_SIZE; i++) {
            container[count] = intLen[i];
            count++;
        }
        offset += LENGTH_SIZE;
        return offset;
    }

    private void enlargeSelf() {
        // Each call doubles once, which is why callers loop: one doubling may not cover a large
        // field.
        byte[] newContainer = new byte[container.length * 2];
        System.arraycopy(container, 0, newContainer, 0, container.length);
        container = newContainer;
    }

    /**
     * Reads size bytes into byte_temp, then turns them into size chars (one byte each) or size/2
     * chars (two bytes each). On an exception it prints the trace and returns null.
     */
    private String getValue(ByteBuffer buffer, int size, byte[] byte_temp, char[] char_temp, boolean ascii) {
        buffer.get(byte_temp, 0, size);
        try {
            if (ascii) {
                toASCIIChar(byte_temp, char_temp, size);
                return new String(char_temp, 0, size);
            }
            toChar(byte_temp, char_temp, size);
            return new String(char_temp, 0, size / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins each byte pair high byte first through bytes2Short; casting the short to char keeps
     * all 16 bits, so a char above 0x7FFF comes back intact even though the short is negative.
     */
    private int toChar(byte[] arrayOfByte, char[] arrayOfChar, int size) throws Exception {

        int charOffset = 0;
        int byteOffset = 0;
        // 转换到Unicode.操作步骤是去字节的前导后导组成一个新的16位字符
        while (byteOffset != size) {
            int charCurrentPosistion = charOffset++;
            byte firstByte = arrayOfByte[byteOffset++];
            byte secondByte = arrayOfByte[byteOffset++];

            byte[] cha = new byte[2];
            cha[0] = firstByte;
            cha[1] = secondByte;
            short byteValue = IntByteConvertor.bytes2Short(cha);
            arrayOfChar[charCurrentPosistion] = (char) (byteValue);
        }
        return charOffset;
    }

    private int toASCIIChar(byte[] arrayOfByte, char[] arrayOfChar, int size) throws Exception {

        int charOffset = 0;
        int byteOffset = 0;
        // 转换到ASCII.每个字节对应一个字符
        while (byteOffset != size) {
            int charCurrentPosistion = charOffset++;
            byte firstByte = arrayOfByte[byteOffset++];
            // Masking with 0xff keeps bytes 128 to 255 from becoming negative values: byte -23
            // becomes char 233.
            arrayOfChar[charCurrentPosistion] = (char) (firstByte & 0xff);
        }
        return charOffset;
    }

    /**
     * Needs 2*charLength bytes and writes each char high byte first, so 'a' (97) becomes 00 61;
     * chars below 255 take the branch that writes a zero high byte directly.
     */
    private int toByte(String str, int offset) {
        int charOff = 0;
        int charLength = str.length();
        while (charLength * 2 + offset > container.length - 1) {
            enlargeSelf();
        }
        for (; charOff < charLength; charOff++) {
            int i = str.charAt(charOff);
            if (i < 255) {
                container[offset++] = 0;
                container[offset++] = (byte) i;
            } else {
                byte[] charByte = IntByteConvertor.short2Bytes((short) i);
                container[offset++] = charByte[0];
                container[offset++] = charByte[1];
            }
        }
        return offset;
    }

    /**
     * One byte per char; a char of 256 or more is logged and not written.
     */
    private int toASCIIByte(String str, int offset) {
        int charOff = 0;
        int charLength = str.length();
        while (charLength + offset > container.length - 1) {
            enlargeSelf();
        }
        for (; charOff < charLength; charOff++) {
            int i = str.charAt(charOff);
            if (i < 256) {
                container[offset++] = (byte) i;
            } else {
                log.error("can not support char [" + (char) i);
            }

        }
        return offset;
    }

    /**
     * Prints the encoded bytes and the decoded map for a map with Chinese keys and values,
     * exercising the two-byte path by hand.
     */
    static class Tester {

        public static void main(String[] args) {
            testChinese();
        }

        private static void testChinese() {
            Map map = new HashMap();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < 60000; i++) {
                buffer.append("a");
            }
            map.put("aaaaaaaaaaaa", "bbbbbbbbbb");
            map.put("你好", "中国");
            map.put("你好啊", "中国");
            FormatHeaderUtil instance = FormatHeaderUtil.getInstance();
            byte[] header = instance.map2bytes(map);
            System.out.println(new String(header));
            Map map1 = instance.bytes2map(header);
            System.out.println(map1);
        }
    }

}
