/*
 * Exercises the qualification screens' input checks and failure paths, reusing QualifyTest's
 * helpers to open screens, type, tap, swipe, pick banks and take photos. Before each test a new
 * account is registered and the qualification overview opened, and each screen is started from
 * that overview controller, which the tests pause and resume around it. refused() sets the pattern
 * for a rejected upload: the message comes back from the tap, the button stays disabled, and it is
 * enabled again once the main looper's clock moves one second. Tests end by reading the account
 * the server stores, or the overview's state for the item.
 */
package com.norlemex.android.wc;

import static com.norlemex.android.wc.QualifyTest.camera;
import static com.norlemex.android.wc.QualifyTest.chooseBank;
import static com.norlemex.android.wc.QualifyTest.open;
import static com.norlemex.android.wc.QualifyTest.photo;
import static com.norlemex.android.wc.QualifyTest.search;
import static com.norlemex.android.wc.QualifyTest.searchPage;
import static com.norlemex.android.wc.QualifyTest.shoot;
import static com.norlemex.android.wc.QualifyTest.swipe;
import static com.norlemex.android.wc.QualifyTest.tap;
import static com.norlemex.android.wc.QualifyTest.text;
import static com.norlemex.android.wc.QualifyTest.type;
import static com.norlemex.android.wc.QualifyTest.upload;
import static com.norlemex.android.wc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galterix.android.dialog.CustomProgressDialog;
import com.pellator.android.swiper.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths of jobs 15-18: field checks, bank search, camera round trip, cancel, signature. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualifyChecksTest extends ServerTest {
	/**
	 * Kept so tests can pause and resume the overview around the screens it starts and read its
	 * items after they close.
	 */
	private ActivityController<QualifyActivity> overview;

	@Before
	public void start() throws Exception {
		overview = QualifyTest.openOverview(QualifyTest.register(server));
	}

	/** Taps upload and checks the message; the button comes back a second later. */
	private static void refused(Activity a, int button, String message) {
		assertEquals(message, tap(a, button));
		assertFalse(a.findViewById(button).isEnabled());
		// idleFor moves the paused main-looper clock forward, which runs the delayed task that
		// enables the button again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(a.findViewById(button).isEnabled());
	}

	@Test
	public void realNameChecksInOrder() throws Exception {
		IDPhotoActivity a = open(overview, R.id.qualify_realname, IDPhotoActivity.class);
		// Each case keeps the fields checked before it valid, so each message shows one check
		// reached in turn: empty name, eleven characters, a name not in Chinese, a 16-digit
		// number, and an 18-digit number whose check digit is wrong.
		String[][] cases = { { "", "11010119900307803X", "需要输入您的真是姓名" },
				{ "赵六赵六赵六赵六赵六赵", "11010119900307803X", "姓名输入不能超过十位" },
				{ "Zhao", "11010119900307803X", "请输入中文姓名" },
				{ "赵六", "1101011990030780", "身份证号码长度应该是15位或者18位" },
				{ "赵六", "110101199003078031", "非法身份证号码，请检查您的输入" } };
		for (String[] c : cases) {
			type(a, R.id.idphoto_name, c[0]);
			type(a, R.id.idphoto_idnumber, c[1]);
			refused(a, R.id.upload_idphoto, c[2]);
		}
		// a lower-case check digit, and 15 digits (no check digit), pass on to the photos
		for (String id : new String[] { "11010119900307803x", "110101900307803" }) {
			type(a, R.id.idphoto_idnumber, id);
			assertEquals("请选择身份证正面照", tap(a, R.id.upload_idphoto));
		}
		// Once the front photo is set, the check moves on to the back photo.
		photo(a, R.id.idphoto_1);
		assertEquals("请选择身份证背面照", tap(a, R.id.upload_idphoto));
	}

	@Test
	public void merchantChecksInOrder() throws Exception {
		MerchantPhotoActivity a = open(overview, R.id.qualify_merchant, MerchantPhotoActivity.class);
		String name = "赵六小吃店", licence = "1101050", place = "北京市朝阳区建国路1号";
		// The limits are tried just past their edges: 65 characters of name, licence numbers of 6
		// and 31 digits, and 201 characters of address.
		String[][] cases = { { "", licence, place, "请输入企业名称" },
				{ "店".repeat(65), licence, place, "企业名称过长，名称不能超过64字" },
				{ name, "", place, "需要提供营业执照号" },
				{ name, "110105", place, "营业执照号输入有误，请提供证件上的真实信息" },
				{ name, "1".repeat(31), place, "营业执照号输入有误，请提供证件上的真实信息" },
				{ name, licence, "", "请输入企业的注册地址" },
				{ name, licence, "路".repeat(201), "企业地址过长，地址不能超过200字" } };
		for (String[] c : cases) {
			type(a, R.id.mphoto_company_name, c[0]);
			type(a, R.id.mphoto_business_license, c[1]);
			type(a, R.id.mphoto_place, c[2]);
			refused(a, R.id.upload_mphoto, c[3]);
		}
		// The edges themselves (64, 30 and 200) pass, so the next message asks for the licence
		// photo.
		type(a, R.id.mphoto_company_name, "店".repeat(64));
		type(a, R.id.mphoto_business_license, "1".repeat(30));
		type(a, R.id.mphoto_place, "路".repeat(200));
		assertEquals("请选择企业营业执照照片", tap(a, R.id.upload_mphoto));
	}

	@Test
	public void accountNeedsSwipedCardBankAndPhoto() throws Exception {
		AccountPhotoActivity a = open(overview, R.id.qualify_account, AccountPhotoActivity.class);
		// Tapping the card field with no reader plugged in answers with a message instead of
		// reading a card.
		assertEquals("请插入刷卡器", tap(a, R.id.aphoto_card));
		refused(a, R.id.upload_aphoto, "请刷卡获取结算卡号");
		swipe(a, "6222021234567890");
		refused(a, R.id.upload_aphoto, "银行信息不完整");
		a.findViewById(R.id.aphoto_bank).performClick();
		// search() returns the dialog holding the results and chooseBank() picks the row at the
		// given index.
		chooseBank(search("西单"), 0);
		assertEquals("请选择银行卡正面照", tap(a, R.id.upload_aphoto));
	}

	@Test
	public void bankSearchPagesAndHandsBackTheChoice() throws Exception {
		AccountPhotoActivity a = open(overview, R.id.qualify_account, AccountPhotoActivity.class);
		a.findViewById(R.id.aphoto_bank).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Old toasts are cleared so the empty-keyword search is judged by its own toast.
		ShadowToast.reset();
		d.findViewById(R.id.find_button).performClick();
		assertEquals("请输入银行名称关键字", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) d.findViewById(R.id.cnaps_list);

		search("银行");
		// The keyword gives 12 banks in pages of ten: page 1 holds 10, page 2 the remaining 2.
		assertEquals("第1页，共2页", text(d, R.id.now_page));
		assertEquals(10, list.getAdapter().getCount());
		assertFalse(d.findViewById(R.id.cnaps_prev).isEnabled());
		searchPage(d, R.id.cnaps_next);
		assertEquals("第2页，共2页", text(d, R.id.now_page));
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(d.findViewById(R.id.cnaps_next).isEnabled());
		searchPage(d, R.id.cnaps_prev);
		assertEquals("第1页，共2页", text(d, R.id.now_page));
		type(d, R.id.input_keyword, "邮政");
		searchPage(d, R.id.find_button);
		assertEquals("没有找到相关银行", text(d, R.id.now_page));
		assertEquals(0, list.getAdapter().getCount());
		// Cancelling the dialog without a choice leaves the bank field empty.
		d.cancel();
		assertEquals("", text(a, R.id.aphoto_bank));

		a.findViewById(R.id.aphoto_bank).performClick();
		chooseBank(search("招商"), 1);
		assertEquals("招商银行深圳分行", text(a, R.id.aphoto_bank));
		// a chosen bank is changed only after a confirmation that shows its number
		a.findViewById(R.id.aphoto_bank).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation shows the number of the bank already chosen.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("联行号：308584000062"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chooseBank(search("西单"), 0);
		assertEquals("中国工商银行北京西单支行", text(a, R.id.aphoto_bank));
	}

	@Test
	public void typedDataSurvivesTheCamera() throws Exception {
		overview.get().findViewById(R.id.qualify_account).performClick();
		overview.pause();
		// The account screen is started by hand from the intent the overview sent, so the same
		// intent can rebuild it later.
		Intent i = shadowOf(overview.get()).getNextStartedActivity();
		ActivityController<AccountPhotoActivity> first = Robolectric.buildActivity(AccountPhotoActivity.class, i).setup();
		swipe(first.get(), "6217000010001234567");
		first.get().findViewById(R.id.aphoto_bank).performClick();
		chooseBank(search("海淀"), 0);
		ShadowActivity.IntentForResult camera = camera(first.get(), R.id.aphoto_1);
		// the screen is rebuilt while the camera is open
		first.pause().stop().destroy();
		AccountPhotoActivity a = Robolectric.buildActivity(AccountPhotoActivity.class, i).setup().get();
		// The camera's result reaches the new instance, which must still show the swiped card and
		// the chosen bank.
		shoot(a, camera);
		// The 19-digit card shows its first six and last four digits, with nine X between.
		assertEquals("621700XXXXXXXXX4567", text(a, R.id.aphoto_card));
		assertEquals("中国银行北京海淀支行", text(a, R.id.aphoto_bank));
		upload(a, R.id.upload_aphoto);
		// The server receives the full card number, not the masked one shown on screen.
		assertEquals("6217000010001234567", account(QualifyTest.NEW_PHONE).getString("accountNo"));
		assertEquals("104100000031", account(QualifyTest.NEW_PHONE).getString("unionBankNo"));
	}

	@Test
	public void cancelledOrFailedUploadLeavesItemUnsent() throws Exception {
		MerchantPhotoActivity a = open(overview, R.id.qualify_merchant, MerchantPhotoActivity.class);
		type(a, R.id.mphoto_company_name, "赵六小吃店");
		type(a, R.id.mphoto_business_license, "110105012345678");
		type(a, R.id.mphoto_place, "北京市朝阳区建国路1号");
		photo(a, R.id.mphoto_1);
		a.findViewById(R.id.upload_mphoto).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is showing while the upload runs, so cancelling it stands for the
		// user's cancel.
		assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
		ShadowToast.reset();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("上传已取消", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.upload_mphoto).isEnabled());

		// Ten lost answers make the upload fail; the count is set back to 0 afterwards so later
		// requests are answered.
		server.loseAnswers(10);
		a.findViewById(R.id.upload_mphoto).performClick();
		String failed = TestSupport.toast(20000);
		assertTrue(failed, failed.startsWith("上传出现问题\n"));
		server.loseAnswers(0);
		// A failed upload shows no dialog and keeps the screen open for another attempt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
		overview.resume();
		// An empty text for the item means the overview does not count the merchant data as sent,
		// and a tap opens the merchant screen again.
		assertEquals("", tap(overview.get(), R.id.qualify_merchant));
		assertEquals(MerchantPhotoActivity.class.getName(),
				shadowOf(overview.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void agreementIsCheckedOnlyByReadableSignature() throws Exception {
		AgreementSignatureActivity a = open(overview, R.id.qualify_signature, AgreementSignatureActivity.class);
		CheckBox box = (CheckBox) a.findViewById(R.id.agree_sign_agreement);
		ShadowActivity.IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
		// The signature screen is started as soon as the agreement opens; a cancelled signature
		// leaves the box unticked and submit disabled.
		shadowOf(a).receiveResult(sign.intent, Activity.RESULT_CANCELED, null);
		assertFalse(box.isChecked());
		assertFalse(a.findViewById(R.id.agree_sign_submit).isEnabled());

		// ticking the box asks to sign again; a file that is no picture does not count
		box.performClick();
		// Ticking the box does not tick it; it asks to sign again, and the positive answer starts
		// the signature screen.
		assertFalse(box.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		sign = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SignatureActivity.class.getName(), sign.intent.getComponent().getClassName());
		File junk = File.createTempFile("signature", ".png");
		Files.write(junk.toPath(), "not a picture".getBytes());
		// The result points to a file that cannot be decoded as a picture, so the box stays
		// unticked.
		shadowOf(a).receiveResult(sign.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA", junk.getPath()));
		assertFalse(box.isChecked());
		assertFalse(a.findViewById(R.id.agree_sign_submit).isEnabled());

		box.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A readable signature is the only path shown here that ticks the box and enables submit.
		QualifyTest.sign(a);
		assertTrue(box.isChecked());
		assertTrue(a.findViewById(R.id.agree_sign_submit).isEnabled());
	}

	@Test
	public void signatureAlreadyTakenIsReadAsDone() throws Exception {
		AgreementSignatureActivity a = open(overview, R.id.qualify_signature, AgreementSignatureActivity.class);
		QualifyTest.sign(a);
		// the answers are lost: the server took the signature, the app tells of a failure
		server.loseAnswers(10);
		// The upload fails on the phone's side while the server has already taken the signature.
		a.findViewById(R.id.agree_sign_submit).performClick();
		String failed = TestSupport.toast(20000);
		assertTrue(failed, failed.startsWith("上传出现问题\n"));
		server.loseAnswers(0);
		assertTrue(a.findViewById(R.id.agree_sign_submit).isEnabled());
		// sent again, it is refused as already there: read as done
		a.findViewById(R.id.agree_sign_submit).performClick();
		waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// Sent again, the server refuses it as already there, and the screen reports the upload as
		// done.
		assertEquals("您已经完成上传操作。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", a::isFinishing, 1000);
		overview.resume();
		// The overview marks the item with QualifyTest.SENT once the screen has closed.
		assertEquals(QualifyTest.SENT, tap(overview.get(), R.id.qualify_signature));
		// The server's account status is "0001" after the signature is taken.
		assertEquals("0001", account(QualifyTest.NEW_PHONE).getString("status"));
	}
}
