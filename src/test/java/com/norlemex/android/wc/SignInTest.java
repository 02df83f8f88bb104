/*
 * Signs in through LoginActivity against the per-test server, then checks where sign-in leads and
 * what session HttpManager holds. A merchant whose phone holds a usable base key reaches the home
 * menu, and an MPOS merchant needs no key on the phone. A missing or unusable key opens the reader
 * reset. Empty fields, a wrong password and an unreachable server are refused with messages and
 * leave no session; started waits for the next screen and requires its class.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.ItronPOS;
import com.galterix.android.http.request.KeepAliveRequest;
import com.pellator.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderKeys;

/** Job 2: sign in and sign off, and the ways sign-in is refused. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

	@Test
	public void verifiedMerchantReachesHomeMenu() {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		assertNotNull(home);
		assertEquals(true, HttpManager.getLoginSession().getBoolean("initWK"));
		// The session keeps the typed password under "passwd".
		assertEquals(TestSupport.PASSWORD, HttpManager.getLoginSession().getString("passwd"));
		GridView grid = (GridView) home.findViewById(R.id.manager_grid);
		// Six entries: the five screens below in order, then sign-off at position 5.
		assertEquals(6, grid.getAdapter().getCount());
		Class<?>[] screens = { ReceiptActivity.class, BalanceQueryActivity.class, TransactionsQueryActivity.class,
				QualifyActivity.class, ReplaceKSNActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// getNextStartedActivity consumes each started screen, so every check sees only the
			// screen its own click opened.
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			assertEquals(grid.getAdapter().getItem(i).toString(), screens[i].getName(),
					shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** MPOS: no base key on the phone; the session key goes to the reader as its TMK, which it accepts. */
	@Test
	public void mposMerchantSignsInWithKeyInReader() {
		LoginActivity login = TestSupport.typeSignIn(TestSupport.MPOS2_PHONE, TestSupport.PASSWORD);
		// No base key is stored for this account, yet sign-in goes straight to the home menu.
		ManagerActivity home = started(login, ManagerActivity.class);
		assertTrue(HttpManager.getLoginSession().getBoolean("initWK"));
		assertEquals("MPOS2", HttpManager.getLoginSession().getString("detailModel"));
		TestSupport.plug("MPOS2", TestSupport.MPOS2_KSN);
		// isPlugged is taken as the reader having accepted its keys, polled for up to 15 s.
		TestSupport.waitFor("the reader ready with its keys", home::isPlugged, 15000);
	}

	/** No base key, or one whose session key check value does not match: the reader reset opens. */
	@Test
	public void unusableBaseKeyOpensReaderReset() {
		// Nothing is stored for this account yet, so sign-in opens VerifyKSNActivity with its
		// ID-number field shown.
		LoginActivity login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD);
		VerifyKSNActivity reset = started(login, VerifyKSNActivity.class);
		assertEquals("设备重置", ((TextView) reset.findViewById(R.id.title_name)).getText().toString());
		assertEquals(View.VISIBLE, reset.findViewById(R.id.ksn_idnumber_item).getVisibility());

		// a base key of another reader stored for this account
		ItronPOS pos = ItronPOS.getPOSEncrypt(RuntimeEnvironment.getApplication(), TestSupport.AISHUA_PHONE);
		// The stored key belongs to KSN 1000000000000001, not AISHUA_KSN, so its session key check
		// value cannot match.
		pos.init(TestSupport.AISHUA_KSN, TestSupport.PASSWORD, ReaderKeys.hex(ReaderKeys.baseKey("1000000000000001")));
		pos.close();
		login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD);
		started(login, VerifyKSNActivity.class);
		// A refused key still leaves a session, but with initWK false and no sessionKey.
		assertFalse(HttpManager.getLoginSession().getBoolean("initWK"));
		assertNull(HttpManager.getLoginSession().getString("sessionKey"));

		// the base key kept under the password before it was changed on another phone
		TestSupport.storeBaseKey(TestSupport.AISHUA_PHONE, "111111", TestSupport.AISHUA_KSN);
		login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD);
		started(login, VerifyKSNActivity.class);
		assertFalse(HttpManager.getLoginSession().getBoolean("initWK"));
	}

	@Test
	public void emptyFieldsRefusedBeforeAnyRequest() {
		LoginActivity login = TestSupport.typeSignIn("", TestSupport.PASSWORD);
		// The message appears at once, with no request sent.
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// The button stays enabled, no screen starts and no session exists.
		assertTrue(login.findViewById(R.id.login).isEnabled());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(HttpManager.getLoginSession());
	}

	@Test
	public void wrongPasswordAndNoServerShowTheirMessages() {
		LoginActivity login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, "654321");
		// This message comes from the server's answer, so the toast is awaited for up to 10 s.
		assertEquals("用户名或密码错误", TestSupport.toast(10000));
		assertTrue(login.findViewById(R.id.login).isEnabled());

		server.stop();
		login = TestSupport.typeSignIn(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD);
		// With the server stopped the failure takes longer to show, so the wait is 20 s.
		assertEquals("网络连接失败，请检查网络", TestSupport.toast(20000));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(HttpManager.getLoginSession());
	}

	/** The sign-off entry ends the session here and on the server, and opens sign-in; sign-offs keep no connection. */
	@Test
	public void signOffEndsSessionOnServer() throws Exception {
		// Three rounds in a row: each sign-off must open sign-in and clear the session before the
		// next sign-in.
		for (int i = 0; i < 3; i++) {
			ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
			GridView grid = (GridView) home.findViewById(R.id.manager_grid);
			assertEquals("退出登录", grid.getAdapter().getItem(5));
			grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
			TestSupport.waitFor("sign-in", () -> shadowOf(home).peekNextStartedActivity() != null, 5000);
			TestSupport.next(home, LoginActivity.class);
			assertNull(HttpManager.getLoginSession());
		}
		// After the loop a keep-alive is refused with the 503 message, so the server holds none of
		// those sessions.
		KeepAliveRequest hello = TestSupport.serverDropped();
		assertEquals("503错误，长时间没有操作导致登录超时，服务无效", hello.getErrorMessage());
	}

	/** The screen that sign-in opened once its answer came. */
	private static <T extends android.app.Activity> T started(LoginActivity login, Class<T> cls) {
		// Polls up to 10 s, because the next screen starts only after the server answers.
		TestSupport.waitFor("the screen after sign-in", () -> shadowOf(login).peekNextStartedActivity() != null, 10000);
		return TestSupport.next(login, cls);
	}
}
