/*
 * Drives two merchant registrations end to end under Robolectric: one with the reader model chosen
 * by hand, one with the reader found automatically. Each test plugs a reader, passes the phone
 * check and signs the agreement. It then hands the form to register, which submits it and only
 * then delivers a location, because the screen holds the request until the phone knows its place.
 * Afterwards the server's account record for the number is checked for KSN, status and position,
 * and signIn proves the new password reaches the home menu.
 */
package com.norlemex.android.wc;

import static com.norlemex.android.wc.TestSupport.chooseReader;
import static com.norlemex.android.wc.TestSupport.locate;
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

import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.HttpManager;
import com.pellator.android.swiper.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A new merchant registers from the launcher's register button, then signs in (jobs 5, 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTest {

	/** Fills the form, submits, finds the place and waits until the register screen closes. */
	private void register(ActivityController<RegisterActivity> reg, String name, String password) throws Exception {
		RegisterActivity r = reg.get();
		type(r, R.id.reg_username, name);
		type(r, R.id.first_pwd_reg, password);
		type(r, R.id.second_pwd_reg, password);
		// Submitting does not send at once: the test waits up to 5 s for a CustomProgressDialog to
		// be showing, the sign that the screen is waiting for a location.
		tap(r.findViewById(R.id.reg_submit));
		waitFor("the wait for a location", () -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		// The number is read from the screen rather than passed in, so the check below covers
		// whichever number the phone check filled in.
		String mobile = ((TextView) r.findViewById(R.id.reg_phone)).getText().toString();
		assertNull(account(mobile)); // nothing is sent before the phone knows its place
		// These coordinates reach the account as "31.23,121.47", as the first test asserts.
		locate(LocationManager.NETWORK_PROVIDER, 31.23, 121.47); // the network provider's fix
		waitFor("the registration", r::isFinishing, 20000);
		// isFinishing only marks the screen as finishing; the controller takes it through the rest
		// of its lifecycle before sign-in opens new screens.
		reg.pause().stop().destroy();
	}

	/** The new merchant signs in from the launcher and reaches the home menu. */
	private void signIn(String mobile, String password) {
		LoginActivity login = TestSupport.typeSignIn(mobile, password);
		// Sign-in answers asynchronously, so the test polls up to 10 s for the next started screen
		// and then requires it to be ManagerActivity.
		waitFor("the home menu", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		TestSupport.next(login, ManagerActivity.class);
		// initWK must be true in the login session, the same flag a plain sign-in sets in
		// SignInTest.
		assertTrue(HttpManager.getLoginSession().getBoolean("initWK"));
	}

	@Test
	public void aishuaChosenByHandRegistersWithSignatureAndSignsIn() throws Exception {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.mpos_1);
		TestSupport.plug("AISHUA", "1000000000000001");
		// The reader is plugged after the model screen opens; waitStarted then waits up to 10 s
		// for that screen to move on.
		waitStarted(choose, 10000);
		ActivityController<RegisterActivity> reg = TestSupport.verifyPhone(open(choose, VerifyPhoneActivity.class),
				server, "13800000011");
		assertEquals("13800000011", ((TextView) reg.get().findViewById(R.id.reg_phone)).getText().toString());
		// Submit stays disabled until the agreement is signed, which signAgreement does next.
		assertFalse(reg.get().findViewById(R.id.reg_submit).isEnabled());
		TestSupport.signAgreement(reg);
		assertTrue(((CheckBox) reg.get().findViewById(R.id.reg_agreement)).isChecked());
		register(reg, "赵六", "abc123");

		JSONObject a = account("13800000011");
		// The stored KSN is the one of the reader plugged above.
		assertEquals("1000000000000001", a.getString("ksn"));
		assertEquals("0001", a.getString("status")); // the agreement signature arrived
		assertEquals("31.23,121.47", a.getString("position"));
		signIn("13800000011", "abc123");
	}

	/** A GSM SMS-DELIVER PDU carrying text in UCS-2. */
	private static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0); // no SMSC
		b.write(0x04); // SMS-DELIVER
		b.write(from.length());
		b.write(0x81);
		// Phone digits go out as swapped semi-octets, so an odd count is padded with F: "123"
		// becomes "123F", its pairs are written as 0x21 and 0xF3, and the length byte written
		// above stays 3, the count before padding.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2)
			b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		b.write(0); // PID
		b.write(0x08); // UCS-2
		for (int x : new int[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x23 })
			b.write(x); // time stamp
		// UTF-16BE gives two bytes per character, and the user-data length byte is this octet
		// count; write keeps only the low eight bits, so text over 127 characters would not fit.
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		b.write(ud.length);
		b.write(ud, 0, ud.length);
		return b.toByteArray();
	}

	@Test
	public void mposFoundAutomaticallyRegistersWithSmsCodeFilledInAndSignsIn() throws Exception {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.btn_auto);
		TestSupport.plug("MPOS3", "3000000000000001");
		waitStarted(choose, 20000);
		ActivityController<VerifyPhoneActivity> phone = open(choose, VerifyPhoneActivity.class);
		type(phone.get(), R.id.reg_veri_phone, "15800000022");
		tap(phone.get().findViewById(R.id.reg_veri_fetch));
		// The code is not read from the screen: the test polls the server up to 10 s until it has
		// made one for this number, then builds the message text around it with the app's name.
		waitFor("the SMS code", () -> server.smsCode("15800000022") != null, 10000);
		String sms = "您的注册验证码：" + server.smsCode("15800000022") + "【"
				+ RuntimeEnvironment.getApplication().getString(R.string.app_name) + "】";
		// The pdus extra is an Object[] holding one raw PDU per message part, here a single part.
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("10690000", sms) });
		// the system sends it, holding BROADCAST_SMS
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		// Sent as an ordered broadcast with no receiver permission, so the app's SMS receiver gets
		// it as it would from the system.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(i, null);
		// The verify screen moving on, with no code typed by the test, shows the code was taken
		// from the message.
		waitStarted(phone, 10000);
		ActivityController<RegisterActivity> reg = open(phone, RegisterActivity.class);
		TestSupport.signAgreement(reg);
		register(reg, "钱七", "Pass1234");

		JSONObject a = account("15800000022");
		assertEquals("3000000000000001", a.getString("ksn"));
		assertEquals("0000", a.getString("status")); // an MPOS3 reader sends no signature
		signIn("15800000022", "Pass1234");
	}
}
