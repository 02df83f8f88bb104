/*
 * Converts reader data between byte arrays and upper-case hex text, two digits per byte.
 */
package com.prilero.palmpay.hwabstract;

/**
 * Hex conversions for the reader's command and response bytes.
 */
public class Convert {

	/** Upper-case hex of the bytes, two digits each; null for null. */
	public static String bytesToHexString(byte[] src) {
		if (src == null)
			return null;
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// The high nibble comes first. The & 0x0f removes sign extension: byte 0xFF >> 4 is
			// -1, masked to 15, so it gives "FF".
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString().toUpperCase();
	}

	/** Bytes of a hex string, two digits a byte (either case). */
	public static byte[] hexStringToByte(String hex) {
		// With an odd length the last digit is dropped ("ABC" gives one byte, 0xAB); a non-hex
		// pair throws NumberFormatException from parseInt.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
