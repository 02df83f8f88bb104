/*
 * Drives the app's screens in Robolectric tests the way a user would, against a ServerStandIn and
 * against readers that the CSwiper and CommandController classes simulate from the system
 * properties reader.model, reader.ksn, reader.card and reader.pin. Every wait goes through
 * waitFor, which keeps idling the main looper so that results posted by the app's worker threads
 * get delivered. Moving between screens always takes the Intent the previous screen started and
 * builds the next activity from it, so each step depends on the one before it having actually
 * started a screen. A test calls startServer first, because it clears the reader properties. It
 * then plugs a reader and sets the card and location before starting a payment.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.request.KeepAliveRequest;
import com.pellator.android.swiper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderKeys;
import standin.ServerStandIn;

/** What the job tests share: the server stand-in, the reader and the screens as a user meets them. */
public final class TestSupport {
	private TestSupport() {}

	/** The stand-in's verified merchants (password 123456) and their bound readers. */
	public static final String AISHUA_PHONE = "13900000001", AISHUA_KSN = "1000000000000009";
	/**
	 * The KSN in each pair is the one to pass to plug and signIn with that merchant's phone. MPOS2
	 * and MPOS3 are also the only reader.model values CommandController accepts.
	 */
	public static final String MPOS2_PHONE = "13900000002", MPOS2_KSN = "2000000000000009";
	public static final String MPOS3_PHONE = "13900000003", MPOS3_KSN = "3000000000000009";
	public static final String PASSWORD = "123456";

