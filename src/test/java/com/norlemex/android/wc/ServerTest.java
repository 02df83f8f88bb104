/*
 * Gives every job test its own server, started before and stopped after each test so no account or
 * card outlives it, and reads that server's state by list and field.
 */
package com.norlemex.android.wc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import standin.ServerStandIn;

/** A job test: a fresh server stand-in for each test (TestSupport.startServer). */
public abstract class ServerTest {
	protected ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		// The argument is the server's session lifetime in ms, 600 s here; SessionTest starts one
		// with 2000 to have sessions dropped.
		server = TestSupport.startServer(600000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The entry of the server stand-in's list whose key holds value, null when none. */
	protected JSONObject record(String list, String key, String value) throws JSONException {
		JSONArray a = server.state().getJSONArray(list);
		// Linear scan: the first entry whose field equals value wins, and an entry without that
		// field makes getString throw.
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString(key).equals(value))
				return a.getJSONObject(i);
		return null;
	}

	/** The server stand-in's account of that mobile number, null when none. */
	protected JSONObject account(String mobile) throws JSONException {
		return record("accounts", "mobile", mobile);
	}
}
