/*
 * Holds one process-wide HTTP client, built by createMessageManager from resource settings and
 * shut down by destroyMessageManager, and tracks the server session id carried in a response
 * header. Every call through execute adds that id when asked and reads it back from the response:
 * a new id replaces the app-level session, and a repeated id renews it. The static login-session
 * helpers key MainApp sessions by the id that execute last stored, so they need
 * createMessageManager first and need the login response to pass through execute. getPIN and
 * getMAC take the session key from that login session to build an encrypted PIN block and a MAC.
 */
package com.galterix.android.http;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.norlemex.android.wc.MainApp;
import com.galterix.android.utils.DES;
import com.galterix.android.utils.IsoUtil;
import com.galterix.android.utils.PublicHelper;
import com.galterix.basedevice.supplicant.lib.Model;
import com.pellator.android.swiper.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;

public class HttpManager {
	/**
	 * Null until createMessageManager and again after destroyMessageManager; the static helpers
	 * dereference it without a check, so they throw NullPointerException in that window.
	 */
	private static HttpManager httpManager;
	/**
	 * Static and created only when null, so its cookie store survives destroyMessageManager and is
	 * reused by the next instance; execute and nativeExecute pass it, the logout thread does not.
	 */
	private static BasicHttpContext httpContext;
	/**
	 * Lifetime in milliseconds given to MainApp.newSession for a login session; set once together
	 * with the singleton.
	 */
	private static long maxSessionLoginTimeout;

	public final static String TAG = "HttpManager";
	public final static boolean DBG = false && PublicHelper.isDebug;
	public final static boolean ALLOW_WEBVIEW_SSL_IN_ALL_VERSION = true;
	public final static boolean ALLOW_ALL_SSL_BELOW_ICS = false;
	public final static boolean ALLOW_ALL_SSL_IN_ALL_VERSION = false;
	public final static boolean ALLOW_ALL_HOSTNAME = false;

