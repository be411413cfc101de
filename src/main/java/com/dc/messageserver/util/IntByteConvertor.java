/*
 * Converts ints, shorts, longs and doubles to bytes and back. The int, short and long methods use
 * big-endian order, most significant byte first, and each array-returning variant wraps the one
 * that writes into a given array at an offset. The double pair instead stores the least
 * significant byte first, so its bytes match only each other.
 */
package com.dc.messageserver.util;

/**
 * Describe:byte字节工具
 */
public class IntByteConvertor {
    private static final int SHORT_LENGTH = 2;
    private static final int INT_LENGTH = 4;
    private static final int LONG_LENGTH = 8;
    public static void int2Byte(int intValue, byte[] b, int offset) {
        for (int i = 0; i < INT_LENGTH; i++) {
            // Shifts each byte down from the top: 258 gives 00 00 01 02, and -1 gives FF FF FF FF.
            b[offset + i] = (byte) ((intValue >> (8 * (3 - i))) & 0xFF);
        }
    }

    public static byte[] int2Byte(int intValue) {
        byte[] b = new byte[INT_LENGTH];
        int2Byte(intValue, b, 0);
        return b;
    }

    public static int byte2Int(byte[] b) {
        return byte2Int(b, 0);
    }

    public static int byte2Int(byte[] b, int offset) {
        int intValue = 0;
        for (int i = 0; i < INT_LENGTH; i++) {
            // The 0xFF mask stops sign extension, so byte FF adds 255 shifted rather than -1; FF
            // FF FF FF sums back to -1 through int overflow.
            intValue += (b[offset + i] & 0xFF) << (8 * (3 - i));
        }
        return intValue;   
    }
    
    public static void short2Bytes(short shortValue, byte[] b, int offset){
        b[offset] =  (byte) ((shortValue & 0xff00) >> 8);
        b[offset + 1] =  (byte) (shortValue & 0xff);
    }
    
    public static byte[] short2Bytes(short shortValue) {
        byte[] b = new byte[SHORT_LENGTH];
        short2Bytes(shortValue, b, 0);
        return b;
    }
    
    public static short bytes2Short(byte[] b, int offset) {
        // Adds 256 to a negative byte to get its unsigned value: 0x12, 0x34 give 0x1234, and FF,
        // FF give 65535, cast to the short -1.
        return (short) (((b[offset] < 0 ? (int) b[offset] + 256 : (int) b[offset]) << 8) + 
                  (b[offset + 1] < 0 ? (int) b[offset + 1] + 256 : (int) b[offset + 1]));
    }
    
    public static short bytes2Short(byte[] b) {
        return bytes2Short(b, 0);
    }
    
    public static void long2Bytes(long longValue, byte[] b, int offset) {
        for (int i = 0; i < LONG_LENGTH; i++) {
            b[offset + i] = (byte) (longValue >> (8 * (7 - i)));
        }
    }
    
    public static byte[] long2Bytes(long longValue) {
        byte[] b = new byte[LONG_LENGTH];
        long2Bytes(longValue, b, 0);
        return b;
    }
    
    public static long bytes2Long(byte[] bb, int offset) {
        long value = 0;
        for (int i = 0; i < LONG_LENGTH; i++) {
            value |= ((long) (bb[i + offset] & 0xff)) << (8 * (7 - i));
        }
        return value;
    }
    
    public static long bytes2Long(byte[] bb) {
        return bytes2Long(bb, 0);
    }
    
    public static byte[] doubleToByte(double d) {
        byte[] b = new byte[8];
        long l = Double.doubleToLongBits(d);
        for (int i = 0; i < b.length; i++) {
            // byteValue keeps the low eight bits and the shift brings the next byte down, so b[0]
            // holds the lowest byte.
            b[i] = new Long(l).byteValue();
            l = l >> 8;
        }
        return b;
    }
    

    public static double byteToDouble(byte[] Array, int Pos) {
        long accum = 0;
        // Reassembles the low byte first, the reverse of bytes2Long, to match doubleToByte.
        accum = Array[Pos + 0] & 0xff;
        accum |= (long) (Array[Pos + 1] & 0xff) << 8;
        accum |= (long) (Array[Pos + 2] & 0xff) << 16;
        accum |= (long) (Array[Pos + 3] & 0xff) << 24;
        accum |= (long) (Array[Pos + 4] & 0xff) << 32;
        accum |= (long) (Array[Pos + 5] & 0xff) << 40;
        accum |= (long) (Array[Pos + 6] & 0xff) << 48;
        accum |= (long) (Array[Pos + 7] & 0xff) << 56;
        return Double.longBitsToDouble(accum);
    }

    public static double byteToDouble(byte[] Array) {
        return byteToDouble(Array, 0);
    }
    

    /**
     * Prints the round trip of 1.2313 through doubleToByte and byteToDouble.
     */
    public static void main(String []args) {
        System.out.println(byteToDouble(doubleToByte(1.2313)));
    }
}
