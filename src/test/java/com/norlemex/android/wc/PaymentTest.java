/*
 * Takes payments through the two reader types the tests plug in, from sign-in through amount
 * entry, signature, card, PIN and voucher, and checks both the screens and the server's recorded
 * transactions and card balances. The amount pad and PIN pad are driven with strings in which "#"
 * is the decimal point or enter and "<" deletes one character. Refused sales, a lost session, lost
 * answers, a server that is out of reach and a cancelled location wait must each leave the
 * server's cards unchanged or the trade button usable again. Print tests route the printer to a
 * temporary file through the reader.printout property, which stop() clears after each test.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galterix.android.dialog.CustomProgressDialog;
import com.galterix.android.http.HttpManager;
import com.pellator.android.swiper.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: a payment on each reader, its voucher saved or printed. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends ServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		// The property is cleared so a printout path never outlives the test that set it.
		System.clearProperty("reader.printout");
	}

	/**
	 * The test passes only if getPIN throws IllegalStateException.
	 */
	@Test(expected = IllegalStateException.class)
	public void noSessionKeyNoPinBlock() {
		HttpManager.getPIN(TestSupport.PASSWORD, "6222021234567890"); // not signed in: never the clear block
	}

	@Test
	public void aishuaPaymentSavesVoucher() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		// A location is supplied up front; without one the payment stops at a progress dialog that
		// waits for it, as backCancelsThePaymentWhileNoLocation shows.
		TestSupport.locate();
		ActivityController<ReceiptActivity> rc = TestSupport.open(home, 0, ReceiptActivity.class);
		ReceiptActivity receipt = rc.get();
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		Button trade = receipt.findViewById(R.id.receipt_submit);
		TestSupport.waitFor("the reader", trade::isEnabled, 10000);
		TestSupport.pad(receipt, "12#5");
		assertEquals("￥12.5", ((EditText) receipt.findViewById(R.id.cash_input)).getText().toString());
		// The trade click depends on the activity's current focus, so it is set to whatever view
		// holds the focus, as on a device; amountPadTakesYuanAndCentsAndRefusesZero covers the
		// null case.
		shadowOf(receipt).setCurrentFocus(receipt.getWindow().getDecorView().findFocus());
		trade.performClick();
		// The positive answer leads on to the signature screen opened below; the negative one
		// skips it in refusedSalesLeaveCardsAlone.
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		// The receipt is paused while the signature screen covers it, and the wait below holds
		// until the reader's device state is 0 before going on.
		rc.pause();
		TestSupport.waitFor("the reader let go", () -> receipt.getMainApp().getCommander().getDeviceState() == 0, 10000);
		SignatureActivity sign = TestSupport.next(receipt, SignatureActivity.class);
		TestSupport.draw(sign.findViewById(R.id.signature_draw));
		TestSupport.tap(sign.findViewById(R.id.upload_ticket));
		TestSupport.card("6222021234567890", null);
		// Robolectric does not pass a result between activities by itself, so the signature's
		// result code and intent are handed to the receipt for the request it started.
		shadowOf(receipt).receiveResult(shadowOf(receipt).getNextStartedActivityForResult().intent,
				shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		rc.resume();
		View frame = receipt.findViewById(R.id.password_frame);
		TestSupport.waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
		// Six PIN digits then "#" to submit them.
		TestSupport.pad(receipt, "123456#");
		TestSupport.waitFor("the voucher", () -> shadowOf(receipt).peekNextStartedActivity() != null, 20000);
		ConsumeActivity voucher = TestSupport.next(receipt, ConsumeActivity.class);
		voucher.findViewById(R.id.charge_close).performClick();
		assertEquals("交易小票已经存储，交易成功", TestSupport.toast(5000));

		JSONObject sale = server.state().getJSONArray("transactions").getJSONObject(0);
		// The server keeps amounts in cents: 12.5 yuan is 1250.
		assertEquals(1250, sale.getLong("amount"));
		// The first card starts at 1000000 cents, so one sale of 1250 leaves 998750.
		assertEquals(1000000 - 1250, server.state().getJSONArray("cards").getJSONObject(0).getLong("balance"));
		String time = sale.getString("transTime");
		// The voucher image is named after transTime split into yyyy_MM_dd_HH_mm_ss, under
		// personInfo/consumeHistory on external storage.
		File jpeg = new File(Environment.getExternalStorageDirectory(), "personInfo/consumeHistory/"
				+ time.substring(0, 4) + "_" + time.substring(4, 6) + "_" + time.substring(6, 8) + "_"
				+ time.substring(8, 10) + "_" + time.substring(10, 12) + "_" + time.substring(12) + ".jpg");
		byte[] b = Files.readAllBytes(jpeg.toPath());
		// Each byte is masked with 0xff before shifting, since Java bytes are signed: 0xFF (-1)
		// and 0xD8 become 0xFFD8, the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	@Test
	public void mpos3PaymentPrintsVoucher() throws Exception {
		File paper = tmp.newFile();
		System.setProperty("reader.printout", paper.getPath());
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN); // in the jack from the start: its keys come with the login
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		ConsumeActivity voucher = TestSupport.pay(home, "8", "6222021234567890", "123456");
		Button print = voucher.findViewById(R.id.charge_close);
		// For this reader the voucher's button prints instead of saving.
		assertEquals("打印小票", print.getText().toString());
		TestSupport.waitFor("the reader", voucher::isPlugged, 10000);
		print.performClick();
		TestSupport.waitFor("the printout", voucher::isFinishing, 10000);
		String printed = new String(Files.readAllBytes(paper.toPath()), StandardCharsets.UTF_8);
		assertTrue(printed.contains("交易金额（RMB）￥ 8.00"));
		// The printed card number keeps the first six and last four of the 16 digits, with six
		// stars between.
		assertTrue(printed.contains("622202******7890"));
		assertEquals(1000000 - 800, server.state().getJSONArray("cards").getJSONObject(0).getLong("balance"));
	}

	@Test
	public void amountPadTakesYuanAndCentsAndRefusesZero() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		ReceiptActivity receipt = TestSupport.open(home, 0, ReceiptActivity.class).get();
		TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		Button trade = receipt.findViewById(R.id.receipt_submit);
		TestSupport.waitFor("the reader", trade::isEnabled, 10000);
		EditText cash = receipt.findViewById(R.id.cash_input);
		// Leading zeros are dropped and the yuan part takes at most six digits, so 7,1,2,3,4,5 are
		// kept and the trailing 6 and 7 ignored.
		TestSupport.pad(receipt, "0071234567");
		assertEquals("no leading zero, six digits of yuan", "￥712345", cash.getText().toString());
		// Six "<" clear "712345"; "#" on an empty field gives "0.", the second "#" is ignored
		// because a point exists, and after "45" the "6" is ignored because two decimals are
		// already there.
		TestSupport.pad(receipt, "<<<<<<#4#56");
		assertEquals("one point, two decimals", "￥0.45", cash.getText().toString());
		// Deleting the two decimals and typing zeros leaves a zero amount, which the trade must
		// refuse.
		TestSupport.pad(receipt, "<<00");
		shadowOf(receipt).setCurrentFocus(null); // no view holds the focus, as after a failed trade
		trade.performClick();
		assertEquals("请输入交易金额", ShadowToast.getTextOfLatestToast());
		// The refusal comes before the dialog asking about a signature is ever shown.
		assertFalse("no signature asked", ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void refusedSalesLeaveCardsAlone() throws Exception {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as a phone once tapped
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		// The card list is kept as JSON text, so the final comparison catches any change to any
		// card.
		String before = server.state().getJSONArray("cards").toString();
		// The card is swiped before the payment starts; the null PIN means the PIN is entered on
		// the phone's pad.
		TestSupport.card("6222021234567890", null);
		TestSupport.locate();
		ReceiptActivity receipt = TestSupport.startPayment(home, "5");
		View frame = receipt.findViewById(R.id.password_frame);
		Button trade = receipt.findViewById(R.id.receipt_submit);
		TestSupport.waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
		// "#" with no digits typed submits an empty PIN, which hides the PIN frame instead of
		// sending anything.
		TestSupport.pad(receipt, "#");
		assertEquals("an empty PIN cancels", View.GONE, frame.getVisibility());
		// Each try pairs a card, a PIN and the toast it must get: a wrong PIN, a card the server
		// does not know, and a card whose balance is too low.
		String[][] tries = { { "6222021234567890", "654321", "密码错误" }, { "6200000000000000003", "123456", "无效卡" },
				{ "6217000010001234567", "246810", "余额不足" } };
		for (String[] t : tries) {
			TestSupport.card(t[0], null);
			// After each refusal the trade button must be usable again for the next try.
			assertTrue(trade.isEnabled());
			// a finger's tap: the screen's focus is the window's own, none set by the test
			shadowOf(receipt).setCurrentFocus(receipt.getWindow().getDecorView().findFocus());
			TestSupport.tap(trade);
			TestSupport.answer(AlertDialog.BUTTON_NEGATIVE); // swipe with the signature made
			TestSupport.waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
			TestSupport.pad(receipt, t[1] + "#");
			assertEquals(t[2], TestSupport.toast(10000));
		}
		// No sale is recorded and no balance moved by any of the three refusals.
		assertEquals(0, server.state().getJSONArray("transactions").length());
		assertEquals(before, server.state().getJSONArray("cards").toString());
	}

	@Test
	public void readerPadSwipeWithTheSessionGoneLeavesTradeUsable() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		ReceiptActivity receipt = TestSupport.startPayment(home, "3"); // the reader waits for the card
		// The session is destroyed after the payment started, so the PIN that comes with the card
		// finds no session on its way.
		HttpManager.getLoginSession().destroy();
		TestSupport.card("6222021234567890", "123456");
		assertEquals("POS机出错！", TestSupport.toast(10000));
		assertTrue("trade again", ((Button) receipt.findViewById(R.id.receipt_submit)).isEnabled());
	}

	@Test
	public void lostAnswerFoundByStatusQuery() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		// Only the sale's own answer is lost; the status query that follows finds the sale, so the
		// voucher is shown.
		server.loseAnswers(1);
		ConsumeActivity voucher = TestSupport.pay(home, "3", "6222021234567890", "123456");
		assertEquals("打印小票", ((Button) voucher.findViewById(R.id.charge_close)).getText().toString());
		// The status query must not send the sale again, so exactly one transaction exists.
		assertEquals("sold once", 1, server.state().getJSONArray("transactions").length());
	}

	@Test
	public void answersLostThroughTheStatusQueriesLeaveResultUnknown() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		TestSupport.card("6222021234567890", "123456");
		server.loseAnswers(4); // the sale and three status queries
		TestSupport.locate();
		ReceiptActivity receipt = TestSupport.startPayment(home, "3");
		// The longer limit allows for the sale and all three status queries to go unanswered
		// before the unknown result is reported.
		assertEquals("网络超时，请求结果未知\n交易结果未知", TestSupport.toast(30000));
		assertTrue(((Button) receipt.findViewById(R.id.receipt_submit)).isEnabled());
	}

	@Test
	public void serverOutOfReachIsNoUnknownResult() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		TestSupport.card("6222021234567890", "123456");
		server.stop();
		TestSupport.locate();
		TestSupport.startPayment(home, "3");
		// A server that cannot be reached is reported as a connection failure, not as the unknown
		// result of lost answers.
		assertEquals("网络连接失败，请检查网络", TestSupport.toast(10000));
	}

	@Test
	public void backCancelsThePaymentWhileNoLocation() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		TestSupport.plug("MPOS3", TestSupport.MPOS3_KSN);
		// No location is supplied in this test, so the payment stops at the progress dialog that
		// waits for one.
		TestSupport.card("6222021234567890", "123456");
		ReceiptActivity receipt = TestSupport.startPayment(home, "3");
		TestSupport.waitFor("the wait for a location", () -> ShadowDialog.getLatestDialog() instanceof CustomProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		// Back on the waiting dialog cancels the payment; the trade button comes back and nothing
		// reaches the server.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.waitFor("the trade button", ((Button) receipt.findViewById(R.id.receipt_submit))::isEnabled, 10000);
		assertEquals(0, server.state().getJSONArray("transactions").length());
	}
}
