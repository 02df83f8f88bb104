/*
 * Tests the reader check on ChooseModelActivity and the activation screen it leads to for an
 * unactivated reader. chooseReader opens the model screen for a chosen model, TestSupport.plug
 * feeds in a simulated reader, and waitStarted and open follow the screen the check starts.
 * swapReader and plugAndRead poll the app's commander state to learn when the driver has let a
 * reader go or read a new one. The test server is stopped and replaced to exercise the network
 * failure path.
 */
package com.norlemex.android.wc;

import static com.norlemex.android.wc.TestSupport.chooseReader;
import static com.norlemex.android.wc.TestSupport.open;
import static com.norlemex.android.wc.TestSupport.tap;
import static com.norlemex.android.wc.TestSupport.type;
import static com.norlemex.android.wc.TestSupport.waitFor;
import static com.norlemex.android.wc.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galterix.basedevice.supplicant.lib.BaseDeviceController;
import com.galterix.basedevice.supplicant.lib.ICommand;
import com.pellator.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** The reader check (job 5) and the activation it leads to (job 6, refused: the licence check). */
@RunWith(RobolectricTestRunner.class)
public class ReaderCheckTest extends ServerTest {

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void refusedOrFailedCheckShowsWhyAndTitleButtonChecksAgain() throws Exception {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.mpos_1);
		ChooseModelActivity c = choose.get();
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN); // bound to a merchant already
		// A reader that is already bound is refused with its reason in the hint, and the title
		// button becomes a visible re-check button.
		waitFor("the refusal", () -> text(c, R.id.choose_hint).equals("该刷卡器已绑定账户"), 10000);
		assertEquals("重新验证", text(c, R.id.title_submit));
		assertTrue(c.findViewById(R.id.title_submit).isShown());

		// With the server stopped, swapping the reader triggers a new check that fails; the longer
		// wait leaves time for the connection to fail.
		server.stop(); // the server does not answer
		swapReader(c, "AISHUA", "1000000000000002");
		waitFor("the failure", () -> text(c, R.id.choose_hint).equals("网络连接失败，请检查网络"), 20000);
		assertNull(shadowOf(c).peekNextStartedActivity());
		// A new server on the release port answers the re-check started from the title button,
		// which then starts the phone check.
		server = new ServerStandIn(c.getResources().getInteger(R.integer.message_http_port_release), 600000);
		tap(c.findViewById(R.id.title_submit));
		waitStarted(choose, 10000);
		open(choose, VerifyPhoneActivity.class);
	}

	@Test
	public void mpos2ChosenByHandGoesOnToPhoneCheckWhichTakesOnlyTheCheckedReader() {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.mpos_2);
		TestSupport.plug("MPOS2", "2000000000000001");
		waitStarted(choose, 10000);
		VerifyPhoneActivity phone = open(choose, VerifyPhoneActivity.class).get();
		ImageView indicator = (ImageView) phone.findViewById(R.id.icon_indicator);
		// The indicator shows ind_2_plugged once the phone screen has taken the reader that was
		// checked on the model screen.
		waitFor("the reader taken", () -> shadowOf(indicator.getDrawable()).getCreatedFromResId()
				== R.drawable.ind_2_plugged, 10000);
		// another reader of the same model: its KSN differs from the one checked
		plugAndRead(phone, "2000000000000002");
		// A second MPOS2 reader with another KSN is treated as unplugged.
		assertEquals(R.drawable.ind_2_unplugged, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		assertFalse(phone.isPlugged());
		plugAndRead(phone, "2000000000000001");
		assertEquals(R.drawable.ind_2_plugged, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		assertTrue(phone.isPlugged());
	}

	/** Takes the reader out (waiting until the driver lets it go) and plugs the one given. */
	private static void swapReader(ItronBaseActivity screen, String model, String ksn) {
		// The commander is read before unplugging, so the same object is polled for its state.
		ICommand reader = screen.getMainApp().getCommander();
		TestSupport.unplug();
		// Plugging waits until the driver reports DEVICE_STATE_UNLOADED for the old reader.
		waitFor("the reader let go", () -> reader.getDeviceState() == BaseDeviceController.DEVICE_STATE_UNLOADED,
				10000);
		TestSupport.plug(model, ksn);
	}

	/** Swaps the MPOS2 reader for the one with that KSN and waits until the screen has its answer. */
	private static void plugAndRead(ItronBaseActivity screen, String ksn) {
		swapReader(screen, "MPOS2", ksn);
		ICommand reader = screen.getMainApp().getCommander();
		// Done when the driver is loaded and the first KSN it reports is the one just plugged.
		waitFor("the reader read", () -> reader.getDeviceState() == BaseDeviceController.DEVICE_STATE_LOADED
				&& ksn.equals(reader.getKsn()[0]), 10000);
		// Running the main looper's pending work lets the screen handle the new reader before the
		// caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unactivatedReaderGoesToActivationWhichTheServerRefuses() throws Exception {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.mpos_1);
		TestSupport.plug("AISHUA", "9000000000000001");
		waitStarted(choose, 10000);
		VerifyKSNActivity v = open(choose, VerifyKSNActivity.class).get();
		// The unactivated reader's KSN is shown on the activation screen.
		assertEquals("9000000000000001", text(v, R.id.verify_ksn_hint2));
		EditText[] box = { v.findViewById(R.id.serial_number1), v.findViewById(R.id.serial_number2),
				v.findViewById(R.id.serial_number3), v.findViewById(R.id.serial_number4) };
		// Each box stays disabled until the one before it is filled.
		assertFalse(box[1].isEnabled());
		type(v, R.id.serial_number1, "12G4"); // not hex: refused
		// Text with a non-hex character is dropped entirely, while hex letters are upper-cased.
		assertEquals("", box[0].getText().toString());
		type(v, R.id.serial_number1, "12ab");
		assertEquals("12AB", box[0].getText().toString());
		// Filling the first box enables the second and moves the focus to it.
		assertTrue(box[1].isEnabled() && box[1].isFocused());
		box[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		box[1].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertTrue(box[0].isFocused()); // delete in an empty box goes back
		type(v, R.id.serial_number2, "0000");
		type(v, R.id.serial_number3, "0000");
		type(v, R.id.serial_number4, "0000");
		// With 12AB in the first box and zeros in the rest, the code fails the screen's own check
		// and no submit is shown.
		assertEquals("十六位激活码有误，请检查", text(v, R.id.verify_serial_hint)); // the pre-check
		assertFalse(v.findViewById(R.id.title_submit).isShown());

		// a code that passes the pre-check: the server decides, and refuses every activation
		type(v, R.id.serial_number1, "0000");
		// All zeros passes that check and asks the user to tap the title button.
		assertEquals("请点击【验证】，验证激活码", text(v, R.id.verify_serial_hint));
		ShadowToast.reset();
		tap(v.findViewById(R.id.title_submit));
		waitFor("the refusal", () -> "激活码不存在".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The server leaves the reader not activated, and no screen starts.
		assertFalse(record("readers", "ksn", "9000000000000001").getBoolean("activated"));
		assertNull(shadowOf(v).peekNextStartedActivity());
	}
}
