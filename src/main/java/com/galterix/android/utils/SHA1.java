/*
 * Hashes strings with SHA-1 into 40-character uppercase hex, optionally re-hashing the hex text a
 * given number of times. Input is checked against a stored hash by comparing those strings.
 */
package com.galterix.android.utils;

import java.security.MessageDigest;
import java.util.Locale;

public class SHA1 {

	public static String getSHA1ofStr(String origString) {
		String origSHA1 = null;
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			// getBytes uses the platform default charset; any failure leaves the result null.
			byte[] result = sha1.digest(origString.getBytes());
			origSHA1 = byteArray2HexStr(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return origSHA1;
	}

	private static String byteArray2HexStr(byte[] bs) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bs) {
			sb.append(byte2HexStr(b));
		}
		return sb.toString();
	}

	private static String byte2HexStr(byte b) {
		int n = b;
		// Masks negative bytes to 0..255 before splitting them into two hex digits: byte -1
		// becomes 255, giving "F" and "F".
		if (n < 0) {
			n = b & 0xff;
		}
		String hexStr = new StringBuilder().append(
				Integer.toHexString(n / 16))
				.append(Integer.toHexString(n % 16)).toString();
		return hexStr.toUpperCase(Locale.US);
	}

	public static String getSHA1ofStr(String origString, int times) {
		String sha1 = getSHA1ofStr(origString);
		// Each round hashes the previous hex string; times of 1 or less give a single hash.
		for (int i = 0; i < times - 1; i++) {
			sha1 = getSHA1ofStr(sha1);
		}
		return sha1;
	}
	
	/**
	 * check if the user input string and the stored string are the same
	 * @param inputStr
	 * @param SHA1Code
	 * @return
	 */
	public static boolean verifyPassword(String inputStr, String SHA1Code) {
		return getSHA1ofStr(inputStr).equals(SHA1Code);
	}
	
	public static boolean verifyPassword(String inputStr, String SHA1Code, int times) {
		return getSHA1ofStr(inputStr, times).equals(SHA1Code);
	}

}
