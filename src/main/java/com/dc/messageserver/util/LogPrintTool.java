/*
 * Renders bytes as two-digit uppercase hex, space-separated, 16 per line; null gives "null".
 */
package com.dc.messageserver.util;

/**
 * 日志输出工具，将字节以十六进制打印，每行16个字节
 */
public class LogPrintTool {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String printToHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3 + bytes.length / 16 + 1);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(i % 16 == 0 ? '\n' : ' ');
			}
			// The mask drops sign extension, so (byte)0xFF prints as "FF".
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]);
			sb.append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}
}
