/*
 * Stand-in, not the real MPOS reader SDK: its byte and hex helpers.
 */
package com.itron.android.ftf;

public class Util {
	/** Bytes of a hex string. */
	public static byte[] HexToBin(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Upper-case hex of len bytes from off. */
	public static String BinToHex(byte[] data, int off, int len) {
		StringBuilder s = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			s.append(toHex(data[i]));
		return s.toString();
	}

	/** The digits of BCD bytes, two a byte. */
	public static String BcdToString(byte[] bcd) {
		StringBuilder s = new StringBuilder(bcd.length * 2);
		for (byte b : bcd)
			s.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
		return s.toString();
	}

	/** Two upper-case hex digits of a byte. */
	public static String toHex(byte b) {
		return String.format("%02X", b & 0xff);
	}
}
