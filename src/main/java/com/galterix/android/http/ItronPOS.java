/*
 * Keeps a base key AES-encrypted in a SharedPreferences file private to one phone number, and uses
 * it at login to recover the session key. Both the file name and the entry names are MD5 hashes,
 * written through HashedEditor and read through has and get. The key sits under BASEKEY when
 * encrypted with a password-derived key, or under RESETPWD with a key built from the KSN alone,
 * and KSNCHANGE selects what initWK does next. init, initAfterKsnChange, reset and setPwdChange
 * move between these states.
 */
package com.galterix.android.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galterix.android.utils.AES;
import com.galterix.android.utils.DES;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.MD5;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItronPOS extends POSNative {
	private SharedPreferences sp;
	private static final String TAG = "ItronPOS";

	private ItronPOS(Context ctx, String md5) {
		super(ctx);
		sp = ctx.getApplicationContext().getSharedPreferences(md5,
				Context.MODE_PRIVATE);
	}

	/**
	 * The file name is the MD5 of the phone, so each phone number gets its own store.
	 */
	public static ItronPOS getPOSEncrypt(Context ctx, String phone) {
		String md5 = MD5.getMD5ofStr(phone);
		return new ItronPOS(ctx, md5);
	}

	private final static int KEY_TAIL = 14; // 密钥尾数取14位

	/**
	 * These names pass through pMD5 before reaching the file, so only their hashes appear there as
	 * keys.
	 */
	final public String BASEKEY = "`qwc"; // partial baseK
	final public String RESETPWD = "c(ve"; // fixBaseK for reset
	final public String KSNCHANGE = "v$5"; // ksn change saved in app

	/**
	 * Password state: the base key is encrypted under getNativeK of the password and the KSN tail,
	 * the reset entry is emptied, and KSNCHANGE is false.
	 */
	public void init(String ksnNo, String passwd, String baseK) {
		String kek = StrTail(ksnNo, KEY_TAIL);
		new HashedEditor(sp.edit()).put(BASEKEY, pAES(baseK, getNativeK(passwd, kek)))
				.put(KSNCHANGE, "false").put(RESETPWD, "").commit();
	}

	public void initAfterKsnChange(String ksnNo, String baseK) {
		if (PublicHelper.isDebug)
			Log.i(TAG, "init after ksn change");
		String kek = StrTail(ksnNo, KEY_TAIL);
		// BASEKEY is emptied and the key is stored under a KSN-only key with KSNCHANGE true, so
		// the next initWK that passes the check re-encrypts it under the login password.
		new HashedEditor(sp.edit()).put(BASEKEY, "")
				.put(KSNCHANGE, "true")
				.put(RESETPWD, pAES(baseK, getSimpleK(kek))).commit();
	}

	// call me after ksn is changed and reset password
	public void reset(String ksnNo, String baseK) throws IllegalStateException {
		// Writes the same entries as initAfterKsnChange but with KSNCHANGE false, which makes
		// initWK flag resetPswd instead of restoring the password state itself.
		Log.i(TAG, "init basekey after reset password");
		String kek = StrTail(ksnNo, KEY_TAIL);
		new HashedEditor(sp.edit()).put(BASEKEY, "").put(KSNCHANGE, "false")
				.put(RESETPWD, pAES(baseK, getSimpleK(kek))).commit();
	}

	/**
	 * Returns false if an argument is empty or neither entry holds a key; otherwise it decrypts
	 * with the old password, or with the KSN-only key when BASEKEY is empty, and stores the key
	 * under newPwd.
	 */
	public boolean setPwdChange(String oldPwd, String newPwd,
			String ksnNo) {
		boolean ret = false;
		if (!PublicHelper.isEmptyString(oldPwd)
				&& !PublicHelper.isEmptyString(newPwd)
				&& !PublicHelper.isEmptyString(ksnNo)) {
			String kek = StrTail(ksnNo, KEY_TAIL);
			String mi = getPOSDecrypt(BASEKEY);
			String k;
			if (mi == null || mi.length() == 0) {
				mi = getPOSDecrypt(RESETPWD);
				if (mi != null && mi.length() > 0) {
					k = getSimpleK(kek);
				} else {
					return ret;
				}
			} else {
				k = getNativeK(oldPwd, kek);
			}
			String ming = dAES(mi, k);
			mi = pAES(ming, getNativeK(newPwd, kek));
			new HashedEditor(sp.edit()).put(BASEKEY, mi).put(RESETPWD, "")
					.put(KSNCHANGE, "false").commit();
			ret = true;
		}
		return ret;
	}
	
	public void setIgnorePasswordChange(){
		// With KSNCHANGE true, a key held under RESETPWD is moved back to the password state by
		// initWK instead of flagging resetPswd.
		new HashedEditor(sp.edit()).put(KSNCHANGE, "true").commit();
	}

	public String getPOSDecrypt(String key) {
		// Returns the stored text unchanged, or null when the hashed entry is missing.
		return !has(key) ? null : get(key);
	}

	/**
	 * After this, sp is null, so any later read or write on this instance throws
	 * NullPointerException.
	 */
	public void close() {
		sp = null;
		releaseNative();
	}

	/**
	 * Each put hashes the key; commit writes synchronously and drops the editor, so one
	 * HashedEditor serves a single commit.
	 */
	private class HashedEditor {
		private SharedPreferences.Editor edit;

		public HashedEditor(SharedPreferences.Editor ed) {
			edit = ed;
		}

		public HashedEditor put(String key, String val) {
			edit.putString(pMD5(key), val);
			return this;
		}

		public void commit() {
			edit.commit();
			edit = null;
		}
	}

	/**
	 * Pads on the left with x when the string is short: 12345 with length 14 gives xxxxxxxxx12345.
	 */
	private String StrTail(String str, int length) {
		int len = str.length();
		String tail = "";
		for (int i = 0; i < length; i++) {
			int index = len - i - 1;
			if (index >= 0) {
				tail = str.charAt(index) + tail;
			} else {
				tail = "x" + tail;
			}
		}
		return tail;
	}

	private String pAES(String plain, String key) {
		return AES.encryptTrack(plain, key);
	}

	private String dAES(String cipher, String key) {
		return AES.decryptTrack(cipher, key);
	}

	private String pMD5(String key) {
		return MD5.getMD5ofStr(key);
	}

	private boolean has(String key) {
		String s = pMD5(key);
		return sp.contains(s) && sp.getString(s, null) != null;
	}

	private String get(String key) {
		return sp.getString(pMD5(key), null);
	}
	
	public POSSession initWK(JSONObject json,String mAccount,String mPasswd) throws JSONException
	{
		// The session is keyed by the id stored by HttpManager.execute; a missing JSON field
		// throws JSONException after the session already exists.
		final POSSession session = HttpManager.createLoginSession();
		boolean real, allSubmitted;
		session.put("account", mAccount);
		session.put("initWK", false);
		session.put("resetPswd", false);
		
		String status = json.getString("status");
		real = allSubmitted = true;
		// real needs all four VERIFIED and isInReview needs all four SUBMITTED: status 2222 gives
		// real true, and 1111 gives isInReview true.
		for (int i = 0; i < 4; i++) {
			session.put(StatusString[i], Status.parseAt(status, i));
			// 所有项均通过时为true
			real = real && session.get(StatusString[i]) == Status.VERIFIED;
			// 所有项均已提交待审核时为true，代表in_review
			allSubmitted = allSubmitted && session.get(StatusString[i]) == Status.SUBMITTED;
		}
		session.put("isInReview", allSubmitted);

		String ksnNo = json.getString("ksnNo");
		session.put("ksnNo", ksnNo);
		session.put("nextReqNo", json.getInt("nextReqNo"));
		session.put("name", json.getString("name"));
		session.put("serialType", json.getString("serialType"));
		// Upper-casing with Locale.US keeps the lookup independent of the device locale; an
		// unknown model throws before any key is set.
		String detailModel = json.getString("model").toUpperCase(Locale.US);
        Model.MODEL mod = Model.MODEL.getMODFromDetailModel(detailModel);
        if (mod == null) {
            throw new IllegalArgumentException("No such model found");
        }
        session.put("mod",mod.toString());
        session.put("detailModel",detailModel);
        String sKeyMi = json.getString("sessionKey");
        String ch1 = json.getString("keyCheck");
        // In this path the encrypted key, joined with keyCheck, goes three times to setTMK, and
        // sessionKey is never put into the session.
        if(ksnNo != null && mod.isBaseKeyInFirmware()){
            String k = sKeyMi + ch1;
            String[] keys = {k,k,k};
            mod.getInstance().setTMK(ksnNo, keys);
            session.put("initWK", true);
            session.put("real", real);
            if (real) {
                session.put("cardTail", json.getString("cardTail"));
                session.put("transferRule", json.getJSONObject("argument"));
            }
        } else {
        	if (mAccount == null || mPasswd == null || ksnNo == null) {
				throw new IllegalArgumentException("Fatal error when get WK");
        	}
        	String sKeyMing = null;
			// Skipped when nothing was ever written under BASEKEY, which leaves initWK false and
			// stores no sessionKey.
			if (getPOSDecrypt(BASEKEY) != null) {
				// 用 ksnNo 后14位作为密钥加密密钥
				String kek = StrTail(ksnNo, KEY_TAIL);
				String M, mi, s;
				boolean pendingKSNChange = false;
				mi = getPOSDecrypt(BASEKEY);
				s = "";
				if (mi.length() == 0) {
					mi = getPOSDecrypt(RESETPWD);
					if (mi != null && mi.length() > 0) {
						String isKSNChg = getPOSDecrypt(KSNCHANGE);
						if ("false".equals(isKSNChg)) {
							session.put("resetPswd", true);
						} else {
							pendingKSNChange = true;
						}
						s = getSimpleK(kek);
					}
				} else {
					s = getNativeK(mPasswd, kek);
				}
				M = dAES(mi, s);
				byte[] baseKey = IsoUtil.hex2byte(M);
				byte[] sessionk = IsoUtil.hex2byte(sKeyMi);
				// false selects the opposite direction to getPIN's encrypting TDES call; the
				// result is kept only if its check value equals keyCheck, otherwise initWK stays
				// false.
				sessionk = DES.TDES(sessionk, baseKey, false);
				if (sessionk != null) {
					sKeyMing = IsoUtil.byte2hex(sessionk);
					String ch2 = PublicHelper
							.getCheckValue(sessionk);
					if (ch1.equalsIgnoreCase(ch2)) {
						if (pendingKSNChange) { //在 login 一次后进行内部还原
							if (PublicHelper.isDebug) {
								Log.d(TAG, "restore complex baseK");
							}
							init(ksnNo, mPasswd, M);
						}
						session.put("initWK", true);
					} else {
						sKeyMing = null;
					}
				}
			}

			// sessionKey is stored only when real is true, so otherwise getPIN throws and getMAC
			// returns null.
			session.put("real", real);
			if (real) {
				session.put("cardTail", json.getString("cardTail"));
				session.put("transferRule", json.getJSONObject("argument"));
				if (sKeyMing != null) {
					session.put("sessionKey", sKeyMing);
				}
			}
        }
		return session;
	}
	
	public enum Status {
		UNSUBMIT, SUBMITTED, INVALID, VERIFIED;
		/**
		 * Maps by character, not by ordinal: '2' is VERIFIED and '3' INVALID, although the enum
		 * lists INVALID first; null, a string too short for the index, or any other character
		 * throws.
		 */
		public static Status parseAt(String status, int index) {
			if (status == null || status.length() <= index) {
				throw new IllegalArgumentException("Status format wrong for "
						+ status);
			}
			char s = status.charAt(index);
			switch (s) {
			case '0':
				return UNSUBMIT;
			case '1':
				return SUBMITTED;
			case '2':
				return VERIFIED;
			case '3':
				return INVALID;
			default:
				throw new IllegalArgumentException("Status unkown for "
						+ status);
			}
		}
	}

	public static String[] StatusString = { "realStatus", "merchantStatus",
		"accountStatus", "signatureStatus" };
}