	/** A fresh server stand-in on the app's port; external storage mounted; no reader. */
	public static ServerStandIn startServer(long sessionTimeoutMs) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The reader settings are JVM-wide properties that the simulated readers read on every
		// call, so without this a plug, card or PIN from an earlier test would carry into this
		// one.
		for (String k : new String[] { "reader.model", "reader.ksn", "reader.card", "reader.pin" })
			System.clearProperty(k);
		return new ServerStandIn(RuntimeEnvironment.getApplication().getResources()
				.getInteger(R.integer.message_http_port_release), sessionTimeoutMs);
	}

	/** Waits until the server refuses a keep-alive on the app's session; returns that keep-alive. */
	public static KeepAliveRequest serverDropped() {
		// One request object is polled over and over, and the one returned is the same object
		// whose last request() came back false. An exception fails the test at once instead of
		// being retried.
		KeepAliveRequest hello = new KeepAliveRequest();
		waitFor("the server to drop the session", () -> {
			try {
				return !hello.request();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 5000);
		return hello;
	}

	/** Runs the main looper until cond holds (the app's worker threads run meanwhile). */
	public static void waitFor(String what, BooleanSupplier cond, long ms) {
		// The looper is idled before cond is checked, so callbacks already posted count. cond is
		// checked before the deadline, so a condition met on the last pass still succeeds. fail
		// throws, which ends the loop.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				// A short sleep gives the app's background threads time to advance between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next toast and returns its text. */
	public static String toast(long ms) {
		// Clearing first means that only a toast shown after this call can end the wait.
		ShadowToast.reset();
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null, ms);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Puts the reader in the jack (the headset-plug broadcast). */
	public static void plug(String model, String ksn) {
		// The properties are set before the broadcast so that receivers handling the plug already
		// find the reader.
		System.setProperty("reader.model", model);
		System.setProperty("reader.ksn", ksn);
		headset(1);
	}

	public static void unplug() {
		// Only the model is cleared. With no model, CSwiper reports no device and
		// CommandController throws, whatever KSN is left set.
		System.clearProperty("reader.model");
		headset(0);
	}

	private static void headset(int state) {
		// The broadcast is sticky, so a receiver registered later still gets the last plug state.
		// Idling delivers it to receivers already registered.
		Intent i = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The card the next swipe reads, and the PIN typed on an MPOS pad (null: none). */
	public static void card(String card, String pin) {
		System.setProperty("reader.card", card);
		// A null PIN removes the property, so a PIN set earlier can't carry over. With reader.pin
		// absent, CommandController returns no PIN block.
		if (pin == null)
			System.clearProperty("reader.pin");
		else
			System.setProperty("reader.pin", pin);
	}

	/** The screen that from started last, created and resumed, after checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity consumes the Intent, so a second call for the same start fails
		// the assertNotNull. Unlike open, from is left resumed.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Stores the reader's base key on this phone, as registration does for an AISHUA reader. */
	public static void storeBaseKey(String phone, String password, String ksn) {
		// The key stored is ReaderKeys.baseKey(ksn), the same base key CommandController encrypts
		// work keys under.
		ItronPOS pos = ItronPOS.getPOSEncrypt(RuntimeEnvironment.getApplication(), phone);
		pos.init(ksn, password, ReaderKeys.hex(ReaderKeys.baseKey(ksn)));
		pos.close();
	}

	/** Signs in from the launcher with phone and password, as a user types them. */
	public static LoginActivity typeSignIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.log_id)).setText(phone);
		((EditText) login.findViewById(R.id.log_password)).setText(password);
		// This returns right after the click without waiting for the server, so callers do their
		// own waiting.
		login.findViewById(R.id.login).performClick();
		return login;
	}

	/** Signs a verified merchant in (base key stored first for AISHUA) and opens the home menu. */
	public static ManagerActivity signIn(String phone, String ksn) {
		// The base key is stored for every reader model, not only AISHUA.
		storeBaseKey(phone, PASSWORD, ksn);
		LoginActivity login = typeSignIn(phone, PASSWORD);
		// Both conditions are required because the session can exist before the next screen
		// starts. Peeking leaves the Intent for next to consume.
		waitFor("the login session", () -> HttpManager.getLoginSession() != null
				&& shadowOf(login).peekNextStartedActivity() != null, 10000);
		return next(login, ManagerActivity.class);
	}

	/** The screen that from started last, opened as Android does: from leaves the front first. */
	public static <T extends Activity> org.robolectric.android.controller.ActivityController<T> open(
			org.robolectric.android.controller.ActivityController<?> from, Class<T> cls) {
		Intent i = shadowOf(from.get()).getNextStartedActivity();
		assertNotNull("no screen started from " + from.get().getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// The order follows Android's lifecycle: the old screen pauses, the new one is created and
		// resumed, and only then is the old one stopped. It is destroyed only if it called finish.
		from.pause();
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		from.stop();
		if (from.get().isFinishing())
			from.destroy();
		return c;
	}

	/** Waits until the screen has started another one. */
	public static void waitStarted(org.robolectric.android.controller.ActivityController<?> c, long ms) {
		// Peeking rather than taking leaves the started Intent for open or next.
		waitFor("a screen started from " + c.get().getClass().getSimpleName(),
				() -> shadowOf(c.get()).peekNextStartedActivity() != null, ms);
	}

	/** Taps the field (it takes the focus) and types the text. */
	public static void type(Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		// Only a visible, enabled field is typed into. Focus is set on both the view and the
		// shadow before the text changes, so the app sees this field as focused when its text
		// watchers run.
		org.junit.Assert.assertTrue(e.isShown() && e.isEnabled());
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);
		e.setText(text);
	}

	/** Taps a view that a user can tap (shown, enabled), then lets the main looper run. */
	public static void tap(android.view.View v) {
		// performClick alone would also click hidden or disabled views, which a user couldn't tap.
		org.junit.Assert.assertTrue("not shown", v.isShown());
		org.junit.Assert.assertTrue("not enabled", v.isEnabled());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** From the launcher's register button: the reader check screen, the reader chosen by its button. */
	public static org.robolectric.android.controller.ActivityController<ChooseModelActivity> chooseReader(int button) {
		org.robolectric.android.controller.ActivityController<LoginActivity> login =
				Robolectric.buildActivity(LoginActivity.class).setup();
		tap(login.get().findViewById(R.id.log_register));
		org.robolectric.android.controller.ActivityController<ChooseModelActivity> choose =
				open(login, ChooseModelActivity.class);
		tap(choose.get().findViewById(button));
		return choose;
	}

	/** Asks for the SMS code, types the one the server stand-in sent and goes on to the register screen. */
	public static org.robolectric.android.controller.ActivityController<RegisterActivity> verifyPhone(
			org.robolectric.android.controller.ActivityController<VerifyPhoneActivity> phone, ServerStandIn server,
			String mobile) {
		type(phone.get(), R.id.reg_veri_phone, mobile);
		tap(phone.get().findViewById(R.id.reg_veri_fetch));
		waitFor("the SMS code", () -> server.smsCode(mobile) != null, 10000);
		type(phone.get(), R.id.reg_veri_no, server.smsCode(mobile));
		tap(phone.get().findViewById(R.id.reg_veri_submit));
		waitStarted(phone, 10000);
		return open(phone, RegisterActivity.class);
	}

	/** Draws a stroke on the signature pad. */
	public static void draw(android.view.View pad) {
		// All three events share the down time t and come 40 ms apart, tracing a stroke from
		// (20,20) through (90,60) to (160,30). That puts at least one segment on the pad.
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 90, 60, 0));
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, 160, 30, 0));
	}

	/** Ticks the register screen's agreement box and signs: the box is ticked when the signature comes back. */
	public static void signAgreement(
			org.robolectric.android.controller.ActivityController<RegisterActivity> reg) {
		tap(reg.get().findViewById(R.id.reg_agreement));
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click start the signature screen.
		shadowOf(Looper.getMainLooper()).idle();
		// The Intent is peeked before open consumes it, so receiveResult can later match it to the
		// request.
		Intent request = shadowOf(reg.get()).peekNextStartedActivityForResult().intent;
		org.robolectric.android.controller.ActivityController<SignatureActivity> sign =
				open(reg, SignatureActivity.class);
		draw(sign.get().findViewById(R.id.signature_draw));
		tap(sign.get().findViewById(R.id.upload_ticket));
		org.junit.Assert.assertTrue(sign.get().isFinishing());
		// This reproduces Android's return path: the finishing signature screen pauses, the
		// register screen restarts, gets onActivityResult before onResume, and the signature
		// screen is stopped and destroyed afterwards.
		sign.pause();
		reg.restart();
		shadowOf(reg.get()).receiveResult(request, shadowOf(sign.get()).getResultCode(),
				shadowOf(sign.get()).getResultIntent());
		reg.resume();
		sign.stop().destroy();
	}

	/** A GPS fix for the phone: a payment waits for the location. */
	public static void locate() {
		locate(LocationManager.GPS_PROVIDER, 39.9, 116.4);
	}

	/** A fix for the phone from that provider. */
	public static void locate(String provider, double latitude, double longitude) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// Accuracy, time and elapsed realtime are all set, which together with the provider makes
		// the Location complete as Android's Location.isComplete counts it. Both clocks read now,
		// so the fix is dated at the time of the call.
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** Taps the screen's number pad: digits, '#' the function key (the point, or the PIN's OK), '<' delete. */
	public static void pad(Activity a, String keys) {
		ViewGroup pad = a.findViewById(R.id.num_pad);
		for (char c : keys.toCharArray()) {
			// Digits 1 to 9 fill rows 0 to 2 left to right: '5' gives row (5-1)/3 = 1 and column
			// (5-1)%3 = 1, the middle key. Every other key is on row 3: '#' in column 0, '0' in
			// column 1, and any other character in column 2, the delete key. No looper idle
			// happens between keys.
			ViewGroup row = (ViewGroup) pad.getChildAt(c >= '1' && c <= '9' ? (c - '1') / 3 : 3);
			int col = c >= '1' && c <= '9' ? (c - '1') % 3 : c == '#' ? 0 : c == '0' ? 1 : 2;
			row.getChildAt(col).performClick();
		}
	}

	/** Taps a button (AlertDialog.BUTTON_POSITIVE...) of the dialog shown last. */
	public static void answer(int which) {
		// Idling lets the app's click handler results run before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the home menu's entry (0 payment, 1 balance, 2 history) and opens its screen. */
	public static <T extends Activity> ActivityController<T> open(ManagerActivity home, int entry, Class<T> cls) {
		GridView grid = home.findViewById(R.id.manager_grid);
		// The grid's child index, position and id are all given as entry, so entries are assumed
		// to lie in that order. Unlike the controller form of open, home is not paused.
		grid.performItemClick(grid.getChildAt(entry), entry, entry);
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/**
	 * Opens the payment screen with the reader plugged, types the amount (pad keys) and taps the trade
	 * button; a reader that can't print first has the card holder sign (a PNG, as SignatureActivity
	 * returns it). The swipe then starts: set the card (and the location) before.
	 */
	public static ReceiptActivity startPayment(ManagerActivity home, String amountKeys) throws IOException {
		// The order matters: the notice is dismissed, the trade button has to be enabled by the
		// reader first, and the amount is keyed in before the focused view is recorded and the
		// button clicked.
		ActivityController<ReceiptActivity> rc = open(home, 0, ReceiptActivity.class);
		ReceiptActivity receipt = rc.get();
		answer(AlertDialog.BUTTON_POSITIVE); // the notice
		Button trade = receipt.findViewById(R.id.receipt_submit);
		waitFor("the reader", trade::isEnabled, 10000);
		pad(receipt, amountKeys);
		// Robolectric's getCurrentFocus gives only what a test set: the focused view, as on a phone
		shadowOf(receipt).setCurrentFocus(receipt.getWindow().getDecorView().findFocus());
		trade.performClick();
		if (!receipt.mDevice.isDevicePrintable()) {
			answer(AlertDialog.BUTTON_POSITIVE); // the holder signs
			// Pausing reproduces the screen going to the background while the holder signs.
			rc.pause();
			// as while the holder signs: the screen has let the reader go before it comes back
			waitFor("the reader let go", () -> receipt.getMainApp().getCommander().getDeviceState() == 0, 10000);
			// A blank 300×150 PNG is written into the app's files directory, and its path is
			// returned under the EXTRA key.
			File png = new File(receipt.getFilesDir(), "signature.png");
			Bitmap b = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The signature request's Intent is consumed here, and the result is delivered before
			// resume, as Android does.
			shadowOf(receipt).receiveResult(shadowOf(receipt).getNextStartedActivity(), Activity.RESULT_OK,
					new Intent().putExtra("EXTRA", png.getPath()));
			rc.resume();
		}
		return receipt;
	}

	/** A payment that succeeds: the voucher screen it opens. */
	public static ConsumeActivity pay(ManagerActivity home, String amountKeys, String card, String pin)
			throws IOException {
		// For an AISHUA reader the PIN is typed on the screen's pad, because CSwiper never reads
		// reader.pin. For MPOS readers it goes into reader.pin for the reader's own pad.
		boolean screenPad = "AISHUA".equals(System.getProperty("reader.model"));
		card(card, screenPad ? null : pin);
		locate();
		ReceiptActivity receipt = startPayment(home, amountKeys);
		if (screenPad) {
			View frame = receipt.findViewById(R.id.password_frame);
			waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
			// The closing '#' is the pad's OK key for the PIN.
			pad(receipt, pin + "#");
		}
		// The longer 20 s wait covers the swipe, the server's answer and the start of the voucher
		// screen. next then consumes that Intent.
		waitFor("the voucher", () -> shadowOf(receipt).peekNextStartedActivity() != null, 20000);
		return next(receipt, ConsumeActivity.class);
	}
}
