/*
 * Sends requests that no screen sends, straight through the app's request classes, after a sign-in
 * through the screens so HttpManager holds a live login session. swipe signs the AISHUA merchant
 * in and reads the payer's card from the reader. transfer builds a Card2CardRequest from that card
 * with a PIN block and the session's next request number. send requires the exchange itself to
 * succeed and returns the answer, whose respCode may still be a refusal; results are then checked
 * against the server's cards and accounts records.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galterix.android.http.BaseConnecter;
import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.request.Card2CardRequest;
import com.galterix.android.http.request.ChangePasswordRequest;
import com.galterix.android.http.request.ResetPasswordRequest;
import com.galterix.android.http.request.TempRequest;
import com.galterix.android.http.request.TransactionsQueryRequest;
import com.galterix.android.utils.CardInfo;
import com.galterix.android.utils.DES;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.PublicHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22: the requests no screen sends, through the app's classes with a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends ServerTest {
	/**
	 * PAYER has 16 digits, so PAYER.substring(12) is "7890", the tail the last transaction must
	 * show.
	 */
	private static final String PAYER = "6222021234567890", PAYER_PIN = "123456", PAYEE = "6228480402564890018";

	/** Signs the AISHUA merchant in and swipes the payer's card on the home menu's reader. */
	private CardInfo swipe() {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		TestSupport.waitFor("the reader", home::isPlugged, 15000);
		TestSupport.card(PAYER, null);
		// startSwipe only starts the read; the card arrives later in home.ci, polled for up to 15
		// s.
		assertTrue(home.mDevice.startSwipe("12345678", null));
		TestSupport.waitFor("the card", () -> home.ci != null, 15000);
		return home.ci;
	}

	/** A transfer of 100.00 (fee 0.50) from the swiped card, its PIN block under the session key. */
	private static Card2CardRequest transfer(CardInfo ci, String pin) {
		// Amounts are in hundredths: 10000 is 100.00 and 50 the 0.50 fee, so the payer loses 10050
		// and the payee gains 10000. The request number comes from the session's nextReqNo, 1 when
		// the session has none.
		return new Card2CardRequest().setTransferAmount(10000).setFeeAmount(50).setPayee("赵六").setPayeeCard(PAYEE)
				.setCardInfo(ci.loadPswd(HttpManager.getPIN(pin, ci.getCard(false)))).setReqTime()
				.setReqNo(HttpManager.getLoginSession().getInt("nextReqNo", 1));
	}

	private static BaseConnecter.Resp send(BaseConnecter<?> req) throws Exception {
		// A false from request() fails the test with its error message; a refusal such as
		// PIN_WRONG still returns true and shows only in the answer's respCode.
		assertTrue(req.getErrorMessage(), req.request());
		return req.getResponse();
	}

	private long balance(String card) throws Exception {
		// record returns null for an unknown card, so a card missing on the server ends in a
		// NullPointerException here.
		return record("cards", "card", card).getLong("balance");
	}

	private String password(String mobile) throws Exception {
		return account(mobile).getString("password");
	}

	@Test
	public void transferMovesTheAmountAndIsTheLastTransaction() throws Exception {
		CardInfo ci = swipe();
		long payer = balance(PAYER), payee = balance(PAYEE);
		// The checksum is made again with its tail; without these two calls the server answers
		// MAC_ERROR, as the next test shows.
		BaseConnecter.Resp r = send(transfer(ci, PAYER_PIN).needChecksumTail(true).remakeChecksum());
		assertTrue(r.respMsg, r.success);
		assertEquals(payer - 10050, balance(PAYER));
		assertEquals(payee + 10000, balance(PAYEE));

		JSONObject last = send(TransactionsQueryRequest.getTransactionQueryLast()).json;
		JSONArray list = last.getJSONArray("transactions");
		// Only the newest transaction comes back, so the list holds just this transfer.
		assertEquals(1, list.length());
		assertEquals("transfer", list.getJSONObject(0).getString("transType"));
		assertEquals(10000, list.getJSONObject(0).getLong("amount"));
		assertEquals(PAYER.substring(12), list.getJSONObject(0).getString("cardTail"));
	}

	/** The server decodes the PIN block and checks the MAC under the session key. */
	@Test
	public void wrongPinAndMacWithoutItsTailAreRefused() throws Exception {
		CardInfo ci = swipe();
		long payer = balance(PAYER);
		BaseConnecter.Resp r = send(transfer(ci, "654321").needChecksumTail(true).remakeChecksum());
		assertEquals("PIN_WRONG", r.respCode);
		assertEquals("密码错误", r.respMsg);
		// the reader's checksum alone, not made again over the KSN and the request number
		r = send(transfer(ci, PAYER_PIN));
		assertEquals("MAC_ERROR", r.respCode);
		// Neither refused transfer moved money from the payer's card.
		assertEquals(payer, balance(PAYER));
	}

	/** Password reset with the base key (kept with ItronPOS.reset), sign-in, then a password change (ItronPOS.setPwdChange). */
	@Test
	public void resetThenChangedPasswordKeepsTheBaseKey() throws Exception {
		String phone = TestSupport.AISHUA_PHONE, ksn = TestSupport.AISHUA_KSN;
		// setRequireBasekey makes the answer carry baseKey and keyCheck as well as resetting the
		// password.
		JSONObject out = send(new ResetPasswordRequest().setLoginName(phone).setKsnNo(ksn).setCardNo("6222020000000001")
				.setAppVersion(MainApp.getVersion()).setProductBrand(MainApp.getProductBrand()).setRequireBasekey()).json;
		assertEquals("SUCCESS", out.getString("respCode"));
		// The base key arrives encrypted under a key derived from the KSN; the check value of the
		// result must match keyCheck, compared without regard to hex case.
		byte[] base = DES.TDES(IsoUtil.hex2byte(out.getString("baseKey")), PublicHelper.getKekFromKsn(ksn), false);
		assertTrue(out.getString("keyCheck").equalsIgnoreCase(PublicHelper.getCheckValue(base)));
		ItronPOS pos = ItronPOS.getPOSEncrypt(RuntimeEnvironment.getApplication(), phone);
		// Keeps the recovered key on the phone for this account, so the next sign-in can reach
		// initWK true without a reader reset.
		pos.reset(ksn, IsoUtil.byte2hex(base));
		pos.close();

		String sent = password(phone); // the new password the server "sent" by SMS
		assertFalse(TestSupport.PASSWORD.equals(sent));
		signIn(phone, sent);
		assertTrue(HttpManager.getLoginSession().getBoolean("initWK"));
		// resetPswd is true in a session signed in with the reset password and false after the
		// change, as asserted below.
		assertTrue(HttpManager.getLoginSession().getBoolean("resetPswd"));

		assertTrue(send(new ChangePasswordRequest().setOldPasswd(sent).setNewPasswd("654321")).success);
		assertEquals("654321", password(phone));
		pos = ItronPOS.getPOSEncrypt(RuntimeEnvironment.getApplication(), phone);
		// The phone's copy of the base key is moved to the new password; without it the next
		// sign-in would find a key it cannot use and open the reader reset, as SignInTest shows.
		assertTrue(pos.setPwdChange(sent, "654321", ksn));
		pos.close();
		signIn(phone, "654321");
		assertTrue(HttpManager.getLoginSession().getBoolean("initWK"));
		assertFalse(HttpManager.getLoginSession().getBoolean("resetPswd"));
	}

	/** The functions behind TempRequest are open to a verified merchant. */
	@Test
	public void tempFunctionOpenForVerifiedMerchant() throws Exception {
		TestSupport.signIn(TestSupport.MPOS3_PHONE, TestSupport.MPOS3_KSN);
		// The MPOS3 merchant is signed in through the screens first, and the request goes out in
		// that session.
		BaseConnecter.Resp r = send(new TempRequest(TempRequest.TempFunction.mobileRecharge));
		assertTrue(r.respMsg, r.success);
		assertEquals("功能已开通", r.respMsg);
	}

	/**
	 * Unlike TestSupport.signIn it takes any password and checks nothing about the session,
	 * leaving that to the caller.
	 */
	private static void signIn(String phone, String password) {
		LoginActivity login = TestSupport.typeSignIn(phone, password);
		TestSupport.waitFor("the home menu", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		TestSupport.next(login, ManagerActivity.class);
	}
}
