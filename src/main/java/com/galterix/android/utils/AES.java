/*
 * Encrypts and decrypts text with AES/ECB/PKCS5Padding. The key is the first 16 bytes of the
 * SHA-256 of a key string, so any string gives an AES-128 key. Ciphertext travels as Base64
 * without line breaks.
 */
package com.galterix.android.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	private static SecretKeySpec keyOf(String key) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		// Bytes 0-15 of the 32-byte digest. The same string always gives the same key.
		return new SecretKeySpec(d, 0, 16, "AES");
	}

	/** @return Base64 of the AES encryption of text under a key made from the string key */
	public static String encryptTrack(String text, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, keyOf(key));
			return Base64.encodeToString(c.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the text, or null when the key is wrong */
	public static String decryptTrack(String text, String key) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, keyOf(key));
			// Any failure here returns null, including a padding error after a wrong key or input
			// that is not Base64.
			return new String(c.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
