package com.galterix.android.http;

import android.content.Context;

import com.galterix.android.utils.IsoUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the keys that protect the base key stored on this phone.
 */
public class POSNative {
	private MessageDigest digest;

	public POSNative(Context ctx) {
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the key made from the password and the key-encryption key */
	public String getNativeK(String passwd, String kek) {
		return deriveKey(passwd + "\u0000" + kek);
	}

	/** @return the key made from the key-encryption key alone (no password known) */
	public String getSimpleK(String kek) {
		return deriveKey(kek);
	}

	private synchronized String deriveKey(String s) {
		try {
			return IsoUtil.byte2hex(digest.digest(s.getBytes("UTF-8")));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void releaseNative() {
		digest = null;
	}
}
