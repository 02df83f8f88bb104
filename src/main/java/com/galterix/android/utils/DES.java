/*
 * Runs raw 8-byte blocks through DESede and reports any failure as null.
 */
package com.galterix.android.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DES {
	/**
	 * Triple DES, ECB, no padding. A 16-byte key is used as K1 K2 K1, an 8-byte key as single DES.
	 * @return null when the data or key does not fit
	 */
	public static byte[] TDES(byte[] data, byte[] key, boolean encrypt) {
		try {
			// k[i] takes key[i mod length], so a 16-byte key gives K1 K2 K1 and an 8-byte key
			// gives K1 K1 K1. An empty key throws inside the try, so the method returns null.
			byte[] k = new byte[24];
			for (int i = 0; i < 24; i++)
				k[i] = key[i % key.length];
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