	/**
	 * Does nothing if the singleton exists, so resource values are read again only after
	 * destroyMessageManager.
	 */
	public static void createMessageManager(Context context) {
		if (httpManager == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUserAgent(params, MainApp.getAgent());

			Resources res = context.getResources();
			// Three separate limits, all from integer resources: waiting for a pooled connection,
			// opening a connection, and reading from the socket.
			ConnManagerParams.setTimeout(params, res
					.getInteger(R.integer.connection_manager_timeout));
			HttpConnectionParams.setConnectionTimeout(params, res
					.getInteger(R.integer.connection_timeout));
			HttpConnectionParams.setSoTimeout(params, res
					.getInteger(R.integer.socket_timeout));

			SchemeRegistry schReg = new SchemeRegistry();

			// Debug and release builds choose between paired resources for both ports and for the
			// trust-store password.
			int http_port = PublicHelper.isDebug ? res
					.getInteger(R.integer.message_http_port_debug) : res
					.getInteger(R.integer.message_http_port_release);
			int https_port = PublicHelper.isDebug ? res
					.getInteger(R.integer.message_https_port_debug) : res
					.getInteger(R.integer.message_https_port_release);
			String cert_key = PublicHelper.isDebug ? res
					.getString(R.string.cert_key_debug) : res
					.getString(R.string.cert_key_release);
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), http_port));
			// && binds tighter than ||, so this reads: the all-versions flag, or (the below-ICS
			// flag and running below Android 4.0).
			if (ALLOW_ALL_SSL_IN_ALL_VERSION || ALLOW_ALL_SSL_BELOW_ICS
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					KeyStore trustStore = KeyStore.getInstance(KeyStore
							.getDefaultType());
					// load(null, null) initialises an empty store, which KeyStore requires before
					// use.
					trustStore.load(null, null);
					SSLSocketFactory sslSocketFactory = new SSLSocketFactoryEx(
							trustStore);
					sslSocketFactory
							.setHostnameVerifier(ALLOW_ALL_HOSTNAME ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
									: SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					schReg.register(new Scheme("https", sslSocketFactory,
							https_port));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Trusts the certificates in the bundled raw keystore, opened with the password
				// chosen above; the stream is closed in finally on every path.
				InputStream is = null;
				try {
					KeyStore trustStore = KeyStore.getInstance(KeyStore
							.getDefaultType());
					is = res.openRawResource(R.raw.norlemex_release);
					trustStore.load(is, cert_key.toCharArray());
					SSLSocketFactory sslSocketFactory = new SSLSocketFactory(
							trustStore);
					sslSocketFactory
							.setHostnameVerifier(ALLOW_ALL_HOSTNAME ? SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
									: SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					schReg.register(new Scheme("https", sslSocketFactory,
							https_port));
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// Any failure is only printed and leaves https unregistered, so this client
					// can then route only http requests.
					e.printStackTrace();
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (IOException e) {
						}
				}
			}

			// One thread-safe pool serves every request, including the logout thread, and
			// destroyMessageManager shuts down this same object.
			ClientConnectionManager connMgr = new ThreadSafeClientConnManager(
					params, schReg);
			httpManager = new HttpManager(connMgr, params, res
					.getString(R.string.message_session_header));
			// The cast comes before the multiply so the product is computed as a long; 1800
			// seconds becomes 1,800,000 ms.
			maxSessionLoginTimeout = (long) res
					.getInteger(R.integer.max_session_login_timeout_in_sec) * 1000;
		}
	}

	public static void destroyMessageManager() {
		if (httpManager != null) {
			httpManager.connMgr.shutdown();
			httpManager = null;
		}
	}

	public static HttpManager getMessageManager() {
		return httpManager;
	}

	private HttpClient httpClient;
	private ClientConnectionManager connMgr;

	/**
	 * Id from the latest response that carried sessionHeader; only execute assigns it, and it is
	 * never cleared, not even by removeLoginSession.
	 */
	private String sessionId;
	private String sessionHeader;

	private HttpManager(ClientConnectionManager ccm, HttpParams params,
			String headerName) {
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		// a request is never sent twice: a sale whose answer is lost is looked up by /transaction/status
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		httpClient = client;
		connMgr = ccm;
		sessionHeader = headerName;
		if (httpContext == null) {
			httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE,
					new BasicCookieStore());
		}
	}

	/**
	 * needSessionHeader controls only sending; the response header is always inspected, so a
	 * request sent without the id can still switch the session.
	 */
	public HttpResponse execute(HttpUriRequest request, boolean needSessionHeader)
			throws ClientProtocolException, IOException {
		if (needSessionHeader && sessionId != null) {
			request.addHeader(sessionHeader, sessionId);
		}
		HttpResponse resp = httpClient.execute(request, httpContext);
		if (resp.containsHeader(sessionHeader)) {
			// When several values are present, only the first is used.
			String sid = resp.getHeaders(sessionHeader)[0].getValue();
			// A new id deletes the MainApp session stored under the old one, so a login session
			// made under it is no longer found by getLoginSession.
			if (!sid.equals(sessionId)) {
				if (sessionId != null)
					MainApp.deleteSession(sessionId);
				sessionId = sid;
			} else {
				MainApp.getSession(sid, true); // renews its expiry, as a keep-alive does
				MainApp.scheduleKeeyAlive();
			}
		}
		return resp;
	}

	/**
	 * Registers a MainApp session under the id that execute last stored, with
	 * maxSessionLoginTimeout as its lifetime, so the login response must already have passed
	 * through execute.
	 */
	public static POSSession createLoginSession() {
		final POSSession pos = MainApp.newSession(
				httpManager.sessionId, maxSessionLoginTimeout);
		// The callback reads mod and ksnNo when it runs, not now, so it sees what is put later
		// (initWK puts both); with both set, it calls setTMK with null keys for that model.
		pos.put("_runnable_when_clear", new Runnable() {
			@Override
			public void run() {
				String mod = pos.getString("mod");
				String ksn = pos.getString("ksnNo");
				if (mod != null && ksn != null) {
					Model.MODEL m = Model.MODEL.valueOf(mod);
					if (m != null) {
						m.getInstance().setTMK(ksn, null);
					}
				}
			}
		});
		MainApp.scheduleKeeyAlive();
		return pos;
	}

	/**
	 * Passes false where execute passes true, so this lookup does not renew the session; getPIN
	 * and getMAC treat null as not logged in.
	 */
	public static POSSession getLoginSession() {
		POSSession pos = MainApp.getSession(
				httpManager.sessionId, false);
		return pos;
	}

	/**
	 * The logout POST is sent only if a login session exists, but the local session is deleted and
	 * keep-alive rescheduled in every case.
	 */
	public static void removeLoginSession() {
		if (HttpManager.getLoginSession() != null) {
			// Built on the caller's thread, so the header holds the id as it is now; the POST goes
			// straight to httpClient without httpContext, so it skips the shared cookie store and
			// the session handling in execute.
			final HttpPost httpPost = new HttpPost(
					BaseConnecter.POST_URL + "/user/logout");
			httpPost.addHeader(httpManager.sessionHeader,
					httpManager.sessionId);
			new Thread(TAG) {
				@Override
				public void run() {
					try {
						HttpEntity answer = httpManager.httpClient.execute(httpPost).getEntity();
						if (answer != null)
							answer.consumeContent(); // gives the connection back
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		MainApp.deleteSession(httpManager.sessionId);
		MainApp.scheduleKeeyAlive();
	}

	HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Uses the shared context but neither adds nor reads the session header.
	 */
	public HttpResponse nativeExecute(HttpUriRequest request) throws IOException,
			ClientProtocolException {
		return httpClient != null ? httpClient.execute(request, httpContext)
				: null;
	}

	/********************************************************* PIN *******************************************************/

	/**
	 * @param pin
	 * @param cardNumber
	 * @return 用会话密钥加密后的 PIN Block，十六进制
	 */
	public static String getPIN(String pin, String cardNumber) {
		return getPIN(pin, cardNumber, false);
	}

	/**
	 * @param allowBlankPin
	 *            是否允许 无PIN，即PIN is Optional
	 */
	public static String getPIN(String pin, String cardNumber, boolean allowBlankPin) {
		// Checks run in order: an empty PIN returns an empty string only when allowed; more than
		// 10 characters, or a card shorter than 13, throws; lengths 0–3 and 9–10 then reach the
		// switch's default.
		if (allowBlankPin && pin.length() == 0) {
			return "";
		} else if (pin.length() > 10) {
			throw new IllegalArgumentException("Invalid PIN length: "
					+ pin.length());
		} else if (cardNumber.length() < 13) {
			throw new IllegalArgumentException("Invalid Account Number");
		}

		int len = cardNumber.length();
		// Takes the 12 digits before the last one: for 4111111111111111 (16 digits), substring(3,
		// 15) gives 111111111111.
		String accountNumber = cardNumber.substring(len - 13, len - 1);
		String block1 = "";
		// ISO 9564 format 0 layout: 0, the length digit, the PIN, then F padding to 16 hex
		// characters; PIN 1234 gives 041234FFFFFFFFFF.
		switch (pin.length()) {
		case 4:
			block1 = "04" + pin + "FFFFFFFFFF";
			break;
		case 5:
			block1 = "05" + pin + "FFFFFFFFF";
			break;
		case 6:
			block1 = "06" + pin + "FFFFFFFF";
			break;
		case 7:
			block1 = "07" + pin + "FFFFFFF";
			break;
		case 8:
			block1 = "08" + pin + "FFFFFF";
			break;
		default:
			throw new IllegalArgumentException("Unsupported PIN Length: "
					+ pin.length());
		}
		byte[] block1ByteArray = IsoUtil.hex2byte(block1);
		// The second block is 0000111111111111 in the example; the XOR of the two 8-byte blocks is
		// what gets encrypted.
		String block2 = "0000" + accountNumber;
		byte[] block2ByteArray = IsoUtil.hex2byte(block2);
		byte bs[] = IsoUtil.xor(block1ByteArray, block2ByteArray);
		try {
			// A missing session, or any exception during TDES, falls through to the
			// IllegalStateException below, so no path returns the clear block.
			POSSession ses = getLoginSession();
			if (ses != null) {
				String key = ses.getString("sessionKey");
				return IsoUtil
						.byte2hex(DES.TDES(bs, IsoUtil.hex2byte(key), true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e(TAG, "pink block error");
		throw new IllegalStateException("PIN block not encrypted");
	}

	/**
	 * @param macStr 要计算MAC的数据，十六进制
	 * @return MAC运算后的结果，十六进制
	 */
	public static String getMAC(String macStr) {
		// Returns null, not an exception, when there is no login session or any step throws.
		try {
			POSSession ses = getLoginSession();
			if (ses != null) {
				String mak = ses.getString("sessionKey");// mak
				byte[] data = IsoUtil.hex2byte(macStr);
				// Rounds up to a multiple of 8 through IsoUtil.trim: 13 bytes become 16 and 16
				// stay 16; empty input skips the loop and leaves the block all zeros.
				int len = data.length - data.length % 8;
				if (data.length != len)
					data = IsoUtil.trim(data, len + 8);
				byte[] tmp = new byte[8];
				byte[] block = new byte[8];
				for (int i = 0; i < data.length / 8; i++) {
					System.arraycopy(data, i * 8, tmp, 0, 8);
					block = IsoUtil.xor(block, tmp);
				}
				// The XOR result is turned into hex text and its character bytes are used: the
				// first 8 characters are encrypted, XORed with the next 8, and encrypted again,
				// each time with TDES under sessionKey.
				block = IsoUtil.hexString(block).getBytes();
				System.arraycopy(block, 0, tmp, 0, 8);
				byte[] mac = DES.TDES(tmp, IsoUtil.hex2byte(mak), true);
				System.arraycopy(block, 8, tmp, 0, 8);
				tmp = IsoUtil.xor(mac, tmp);
				mac = DES.TDES(tmp, IsoUtil.hex2byte(mak), true);
				// Keeps the first 8 hex characters of the final cipher as character bytes, so
				// byte2hex returns their codes; the text A1B2 would become 41314232.
				System.arraycopy(IsoUtil.hexString(mac).getBytes(), 0, mac, 0,
						8);
				return IsoUtil.byte2hex(mac);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
