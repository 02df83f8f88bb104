/*
 * Checks MainApp's session timers by looking straight into the session thread's message queue.
 * start reads the session expiry and the keep-alive minimum from resources in ms. pending finds a
 * queued message's remaining delay, queuedIn and renewed turn that into checks, and pass moves the
 * looper's clock on so due messages run. Tests sign in first and wait for the banners, because any
 * answered request reschedules the timers and would disturb the delays being checked.
 */
package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.widget.EditText;

import com.galterix.android.http.HttpManager;
import com.galterix.android.http.request.AcquireAdsRequest;
import com.galterix.android.http.request.KeepAliveRequest;
import com.pellator.android.swiper.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3 and 4: keep-alive, expiry and the banner list, on MainApp's session thread. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTest {
	private long expiry, min;

	@Before
	public void start() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Resources give seconds; multiplying by 1000L gives ms as a long.
		expiry = res.getInteger(R.integer.max_session_login_timeout_in_sec) * 1000L;
		min = res.getInteger(R.integer.min_session_keepalive_timeout_in_sec) * 1000L;
		// a static that outlives an earlier test's app whose banner loop was still waiting
		MainApp.adAcquireStarted = false;
	}

	/** Signs in and waits until the banners are in, so no other request reschedules the keep-alive. */
	private void signIn() {
		TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		TestSupport.waitFor("the banners", () -> !MainApp.adAcquireStarted, 10000);
	}

	/** The delay of the queued session message what, -1 when none is queued. */
	private static long pending(int what) {
		MessageQueue q = MainApp.sessionHandler.getLooper().getQueue();
		synchronized (q) {
			// Walks the queue's private linked list under the queue's own lock. The first message
			// with this what for sessionHandler wins; its when is on the uptime clock, so
			// subtracting uptimeMillis gives the time left.
			for (Message m = ReflectionHelpers.getField(q, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (m.what == what && m.getTarget() == MainApp.sessionHandler)
					return m.getWhen() - SystemClock.uptimeMillis();
		}
		return -1;
	}

	/** true when the message what is queued with that delay (the clock may have moved a little since) */
	private static boolean queuedIn(int what, long delay) {
		long d = pending(what);
		// The window is (delay - 1000, delay]: for delay 300000 a pending 299400 passes, while
		// 300001 and 299000 fail.
		return d > delay - 1000 && d <= delay;
	}

	/** A keep-alive answered: the session's expiry restarted and the next keep-alive queued at half of it. */
	private boolean renewed() {
		// With a 600 s expiry this means SESSION_EXPIR 600000 ms away and the keep-alive 300000 ms
		// away.
		return queuedIn(MainApp.SESSION_EXPIR, expiry) && queuedIn(MainApp.LOGIN_SESSION_KEEPALIVE, expiry / 2);
	}

	/** Lets ms pass on the session thread. */
	private static void pass(long ms) {
		// idleFor advances the looper's clock and runs every message that falls due, so timers
		// fire without real waiting.
		shadowOf(MainApp.sessionHandler.getLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void keepAliveAtHalfTheExpiryKeepsTheSession() {
		signIn();
		assertTrue(queuedIn(MainApp.LOGIN_SESSION_KEEPALIVE, expiry / 2));
		// The first keep-alive falls due here, and its answer must restart both timers.
		pass(expiry / 2);
		TestSupport.waitFor("the keep-alive answer", this::renewed, 10000);
		// past the expiry the session started with: the keep-alive renewed it
		pass(expiry / 2);
		TestSupport.waitFor("the next keep-alive answer", this::renewed, 10000);
		assertNotNull(HttpManager.getLoginSession());
	}

	/** An answer that carries the session renews its expiry: requests at 200 s and 450 s keep it past 600 s. */
	@Test
	public void requestsKeepTheSessionPastItsExpiry() throws Exception {
		signIn();
		pass(expiry / 3);
		assertTrue(new AcquireAdsRequest().request());
		pass(expiry * 5 / 12);
		assertTrue(new AcquireAdsRequest().request());
		// With a 600 s expiry: 200 s, then 250 s more to 450 s, then 151 s more to 601 s, one
		// second past the expiry the sign-in began.
		pass(expiry / 4 + 1000);
		assertNotNull(HttpManager.getLoginSession());
	}

	/** The server dropped the session: keep-alives fail (503), retried at half the delay down to the minimum, until the session expires. */
	@Test
	public void failedKeepAliveRetriesSoonerUntilTheSessionExpires() throws Exception {
		server.stop();
		// Only the server's lifetime is short; the app keeps its own expiry from resources and
		// schedules its keep-alives on that scale.
		server = TestSupport.startServer(2000);
		signIn();
		Thread.sleep(2500); // real time for the server to drop the unused session

		KeepAliveRequest hello = new KeepAliveRequest();
		assertFalse(hello.request());
		assertEquals("503错误，长时间没有操作导致登录超时，服务无效", hello.getErrorMessage());

		// 600 s expiry and 30 s minimum: retries after 150, 75, 37.5, 30 and 30 s
		long wait = expiry / 2;
		// Each round advances by the delay the previous check found, so one retry fires per round;
		// the passes add up to 592.5 s, still short of the expiry.
		for (long next : new long[] { expiry / 4, expiry / 8, expiry / 16, min, min }) {
			pass(wait);
			final long n = next;
			TestSupport.waitFor("a retry in " + n + " ms", () -> queuedIn(MainApp.LOGIN_SESSION_KEEPALIVE, n), 10000);
			assertNotNull(HttpManager.getLoginSession());
			wait = next;
		}
		// The last 30 s brings the total to 622.5 s, past the 600 s expiry.
		pass(wait); // past the expiry: the session is dropped and the keep-alive stops
		assertNull(HttpManager.getLoginSession());
		assertEquals(-1, pending(MainApp.LOGIN_SESSION_KEEPALIVE));
	}

	/** Left (no screen in front) longer than leave_program_timeout_in_sec: the keep-alive signs off. */
	@Test
	public void leftAppSignsOff() throws Exception {
		// Sign-in is driven by hand here, not through TestSupport.signIn, because both controllers
		// are needed to take the screens through their lifecycle.
		TestSupport.storeBaseKey(TestSupport.AISHUA_PHONE, TestSupport.PASSWORD, TestSupport.AISHUA_KSN);
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) login.get().findViewById(R.id.log_id)).setText(TestSupport.AISHUA_PHONE);
		((EditText) login.get().findViewById(R.id.log_password)).setText(TestSupport.PASSWORD);
		login.get().findViewById(R.id.login).performClick();
		TestSupport.waitFor("the home menu", () -> shadowOf(login.get()).peekNextStartedActivity() != null, 10000);
		ActivityController<ManagerActivity> home = Robolectric.buildActivity(ManagerActivity.class,
				shadowOf(login.get()).getNextStartedActivity()).setup();
		TestSupport.waitFor("the banners", () -> !MainApp.adAcquireStarted, 10000);
		// Both screens are stopped, so no screen is in front while the timers run.
		login.pause().stop();
		home.pause().stop(); // the user leaves the app

		pass(expiry / 2); // left for less than the leave timeout: kept alive
		TestSupport.waitFor("the keep-alive answer", this::renewed, 10000);
		pass(expiry / 2);
		TestSupport.waitFor("sign-off", () -> HttpManager.getLoginSession() == null, 10000);
		// The server no longer holds the session either.
		TestSupport.serverDropped();

		// Coming back without a session, the home menu opens the sign-in screen.
		home.restart().start().resume(); // back to the app: the sign-in screen
		TestSupport.next(home.get(), LoginActivity.class);
	}

	/** Banners come after sign-in; a lost answer is retried in 30 s until they arrive. */
	@Test
	public void bannersRetriedUntilTheyArrive() {
		signIn();
		// No banner request is queued once the banners have arrived.
		assertEquals(-1, pending(MainApp.ACQUIRE_AD_LIST));
		server.loseAnswers(1); // the request (the HTTP client sends none twice)
		// adAcquireStarted stays true until a banner answer arrives; the lost answer leaves it set
		// and queues a retry.
		MainApp.startAcquireAdList();
		TestSupport.waitFor("a retry in 30 s", () -> queuedIn(MainApp.ACQUIRE_AD_LIST, 30000), 10000);
		// The retry falls due, and this time its answer is kept.
		pass(30000);
		TestSupport.waitFor("the banners", () -> !MainApp.adAcquireStarted, 10000);
		assertEquals(-1, pending(MainApp.ACQUIRE_AD_LIST));
	}
}
