/*
 * Extends the flagged map encoding to values of several types by turning each value into text and
 * appending a type code to its key. map2bytes writes key_code and the value text through the
 * inherited _encode. bytes2map decodes each pair, splits the code off after the last underscore,
 * maps it back to a type name through TYPE_ENCODE and parses the text into that type. String,
 * Integer, Double, Float, Date, BigDecimal and byte[] come back as their own types; any other
 * class is coded as other and comes back as a String.
 */
package com.dc.messageserver.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

/**
 * Description: map转换为byte的工具。
 * 本工具是扩展的，将原来工具中转换的字符串，拓展为转换对象类型的工具
 */
public class FormatHeaderUtilExt extends FormatHeaderUtil{

    /**
     * Maps a lower-cased class name to a five-digit code; both int and java.lang.integer map to
     * 00002, so a reverse lookup of that code may find either name.
     */
    private static final Properties TYPE_ENCODE = new Properties();
    private static final String ENCODE_STRING = "00001";
    private static final String ENCODE_INTEGER = "00002";
    private static final String ENCODE_DOUBLE = "00003";
    private static final String ENCODE_FLOAT = "00004";
    private static final String ENCODE_OTHER = "00005";
    private static final String ENCODE_DATE = "00006";
    private static final String ENCODE_BIGDECIMAL = "00007";
    private static final String ENCODE_BYTEARRAY = "00008";
    private static final String TYPE_INT = "int";
    private static final String TYPE_STRING = "java.lang.string";
    private static final String TYPE_INTEGER = "java.lang.integer";
    private static final String TYPE_DOUBLE = "java.lang.double";
    private static final String TYPE_FLOAT = "java.lang.float";
    private static final String TYPE_OTHER = "other";
    private static final String TYPE_DATE = "java.util.date";
    private static final String TYPE_BIGDECIMAL = "java.math.bigdecimal";
    private static final String TYPE_BYTEARRAY = "[b";
    /**
     * The text of Date.toString, in which dates travel.
     */
    private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";

    /**
     * Compared with String.hashCode of a lower-cased type name in the switch statements of
     * valueToString and getValue; a hash matching none of them falls to the default branch or, in
     * getValue, leaves the text as is.
     */
    private static final int HASHCODE_TYPE_INT = 104431;
    private static final int HASHCODE_TYPE_INTEGER = 573496714;
    private static final int HASHCODE_TYPE_DOUBLE = 1677420037;
    private static final int HASHCODE_TYPE_FLOAT = -498327128;
    private static final int HASHCODE_TYPE_STRING = 2111392325;
    private static final int HASHCODE_TYPE_DATE = 66528590;
    private static final int HASHCODE_TYPE_BIGDECIMAL = -768615125;
    private static final int HASHCODE_TYPE_BYTEARRAY = 2919;

    static {
        TYPE_ENCODE.put(TYPE_STRING,ENCODE_STRING);
        TYPE_ENCODE.put(TYPE_INT, ENCODE_INTEGER);
        TYPE_ENCODE.put(TYPE_INTEGER, ENCODE_INTEGER);
        TYPE_ENCODE.put(TYPE_DOUBLE, ENCODE_DOUBLE);
        TYPE_ENCODE.put(TYPE_FLOAT, ENCODE_FLOAT);
        TYPE_ENCODE.put(TYPE_OTHER, ENCODE_OTHER);
        TYPE_ENCODE.put(TYPE_DATE, ENCODE_DATE);
        TYPE_ENCODE.put(TYPE_BIGDECIMAL, ENCODE_BIGDECIMAL);
        TYPE_ENCODE.put(TYPE_BYTEARRAY, ENCODE_BYTEARRAY);

    }


    /**
     * New instance per call, each with its own container.
     */
    public static  FormatHeaderUtilExt getInstance() {
        return new FormatHeaderUtilExt();
    }


