/*
 * Each test signs in through TestSupport, plugs in a simulated reader by model and KSN, and opens
 * home menu entry 1, BalanceQueryActivity. It then waits on UI state with TestSupport.waitFor and
 * a 10-second limit. The first test makes a sale and reads the balance afterwards. The second
 * destroys the login session during a reader-pad swipe and expects an error toast with the query
 * button enabled again. The third enters a short PIN on the screen pad, then queries twice more
 * and finally unplugs the reader.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galterix.android.http.HttpManager;
import com.pellator.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 12: a card's balance, PIN on the screen pad or on the reader's. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends ServerTest {

	@Test
	public void balanceFallsByEachSale() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS2_PHONE, TestSupport.MPOS2_KSN);
		TestSupport.plug("MPOS2", TestSupport.MPOS2_KSN);
		// Pays through TestSupport.pay with the pad keys "12#5", the card number and its PIN, then
		// closes the voucher and expects the stored-receipt toast.
		ConsumeActivity voucher = TestSupport.pay(home, "12#5", "6222021234567890", "123456");
		voucher.findViewById(R.id.charge_close).performClick();
		assertEquals("交易小票已经存储，交易成功", TestSupport.toast(5000));
		BalanceQueryActivity query = TestSupport.open(home, 1, BalanceQueryActivity.class).get();
		TextView balance = query.findViewById(R.id.balance_enquiry_amount);
		// plugged in: the first swipe starts by itself
		TestSupport.waitFor("the balance", () -> balance.length() > 0, 10000);
		assertEquals("余额:￥9987.50", balance.getText().toString());
	}

	@Test
	public void readerPadSwipeWithTheSessionGoneLeavesQueryUsable() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.MPOS2_PHONE, TestSupport.MPOS2_KSN);
		TestSupport.plug("MPOS2", TestSupport.MPOS2_KSN);
		BalanceQueryActivity query = TestSupport.open(home, 1, BalanceQueryActivity.class).get();
		Button again = query.findViewById(R.id.balance_submit);
		// Plugged in with the button disabled means the automatic swipe is waiting for a card.
		TestSupport.waitFor("the swipe", () -> query.isPlugged() && !again.isEnabled(), 10000);
		// The login session vanishes while the reader waits, so the card that follows is handled
		// without a session.
		HttpManager.getLoginSession().destroy();
		TestSupport.card("6222021234567890", "123456");
		assertEquals("POS机出错！", TestSupport.toast(10000));
		assertTrue("query again", again.isEnabled());
	}

	@Test
	public void screenPinRetriedAfterRefusal() throws Exception {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.plug("AISHUA", TestSupport.AISHUA_KSN);
		// The card is set up before the query opens and has a null PIN, so the PIN is entered
		// through the screen's frame.
		TestSupport.card("6217000010001234567", null);
		BalanceQueryActivity query = TestSupport.open(home, 1, BalanceQueryActivity.class).get();
		TextView balance = query.findViewById(R.id.balance_enquiry_amount);
		Button again = query.findViewById(R.id.balance_submit);
		View frame = query.findViewById(R.id.password_frame);
		TestSupport.waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
		// Three digits and "#": the screen refuses the PIN with the 4-to-6-digit toast and closes
		// the frame.
		TestSupport.pad(query, "123#");
		assertEquals("请输入4到6位银行卡密码，没有密码请留空！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, frame.getVisibility());
		// Each pass reopens the frame with the query button, enters a six-digit PIN and waits
		// until the frame closes again.
		for (String pin : new String[] { "135790", "246810" }) {
			assertTrue(again.isEnabled());
			again.performClick();
			TestSupport.waitFor("the PIN frame", () -> frame.getVisibility() == View.VISIBLE, 10000);
			TestSupport.pad(query, pin + "#");
			TestSupport.waitFor("the answer", () -> frame.getVisibility() == View.GONE, 10000);
		}
		assertEquals("余额:￥1.00", balance.getText().toString());
		assertEquals("再次查询", again.getText().toString());
		// Removing the reader changes the button to its insert-reader text and disables it.
		TestSupport.unplug();
		TestSupport.waitFor("the reader out", () -> "请插入刷卡器".equals(again.getText().toString()), 10000);
		assertFalse(again.isEnabled());
	}
}
