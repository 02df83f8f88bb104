/*
 * Stand-in, not the real thing: the secrets that each stand-in reader carries and that the maker's
 * server knows. Shared by the reader stand-ins (com.itron.*) and the server stand-in
 * (standin.ServerStandIn). The keys are derived from the reader's KSN.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ReaderKeys {
	private ReaderKeys() {}

	/** The reader's base key (16 bytes), the one the server hands out under getKekFromKsn(ksn). */
	public static byte[] baseKey(String ksn) {
		return md5("basekey:" + ksn);
	}

	/** The key an AISHUA reader encrypts its tracks under (16 bytes). */
	public static byte[] trackKey(String ksn) {
		return md5("trackkey:" + ksn);
	}

	/** Two-key triple DES, ECB, no padding; data is a multiple of 8 bytes. */
	public static byte[] tdes(byte[] data, byte[] key16, boolean encrypt) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key16, 0, k, 0, 16);
			System.arraycopy(key16, 0, k, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hex of the first 4 bytes of the key's encryption of 8 zero bytes. */
	public static String checkValue(byte[] key16) {
		return hex(tdes(new byte[8], key16, true)).substring(0, 8);
	}

	/** Clear track data: "card=exp" in ASCII, zero-padded to a multiple of 8 bytes. */
	public static byte[] track(String card, String exp) {
		byte[] a = (card + "=" + exp).getBytes(StandardCharsets.US_ASCII);
		byte[] t = new byte[(a.length + 7) / 8 * 8];
		System.arraycopy(a, 0, t, 0, a.length);
		return t;
	}

	/** Card number of a clear track made by {@link #track}. */
	public static String cardOf(byte[] track) {
		String s = new String(track, StandardCharsets.US_ASCII);
		int i = s.indexOf('=');
		return i < 0 ? null : s.substring(0, i);
	}

	/** ISO 9564 format 0 PIN block, clear (8 bytes). */
	public static byte[] pinBlock(String pin, String card) {
		StringBuilder b1 = new StringBuilder().append('0').append(pin.length()).append(pin);
		while (b1.length() < 16) b1.append('F');
		int len = card.length();
		byte[] p = unhex(b1.toString());
		byte[] a = unhex("0000" + card.substring(len - 13, len - 1));
		for (int i = 0; i < 8; i++) p[i] ^= a[i];
		return p;
	}

	/** PIN of a clear PIN block for that card, or null when the block is malformed. */
	public static String pinOf(byte[] block, String card) {
		int len = card.length();
		byte[] a = unhex("0000" + card.substring(len - 13, len - 1));
		byte[] p = block.clone();
		for (int i = 0; i < 8; i++) p[i] ^= a[i];
		String h = hex(p);
		int n = h.charAt(1) - '0';
		if (h.charAt(0) != '0' || n < 4 || n > 12) return null;
		return h.substring(2, 2 + n);
	}

	/** The POS MAC of hex data under a 16-byte key, as 16 hex digits (the app's HttpManager.getMAC). */
	public static String mac(byte[] key, String hexData) {
		byte[] data = unhex(hexData);
		int len = (data.length + 7) / 8 * 8;
		byte[] d = new byte[len];
		System.arraycopy(data, 0, d, 0, data.length);
		byte[] block = new byte[8];
		for (int i = 0; i < len; i += 8)
			for (int j = 0; j < 8; j++) block[j] ^= d[i + j];
		byte[] h = hex(block).getBytes(StandardCharsets.US_ASCII);
		byte[] left = new byte[8], right = new byte[8];
		System.arraycopy(h, 0, left, 0, 8);
		System.arraycopy(h, 8, right, 0, 8);
		byte[] m = tdes(left, key, true);
		for (int j = 0; j < 8; j++) m[j] ^= right[j];
		m = tdes(m, key, true);
		return hex(hex(m).substring(0, 8).getBytes(StandardCharsets.US_ASCII));
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x & 0xff));
		return s.toString();
	}

	/** Hex to bytes; an odd length is padded with a trailing 0. */
	public static byte[] unhex(String h) {
		if (h.length() % 2 != 0) h = h + "0";
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
