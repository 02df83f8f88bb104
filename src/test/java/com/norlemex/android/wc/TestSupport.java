package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.pellator.android.swiper.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderKeys;
import standin.ServerStandIn;

/** What the job tests share: the server stand-in, the reader and the screens as a user meets them. */
public final class TestSupport {
	private TestSupport() {}

	/** The stand-in's verified merchants (password 123456) and their bound readers. */
	public static final String AISHUA_PHONE = "13900000001", AISHUA_KSN = "1000000000000009";
	public static final String MPOS2_PHONE = "13900000002", MPOS2_KSN = "2000000000000009";
	public static final String MPOS3_PHONE = "13900000003", MPOS3_KSN = "3000000000000009";
	public static final String PASSWORD = "123456";

	/** A fresh server stand-in on the app's port; external storage mounted; no reader. */
	public static ServerStandIn startServer(long sessionTimeoutMs) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String k : new String[] { "reader.model", "reader.ksn", "reader.card", "reader.pin" })
			System.clearProperty(k);
		return new ServerStandIn(RuntimeEnvironment.getApplication().getResources()
				.getInteger(R.integer.message_http_port_release), sessionTimeoutMs);
	}

	/** Runs the main looper until cond holds (the app's worker threads run meanwhile). */
	public static void waitFor(String what, BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next toast and returns its text. */
	public static String toast(long ms) {
		ShadowToast.reset();
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null, ms);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Puts the reader in the jack (the headset-plug broadcast). */
	public static void plug(String model, String ksn) {
		System.setProperty("reader.model", model);
		System.setProperty("reader.ksn", ksn);
		headset(1);
	}

	public static void unplug() {
		System.clearProperty("reader.model");
		headset(0);
	}

	private static void headset(int state) {
		Intent i = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The card the next swipe reads, and the PIN typed on an MPOS pad (null: none). */
	public static void card(String card, String pin) {
		System.setProperty("reader.card", card);
		if (pin == null)
			System.clearProperty("reader.pin");
		else
			System.setProperty("reader.pin", pin);
	}

	/** The screen that from started last, created and resumed, after checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Stores the reader's base key on this phone, as registration does for an AISHUA reader. */
	public static void storeBaseKey(String phone, String password, String ksn) {
		ItronPOS pos = ItronPOS.getPOSEncrypt(RuntimeEnvironment.getApplication(), phone);
		pos.init(ksn, password, ReaderKeys.hex(ReaderKeys.baseKey(ksn)));
		pos.close();
	}

	/** Signs in from the launcher with phone and password, as a user types them. */
	public static LoginActivity typeSignIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.log_id)).setText(phone);
		((EditText) login.findViewById(R.id.log_password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Signs a verified merchant in (base key stored first for AISHUA) and opens the home menu. */
	public static ManagerActivity signIn(String phone, String ksn) {
		storeBaseKey(phone, PASSWORD, ksn);
		LoginActivity login = typeSignIn(phone, PASSWORD);
		waitFor("the login session", () -> HttpManager.getLoginSession() != null
				&& shadowOf(login).peekNextStartedActivity() != null, 10000);
		return next(login, ManagerActivity.class);
	}
}
