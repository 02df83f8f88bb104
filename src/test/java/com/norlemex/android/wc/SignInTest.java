package com.norlemex.android.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galterix.android.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private ServerStandIn server;

	@Before
	public void start() throws Exception {
		server = TestSupport.startServer(600000);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void verifiedMerchantReachesHomeMenu() {
		ManagerActivity home = TestSupport.signIn(TestSupport.AISHUA_PHONE, TestSupport.AISHUA_KSN);
		assertNotNull(home);
		assertEquals(true, HttpManager.getLoginSession().getBoolean("initWK"));
		assertEquals(TestSupport.PASSWORD, HttpManager.getLoginSession().getString("passwd"));
	}
}
