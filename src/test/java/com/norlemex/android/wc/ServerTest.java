package com.norlemex.android.wc;

import org.junit.After;
import org.junit.Before;

import standin.ServerStandIn;

/** A job test: a fresh server stand-in for each test (TestSupport.startServer). */
public abstract class ServerTest {
	protected ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = TestSupport.startServer(600000);
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
