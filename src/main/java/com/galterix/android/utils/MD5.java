/*
 * Hashes the string's UTF-8 bytes with MD5 and returns upper-case hex through IsoUtil.byte2hex.
 * Both checked exceptions become IllegalStateException, because the Java platform must support MD5
 * and UTF-8.
 */
package com.galterix.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/** @return the MD5 of the UTF-8 bytes, 32 upper-case hex digits */
	public static String getMD5ofStr(String s) {
		try {
			return IsoUtil.byte2hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