    /**
     * 复写map2bytes，增加类型编码
     * @param pro
     * @return
     */
    public synchronized byte[] map2bytes(Map pro) {
        // The method is synchronized because every call reuses the instance's container from
        // offset 0, and two threads on one instance would otherwise write into the same buffer.
        int offset = 0;
        Iterator<String> iterator = pro.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = pro.get(key);
            // Null becomes the String "null", so it is coded 00001 and decodes as that text, not
            // as null.
            obj = (obj == null) ? "null" : obj;
            String valueTypeName = obj.getClass().getName();
            // Example: key amount with a Double becomes amount_00003; a Long, absent from
            // TYPE_ENCODE, becomes amount_00005, and its text 5 decodes as a String.
            key = decorateKey(key, obj, valueTypeName);
            String value = valueToString(obj, valueTypeName);
            offset = _encode(offset, key);
            offset = _encode(offset, value);
        }
        byte[] header = new byte[offset];
        System.arraycopy(container, 0, header, 0, header.length);
        return header;
    }

    private String valueToString(Object obj, String valueTypeName) {
        // byte[] is read as UTF-8 text and a Date is formatted with DATE_PATTERN; every other
        // value goes through String.valueOf, so a Double 1.0 is written as 1.0.
        int hashcode = valueTypeName.toLowerCase().hashCode();
        String value = "";
        switch (hashcode){
            case HASHCODE_TYPE_BYTEARRAY:
                try {
                    value = new String((byte[]) obj, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case HASHCODE_TYPE_DATE:
                // Written in GMT, which every reader parses as GMT, whatever its own zone.
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                value = format.format((Date) obj);
                break;
            default:
                value = String.valueOf(obj);
        }
        return value;
    }


    /**
     * Appends _ and the code without changing the key, so underscores already in it survive: a_b
     * holding a String becomes a_b_00001.
     */
    String decorateKey(String key, Object value, String valueTypeName) {
        StringBuilder decoratedKey = new StringBuilder(key);
        //获取对值的类型进行编码,返回编码值
        String encode = getTypeEncode(valueTypeName);
        //拼接key与类型编码值
        decoratedKey.append("_").append(encode);
        return decoratedKey.toString();
    }

    /**
     * 返回值类型值的编码
     * @param valueType
     * @return
     */
    private String getTypeEncode(String valueType) {
        //默认为其他类型
        String encode = ENCODE_OTHER;
        // Class names are mixed case and the table holds lower-case names, so java.lang.String is
        // looked up as java.lang.string.
        String lowerCase = valueType.toLowerCase();
        String encodeDefine = TYPE_ENCODE.getProperty(lowerCase);
        if(encodeDefine != null){
            encode = encodeDefine;
        }
        return encode;
    }


    /**
     * Scans TYPE_ENCODE for the first name with this code; an unknown code yields other, which
     * getValue leaves as text.
     */
    private String getValueType(String encode) {
        //默认为其他类型
        String type = TYPE_OTHER;
        Set<Map.Entry<Object,Object>> entrySet = TYPE_ENCODE.entrySet();
        for (Map.Entry<Object,Object> entry : entrySet) {
            String type_encode = (String) entry.getValue();
            if(encode.equals(type_encode)){
                type = (String) entry.getKey();
                break;
            }
        }
        return type;
    }

    @Override
    public HashMap bytes2map(byte[] header) {
        HashMap<String, String> map = new HashMap<String, String>();
        ByteBuffer buffer = ByteBuffer.wrap(header);

        // Same loop as the inherited reader, but each pair goes through put so the value comes
        // back typed.
        while (buffer.remaining() >= LENGTH_SIZE) {
            String key = _decode(buffer);
            String value = _decode(buffer);
            put(key, value, map);
        }
        return map;
    }

    /**
     * Splits at the last underscore, taking the code from the tail and the key from the head:
     * price_00007 gives key price and type java.math.bigdecimal. With no underscore, lastIndex is
     * -1 and the final substring throws StringIndexOutOfBoundsException.
     */
    void put(String decorateKey, String value, Map map) {
        String key = decorateKey;
        int lastIndex = decorateKey.lastIndexOf("_");
        //获取值类型分段
        String typeEncode = key.substring(lastIndex + 1,key.length());
        //decode
        String valueType = getValueType(typeEncode);
        //根据类型转换值
        Object retvalue =  getValue(value, valueType);
        //获取键分段
        key = key.substring(0,lastIndex);
        map.put(key,retvalue);
    }

    Object getValue(String value, String valueType){
        Object returnValue = value;
        // Text that does not parse as the stated type throws, for example NumberFormatException
        // from Integer.parseInt; other has no case here and stays a String.
        switch (valueType.toLowerCase().hashCode()){
            case HASHCODE_TYPE_BIGDECIMAL:
                returnValue = new BigDecimal(value);
                break;
            case HASHCODE_TYPE_BYTEARRAY:
                try {
                    returnValue = value.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case HASHCODE_TYPE_DATE:
                // Dates travel as Date.toString text, so milliseconds are lost. A zone name is
                // read as the reader's own zone first, then as any zone of that name; text this
                // pattern does not read goes to the Date constructor.
                try {
                    returnValue = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(value);
                } catch (ParseException e) {
                    returnValue = new Date(value);
                }
                break;
            case HASHCODE_TYPE_STRING:
                returnValue = value;
                break;
            // Both names that share code 00002 parse to Integer, so it does not matter which one
            // getValueType returned.
            case HASHCODE_TYPE_INT:
            case HASHCODE_TYPE_INTEGER:
                returnValue = Integer.parseInt(value);
                break;
            case HASHCODE_TYPE_DOUBLE:
                returnValue = Double.parseDouble(value);
                break;
            case HASHCODE_TYPE_FLOAT:
                returnValue = Float.parseFloat(value);
                break;
        }
        return returnValue;
    }



    /**
     * Round-trips a mixed map; the 196608-char value alone needs 196613 bytes, so container ends
     * at 327680 bytes after five doublings from 10240.
     */
    public static void main(String[] args) {
        FormatHeaderUtilExt util = FormatHeaderUtilExt.getInstance();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 196608; i++) {
            buffer.append("a");
        }
        HashMap pro = new HashMap();
        pro.put("中文",buffer.toString());
        pro.put("b", "2");
        pro.put("type",1.0);
        pro.put("date",new Date());
        pro.put("ddd", new BigDecimal(112.33));
        pro.put("wwww", "ddddddddd".getBytes());
        byte[] map2bytes = util.map2bytes(pro);
        HashMap map = util.bytes2map(map2bytes);
        System.out.println(map);
        System.out.println(map.get("type").getClass());
        System.out.println(map.get("中文").toString().length());
        System.out.println(map.get("ddd").getClass());
        System.out.println(map.get("wwww").getClass());
        System.out.println(new String((byte[])map.get("wwww")));
    }
}
