/*
 * Checks the refusals of the phone check, the register form and the signature pad, each reached as
 * a user would reach it. phoneCheck plugs an unbound AISHUA reader to get past the model screen.
 * tapToast taps and waits for one exact toast, and later moves the main looper's clock on so that
 * timed tasks, such as the resend countdown, run. The form test walks a table of entries, each
 * mending the field the previous check refused, and ends by deleting the signature file to reach
 * the last check.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pellator.android.swiper.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The phone check, the register form and the signature pad: their rules and refusals (jobs 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class RegisterChecksTest extends ServerTest {

	private ActivityController<VerifyPhoneActivity> phoneCheck() {
		ActivityController<ChooseModelActivity> choose = chooseReader(R.id.mpos_1);
		// This reader passes the reader check, so the phone check opens.
		TestSupport.plug("AISHUA", "1000000000000001");
		waitStarted(choose, 10000);
		return open(choose, VerifyPhoneActivity.class);
	}

	/** Taps the view and waits for the toast it brings. */
	private static void tapToast(View v, String toast) {
		ShadowToast.reset();
		tap(v);
		// The toast is compared exactly, so a different refusal keeps the wait going until it
		// times out.
		waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static void later(int seconds) {
		// idleFor runs every task posted on the main looper that falls due within the given
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void phoneCheckRefusesBadOrTakenNumbersAndWrongCodesAndWaitsBeforeResend() {
		VerifyPhoneActivity p = phoneCheck().get();
		Button fetch = (Button) p.findViewById(R.id.reg_veri_fetch);
		View submit = p.findViewById(R.id.reg_veri_submit);
		// An empty number, an unknown prefix, a ten-digit number and an already registered number
		// are each refused before any code is sent.
		tapToast(fetch, "请输入帐号信息");
		type(p, R.id.reg_veri_phone, "17000000000"); // not a known prefix
		tapToast(fetch, "帐号输入有误，请检查是否为11位手机号");
		type(p, R.id.reg_veri_phone, "1380000003");
		tapToast(fetch, "帐号输入有误，请检查是否为11位手机号");
		type(p, R.id.reg_veri_phone, TestSupport.AISHUA_PHONE);
		tapToast(fetch, "该手机号已注册");
		later(2);

		type(p, R.id.reg_veri_phone, "13800000033");
		tapToast(fetch, "验证码已发送");
		// The countdown starts at 60 and drops by one each second. After 59 more seconds it shows
		// 1 and the button is still disabled; one more second restores the label and enables the
		// button.
		assertEquals("重发请等待60", fetch.getText().toString());
		later(59);
		assertEquals("重发请等待1", fetch.getText().toString());
		assertFalse(fetch.isEnabled());
		later(1);
		assertEquals("重发验证码", fetch.getText().toString());
		assertTrue(fetch.isEnabled());

		type(p, R.id.reg_veri_no, "123");
		tapToast(submit, "请输入至少4位验证码");
		later(1);
		String code = server.smsCode("13800000033");
		// A four-digit code that differs from the one sent: the code plus one, wrapped to four
		// digits, so 9999 becomes 0000.
		type(p, R.id.reg_veri_no, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		tapToast(submit, "验证码错误");
		assertNull(shadowOf(p).peekNextStartedActivity());
		// The wrong entry leaves the server's code unchanged.
		assertEquals(code, server.smsCode("13800000033")); // the right code still counts
	}

	@Test
	public void registerFormChecksRunInOrderAndSubmitWaitsForTheSignature() throws Exception {
		ActivityController<RegisterActivity> reg = TestSupport.verifyPhone(phoneCheck(), server, "13800000044");
		RegisterActivity r = reg.get();
		View submit = r.findViewById(R.id.reg_submit);
		// Submit stays disabled until the agreement is signed.
		assertFalse(submit.isEnabled());
		TestSupport.signAgreement(reg);
		assertTrue(((CheckBox) r.findViewById(R.id.reg_agreement)).isChecked());

		// each step mends the field that the check before refused: { field, text, toast }
		Object[][] steps = { { R.id.first_pwd_reg, "12345", "请输入至少6位密码" },
				{ R.id.first_pwd_reg, "12345678901234567", "您的密码有17位，超过了16位" },
				{ R.id.first_pwd_reg, "abc_123", "密码必须由字母和数字组成，区分大小写" },
				{ R.id.first_pwd_reg, "abc123", "两次输入密码不一致，密码区分大小写" },
				{ R.id.second_pwd_reg, "abc123", "需要输入您的真是姓名" },
				{ R.id.reg_username, "赵六赵六赵六赵六赵六赵", "姓名输入不能超过十位" },
				{ R.id.reg_username, "Zhao", "请输入中文姓名" } };
		// The second password starts as abc124, so once the first is a valid abc123 the two
		// differ.
		type(r, R.id.second_pwd_reg, "abc124");
		for (Object[] step : steps) {
			type(r, (Integer) step[0], (String) step[1]);
			tapToast(submit, (String) step[2]);
			later(1);
			// The mismatch empties the second password, which the next step fills in again.
			if (step[2].equals("两次输入密码不一致，密码区分大小写")) // the second password is emptied
				assertEquals("", ((EditText) r.findViewById(R.id.second_pwd_reg)).getText().toString());
		}
		// all filled in, but the signature file is gone
		type(r, R.id.reg_username, "赵六");
		// getFileStreamPath points into the app's files directory, and delete must succeed, so
		// signing left the file there.
		assertTrue(r.getFileStreamPath("signature.png").delete());
		tapToast(submit, "请签名确认协议，签名需要SD卡支持");
		// The refusal unchecks the agreement, and no account is created on the server.
		assertFalse(((CheckBox) r.findViewById(R.id.reg_agreement)).isChecked());
		assertFalse(server.state().getJSONArray("accounts").toString().contains("13800000044"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signaturePadFinishesOnlyWhenDrawnAndReturnsThePng() {
		// as the register screen opens it
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SignatureActivity.class)
				.putExtra("needSession", false);
		SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, i).setup().get();
		View pad = s.findViewById(R.id.signature_draw), finish = s.findViewById(R.id.upload_ticket);
		// The finish button is enabled only while the pad has a stroke, and cleaning the pad
		// disables it again.
		assertFalse(finish.isEnabled());
		TestSupport.draw(pad);
		assertTrue(finish.isEnabled());
		tap(s.findViewById(R.id.clean_sign));
		assertFalse(finish.isEnabled());
		TestSupport.draw(pad);
		tap(finish);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The result Intent gives the PNG's path under the EXTRA key.
		String path = shadowOf(s).getResultIntent().getStringExtra("EXTRA");
		assertTrue(path.endsWith(".png"));
		Bitmap png = BitmapFactory.decodeFile(path);
		// The saved PNG has the pad's width.
		assertEquals(pad.getWidth(), png.getWidth());
		assertEquals(Color.BLACK, png.getPixel(20, 20)); // the stroke's start
		// The pixel near the bottom-right corner has alpha 0, so untouched parts of the pad are
		// transparent.
		assertEquals(0, Color.alpha(png.getPixel(pad.getWidth() - 2, pad.getHeight() - 2))); // untouched
	}
}
