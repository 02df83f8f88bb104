/*
 * Shared date formats and the hex and byte-array helpers used for keys, digests and check values.
 */
package com.galterix.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class IsoUtil {
	/** the day in the daily history path */
	public static final SimpleDateFormat DATE = new SimpleDateFormat("yyyyMMdd", Locale.US);
	/** times as the server sends them */
	public static final SimpleDateFormat DATETIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	/** times as people read them */
	public static final SimpleDateFormat MANDATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/** Hex to bytes; an odd length gets a trailing 0; null for null (a key that did not decrypt). */
	public static byte[] hex2byte(String hex) {
		if (hex == null)
			return null;
		// "ABC" becomes "ABC0", which gives bytes 0xAB and 0xC0. A pair that is not hex throws
		// NumberFormatException.
		if (hex.length() % 2 != 0)
			hex = hex + "0";
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String byte2hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		return sb.toString().toUpperCase(Locale.US);
	}

	public static String hexString(byte[] b) {
		return byte2hex(b);
	}

	/** a XOR b, as long as a. */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = (byte) (a[i] ^ (i < b.length ? b[i] : 0));
		return r;
	}

	/** A copy of len bytes, cut or padded with zeros. */
	public static byte[] trim(byte[] b, int len) {
		byte[] r = new byte[len];
		// {1,2} trimmed to 4 gives {1,2,0,0}; trimmed to 1 it gives {1}.
		System.arraycopy(b, 0, r, 0, Math.min(len, b.length));
		return r;
	}
}
