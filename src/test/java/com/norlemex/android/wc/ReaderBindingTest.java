/*
 * Covers replacing the reader bound to an account, and binding it again on a phone without its
 * base key, through VerifyKSNActivity in its replace and reset uses. openReplace reaches that
 * screen from the home menu through ReplaceKSNActivity, and openReset reaches it through a sign-in
 * with no stored base key. plugged and refused then plug a simulated reader and read whether the
 * screen offers submit. submit returns the toast the answer brings; a successful binding ends the
 * session and leads back to sign-in, where signInAgain checks the new session's fields.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.POSSession;
import com.pellator.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19 and 20: the merchant replaces the bound reader, or binds it again on a phone without its base key. */
@RunWith(RobolectricTestRunner.class)
public class ReaderBindingTest extends ServerTest {
	/**
	 * The ID number the tests expect the account to hold; it is the one reset accepts.
	 */
	private static final String ID_NUMBER = "110101198001011232";

	/** The KSN bound to the account in the server stand-in. */
	private String boundKsn(String phone) throws Exception {
		return account(phone).getString("ksn");
	}

	/** Home menu → 更换刷卡器; the warning is read and accepted. */
	private VerifyKSNActivity openReplace(ManagerActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.manager_grid);
		// getChildAt(4) is the fifth item of the grid as laid out.
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		// The replace screen starts the verify screen, so two next calls are needed to reach it,
		// and its warning alert is showing by then.
		VerifyKSNActivity verify = TestSupport.next(TestSupport.next(home, ReplaceKSNActivity.class),
				VerifyKSNActivity.class);
		acceptWarning("是否替换刷卡器？替换后，原有刷卡器将不能进行二次绑定。");
		return verify;
	}

	private static void acceptWarning(String text) {
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		// The message must match exactly before the positive button is tapped.
		assertEquals(text, shadowOf(warn).getMessage().toString());
		warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Sign-in on a phone with no base key: the launcher opens the reset screen. */
	private VerifyKSNActivity openReset() {
		LoginActivity login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD);
		TestSupport.waitFor("the reset screen", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		VerifyKSNActivity reset = TestSupport.next(login, VerifyKSNActivity.class);
		// Reading the extra with -1 as default makes a missing extra fail the assertion.
		assertEquals(VerifyKSNActivity.RESET, reset.getIntent().getIntExtra(VerifyKSNActivity.EXTRA_INTENT, -1));
		return reset;
	}

	private static void plugged(VerifyKSNActivity verify, String model, String ksn) {
		TestSupport.plug(model, ksn);
		// The submit button turns visible only when the plugged reader is accepted, so its
		// visibility serves as the sign of acceptance.
		TestSupport.waitFor("the submit button", () -> verify.findViewById(R.id.title_submit).getVisibility() == View.VISIBLE,
				10000);
	}

	/** A reader the screen refuses: it asks for another and offers no submit. */
	private static void refused(VerifyKSNActivity verify, String model, String ksn) {
		TestSupport.plug(model, ksn);
		TextView hint = (TextView) verify.findViewById(R.id.verify_ksn_hint);
		TestSupport.waitFor("the refusal", () -> hint.getText().toString().equals("请使用新的刷卡器"), 10000);
		// A refused reader leaves the submit button GONE.
		assertEquals(View.GONE, verify.findViewById(R.id.title_submit).getVisibility());
	}

	/** Types the ID number the way a user does (the field takes the focus). */
	private static void typeId(VerifyKSNActivity reset, String id) {
		EditText field = (EditText) reset.findViewById(R.id.ksn_idnumber);
		// Focus is taken first as a tap would take it, so a later clearFocus moves it away as when
		// the user leaves the field.
		field.requestFocus();
		field.setText(id);
	}

	/** Taps the title button (the screen's focused view as Android reports it) and returns the toast. */
	private static String submit(VerifyKSNActivity verify) {
		// The current focus recorded on the shadow is set from the decor view's actual focused
		// view, so the screen sees the same focus Android reports.
		shadowOf(verify).setCurrentFocus(verify.getWindow().getDecorView().findFocus());
		// Reset so that the wait below only sees the toast of this tap.
		ShadowToast.reset();
		verify.findViewById(R.id.title_submit).performClick();
		TestSupport.waitFor("a toast", () -> ShadowToast.getLatestToast() != null, 10000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Signs in again on the sign-in screen shown, and reaches the home menu. */
	private static ManagerActivity signInAgain(LoginActivity login, String phone) {
		((EditText) login.findViewById(R.id.log_id)).setText(phone);
		((EditText) login.findViewById(R.id.log_password)).setText(TestSupport.PASSWORD);
		login.findViewById(R.id.login).performClick();
		// The sign-in screen finishes once it has started the home menu.
		TestSupport.waitFor("the sign-in", login::isFinishing, 10000);
		return TestSupport.next(login, ManagerActivity.class);
	}

	@Test
	public void aishuaReaderReplacedThenSignInWithTheNewOne() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as a phone once tapped
		VerifyKSNActivity verify = openReplace(TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN));
		plugged(verify, "AISHUA", "1000000000000001");
		// The server now holds the new reader's KSN for the account, as boundKsn confirms.
		assertEquals("已成功绑定，请重新登录", submit(verify));
		assertEquals("1000000000000001", boundKsn(TestSupport.AISHUA_PHONE));

		LoginActivity login = TestSupport.next(verify, LoginActivity.class);
		// A successful binding ends the session before sign-in is shown.
		assertNull(HttpManager.getLoginSession());
		signInAgain(login, TestSupport.AISHUA_PHONE);
		POSSession session = HttpManager.getLoginSession();
		// The session after signing in again carries the new KSN and initWK set to true.
		assertEquals("1000000000000001", session.getString("ksnNo"));
		assertEquals(true, session.getBoolean("initWK"));
	}

	@Test
	public void bindingResetThenSignInReachesHomeMenu() throws Exception {
		VerifyKSNActivity reset = openReset();
		plugged(reset, "AISHUA", TestSupport.AISHUA_KSN);
		typeId(reset, "110101198001011240"); // a valid number, not the account's
		reset.findViewById(R.id.ksn_idnumber).clearFocus(); // the user moves on before the answer
		// The number has a valid form, so the refusal comes from comparing it with the account's
		// number.
		assertEquals("请正确输入身份证号码", submit(reset));
		typeId(reset, ID_NUMBER);
		assertEquals("已成功绑定，请重新登录", submit(reset));

		LoginActivity login = TestSupport.next(reset, LoginActivity.class);
		assertNull(HttpManager.getLoginSession());
		signInAgain(login, TestSupport.AISHUA_PHONE);
		assertEquals(true, HttpManager.getLoginSession().getBoolean("initWK"));
	}

	@Test
	public void replaceRefusesTheBoundReader() {
		VerifyKSNActivity verify = openReplace(TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN));
		refused(verify, "AISHUA", TestSupport.AISHUA_KSN);
	}

	@Test
	public void readerOfAnotherModelWarnedThenReplacesAndSignsIn() throws Exception {
		VerifyKSNActivity verify = openReplace(TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN));
		plugged(verify, "MPOS2", "2000000000000001");
		// A reader of another model brings a second warning before submit, and the answer toast
		// differs from that of a same-model replacement.
		acceptWarning("您将从一个设备替换到一个不同类型的设备");
		assertEquals("已成功替换，请重新登录", submit(verify));
		assertEquals("2000000000000001", boundKsn(TestSupport.AISHUA_PHONE));

		signInAgain(TestSupport.next(verify, LoginActivity.class), TestSupport.AISHUA_PHONE);
		// After signing in again, the session reports the new reader's model.
		assertEquals("MPOS2", HttpManager.getLoginSession().getString("detailModel"));
	}

	@Test
	public void resetAcceptsOnlyTheBoundReader() {
		// The reset screen refuses any reader other than the one bound to the account.
		refused(openReset(), "AISHUA", "1000000000000001");
	}

	@Test
	public void resetChecksTheIdNumber() throws Exception {
		VerifyKSNActivity reset = openReset();
		plugged(reset, "AISHUA", TestSupport.AISHUA_KSN);
		typeId(reset, "11010119800101123");
		// Seventeen characters fail the length check, and the 18-character number that follows
		// fails the app's own validity check.
		assertEquals("身份证号码长度应该是15位或者18位", submit(reset));
		typeId(reset, "110101198001011233");
		assertEquals("非法身份证号码，请检查您的输入", submit(reset));
		// 15 digits pass the app's check; the stand-in compares them with the account
		typeId(reset, "110101800101123");
		assertEquals("请正确输入身份证号码", submit(reset));
		// None of the refusals starts a screen.
		assertNull(shadowOf(reset).peekNextStartedActivity());
	}

	@Test
	public void backOnResetSignsOff() {
		VerifyKSNActivity reset = openReset();
		reset.onBackPressed();
		// two sign-in screens start: the one that ends the session, then Back's own
		Intent own = shadowOf(reset).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), own.getComponent().getClassName());
		TestSupport.next(reset, LoginActivity.class);
		// Going back ends the session.
		assertNull(HttpManager.getLoginSession());
	}

	@Test
	public void resetScreenOpensTheReplacement() throws Exception {
		VerifyKSNActivity reset = openReset();
		// The replace button opens a second VerifyKSNActivity in replace mode, with the same
		// warning as from the home menu.
		reset.findViewById(R.id.ksn_replace_btn).performClick();
		VerifyKSNActivity replace = TestSupport.next(reset, VerifyKSNActivity.class);
		acceptWarning("是否替换刷卡器？替换后，原有刷卡器将不能进行二次绑定。");
		plugged(replace, "AISHUA", "1000000000000002");
		assertEquals("已成功绑定，请重新登录", submit(replace));

		signInAgain(TestSupport.next(replace, LoginActivity.class), TestSupport.AISHUA_PHONE);
		assertEquals("1000000000000002", HttpManager.getLoginSession().getString("ksnNo"));
	}

	@Test
	public void mposMerchantOnANewPhoneNeverReachesReset() {
		LoginActivity login = TestSupport.typeSignIn(TestSupport.MPOS2_PHONE, TestSupport.PASSWORD);
		TestSupport.waitFor("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		// An MPOS2 merchant signing in without a stored base key goes straight to the home menu
		// instead of the reset screen.
		TestSupport.next(login, ManagerActivity.class);
	}
}
