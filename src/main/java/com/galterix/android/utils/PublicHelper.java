/*
 * Stateless static helpers shared across screens. Some check and format strings, some build and
 * show the package's dialogs, some derive key material from a KSN with MD5 and DES.TDES, and some
 * load, swap and free bitmaps or convert lengths with the screen's metrics. Each method works only
 * from its arguments and system resources.
 */
package com.galterix.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.galterix.android.dialog.AlertDialogBuilderWrapper;
import com.galterix.android.dialog.CustomProgressDialog;

import java.io.File;
import java.security.MessageDigest;

public class PublicHelper {
	/** Debug builds skip checks; this build is not one. */
	public static final boolean isDebug = false;

	public static boolean isEmptyString(String s) {
		// A string of only whitespace also counts as empty.
		return s == null || s.trim().length() == 0;
	}

	/** Keeps head and tail characters, masks the rest: ("6222021234567890", 6, 4, 'X') gives "622202XXXXXX7890". */
	public static String getMaskedString(String s, int head, int tail, char mask) {
		StringBuilder sb = new StringBuilder(s);
		// Masks indexes head through length-tail-1. When head+tail reaches the length nothing is
		// masked; for example, ("1234", 3, 2) comes back unchanged.
		for (int i = head; i < s.length() - tail; i++)
			sb.setCharAt(i, mask);
		return sb.toString();
	}

	public static CustomProgressDialog getProgressDialog(Context ctx, CharSequence title, CharSequence msg,
			boolean indeterminate, boolean cancelable) {
		return getProgressDialog(ctx, title, msg, indeterminate, cancelable, null);
	}

	public static CustomProgressDialog getProgressDialog(Context ctx, CharSequence title, CharSequence msg,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener listener) {
		// CustomProgressDialog creates a Handler, so this must run on a thread with a Looper. The
		// dialog is already showing when it is returned, so callers only need to dismiss it.
		CustomProgressDialog d = new CustomProgressDialog(ctx);
		d.setTitle(title);
		d.setMessage(msg);
		d.setIndeterminate(indeterminate);
		d.setCancelable(cancelable);
		// The five-argument overload passes null here, which leaves the dialog with no cancel
		// listener.
		d.setOnCancelListener(listener);
		d.show();
		return d;
	}

	public static AlertDialogBuilderWrapper getAlertDialogBuilder(Context ctx) {
		return new AlertDialogBuilderWrapper(ctx);
	}

	/** The key that encrypts a reader's base key in transit: the MD5 of its KSN. */
	public static byte[] getKekFromKsn(String ksn) {
		try {
			// Always 16 bytes, which DES.TDES expands to K1 K2 K1.
			return MessageDigest.getInstance("MD5").digest(ksn.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the first 4 bytes of the key's encryption of 8 zero bytes, in hex; null for a bad key */
	public static String getCheckValue(byte[] key) {
		// Encrypts one all-zero 8-byte block and keeps the first 8 hex digits, which are 4 bytes.
		// A key that TDES fails on gives null.
		byte[] c = DES.TDES(new byte[8], key, true);
		return c == null ? null : IsoUtil.byte2hex(c).substring(0, 8);
	}

	/** @return false when interrupted */
	public static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			// Catching the exception cleared the interrupt flag, so this sets it again for the
			// caller's thread to see.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** @return the image file decoded, or null when there is none */
	public static Bitmap getLocalBitmap(String path) {
		if (path == null || !new File(path).exists())
			return null;
		// decodeFile itself returns null for a file it cannot decode.
		return BitmapFactory.decodeFile(path);
	}

	/** Shows bm (null clears) and recycles the bitmap the view showed before. */
	public static void setImageBitmapOf(ImageView view, Bitmap bm) {
		// Takes the old drawable before the swap so the view never draws a recycled bitmap. The
		// identity check stops the same bitmap passed twice from being recycled.
		Drawable d = view.getDrawable();
		view.setImageBitmap(bm);
		if (d instanceof BitmapDrawable) {
			Bitmap old = ((BitmapDrawable) d).getBitmap();
			if (old != null && old != bm && !old.isRecycled())
				old.recycle();
		}
	}

	/** Groups of four digits: "6222021234567890" gives "6222 0212 3456 7890". */
	public static String makeReadableBankCard(String card) {
		StringBuilder sb = new StringBuilder();
		// A length that is not a multiple of 4 leaves a short last group: "12345" gives "1234 5".
		for (int i = 0; i < card.length(); i += 4) {
			if (i > 0)
				sb.append(' ');
			sb.append(card, i, Math.min(i + 4, card.length()));
		}
		return sb.toString();
	}

	/** @return true when s is not empty and every character is a Chinese one */
	public static boolean isChineseStr(String s) {
		if (isEmptyString(s))
			return false;
		for (int i = 0; i < s.length(); i++) {
			Character.UnicodeBlock b = Character.UnicodeBlock.of(s.charAt(i));
			// Besides the two CJK blocks, the middle dot '·' is accepted. Anything else, including
			// Latin letters and spaces, fails.
			if (b != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
					&& b != Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A && s.charAt(i) != '·')
				return false;
		}
		return true;
	}

	/** A length given for a 160 dpi screen, in pixels of this screen, scaled by the mean of its x and y densities. */
	public static int fixInchSquare2px(float value) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Scales by the geometric mean of xdpi and ydpi over 160. On a 320 x 320 dpi screen, 10
		// gives 20 pixels.
		return Math.round(value * (float) Math.sqrt(dm.xdpi * dm.ydpi) / DisplayMetrics.DENSITY_DEFAULT);
	}
}
