/*
 * Sends one HTTP request and keeps what came back. Callers fill an insertion-ordered parameter map
 * through chainable setters; the self-typed T lets subclasses keep their own type through the
 * chain. They then call request, which builds a GET with a query string, a URL-encoded POST form
 * or a multipart POST, and runs it through HttpManager's message manager. A 200 answer is parsed
 * into Resp. Any failure leaves getResponse null and sets the error message, plus the connect flag
 * when the server was never reached. shutdown, called from another thread, aborts the request held
 * in running.
 */
package com.galterix.android.http;

import android.location.Location;

import com.galterix.android.utils.IsoUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the server: parameters go as a form (multipart when files are added), the
 * answer is a JSON object with respCode, respMsg and the fields of the call.
 */
@SuppressWarnings("unchecked")
public class BaseConnecter<T extends BaseConnecter<T>> {
	/** The server's address; the port comes from HttpManager's scheme registry. */
	public static String POST_URL = "http://" + System.getProperty("server.host", "localhost");

	/**
	 * Parsed once from the answer. respCode is required, so a body without it throws JSONException
	 * out of request. success is true only for exactly "SUCCESS". A respTime that does not parse
	 * is logged and leaves time null.
	 */
	public static class Resp {
		public final boolean success;
		public final String respCode;
		public final String respMsg;
		public final JSONObject json;
		/** the server's time of the answer, null when it sent none */
		public final Date time;

		Resp(JSONObject json) throws JSONException {
			this.json = json;
			respCode = json.getString("respCode");
			respMsg = json.optString("respMsg", "");
			success = "SUCCESS".equals(respCode);
			Date t = null;
			if (json.has("respTime")) {
				try {
					t = IsoUtil.DATETIME.parse(json.getString("respTime"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			time = t;
		}
	}

	private final String path;
	private final boolean needSession;
	private final boolean useGet;
	/**
	 * LinkedHashMap sends parameters in the order they were first set. Setting a key again
	 * replaces its value without moving it.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	/**
	 * -1 means not set. request applies only a positive value and leaves the client's default
	 * otherwise.
	 */
	private int soTimeout = -1;
	private boolean checksumTail;
	/**
	 * Written by the thread running request and read by shutdown on another thread, hence
	 * volatile. It is null whenever no request is in flight.
	 */
	private volatile HttpUriRequest running;
	private volatile boolean aborted;
	private boolean connectException;
	private String errorMessage;
	private Resp response;

	public BaseConnecter(String path, boolean needSession) {
		this(path, needSession, false);
	}

	public BaseConnecter(String path, boolean needSession, boolean useGet) {
		this.path = path;
		this.needSession = needSession;
		this.useGet = useGet;
	}

	public T setParam(String key, String value) {
		params.put(key, value);
		return (T) this;
	}

	protected T addFile(String key, File file) {
		files.put(key, file);
		return (T) this;
	}

	protected T setTransType(String type) {
		return setParam("transType", type);
	}

	public T setReqTime() {
		return setParam("reqTime", IsoUtil.DATETIME.format(new Date()));
	}

	public T setReqNo(int no) {
		return setParam("reqNo", String.valueOf(no));
	}

	public T setPosition(Location p) {
		return setParam("position", p.getLatitude() + "," + p.getLongitude());
	}

	public T setAmount(long cents) {
		return setParam("amount", String.valueOf(cents));
	}

	/** true: the checksum covers the request number too, so remakeChecksum recomputes it. */
	public T needChecksumTail(boolean tail) {
		checksumTail = tail;
		return (T) this;
	}

	/** Recomputes the MAC over the session's KSN, the request number, the tracks and the PIN block. */
	public T remakeChecksum() {
		// Acts only when the tail was asked for, a login session exists and a checksum was already
		// set; otherwise nothing changes. Values are joined as strings, so a missing ksnNo, reqNo
		// or encTracks joins as the text "null".
		POSSession ses = HttpManager.getLoginSession();
		if (checksumTail && ses != null && params.containsKey("checksum")) {
			String data = ses.getString("ksnNo") + params.get("reqNo") + params.get("encTracks")
					+ (params.containsKey("encPinblock") ? params.get("encPinblock") : "");
			setParam("checksum", HttpManager.getMAC(data));
		}
		return (T) this;
	}

	public T setSoTimeout(int ms) {
		soTimeout = ms;
		return (T) this;
	}

	public TransStatusQueryRequest makeTransStatusQueryRequest() {
		// Passes this request's reqTime, reqNo, transType and amount to a new
		// TransStatusQueryRequest. Any of them that was never set is passed as null.
		return new TransStatusQueryRequest().setOriginalArgument(params.get("reqTime"),
				params.get("reqNo"), params.get("transType"), params.get("amount"));
	}

	/**
	 * @return true when the server answered with a JSON object (see getResponse), false with
	 *         getErrorMessage set otherwise
	 */
	public boolean request() throws JSONException {
		// Resets the outcome of any earlier call on this object so it cannot leak into this one.
		response = null;
		errorMessage = null;
		connectException = false;
		aborted = false;
		try {
			HttpUriRequest req = build();
			if (soTimeout > 0)
				HttpConnectionParams.setSoTimeout(req.getParams(), soTimeout);
			// Published before execute so that shutdown can abort the request while execute
			// blocks.
			running = req;
			HttpResponse r = HttpManager.getMessageManager().execute(req, needSession);
			int code = r.getStatusLine().getStatusCode();
			// The body is read before the status check. A missing entity counts as an empty body.
			String body = r.getEntity() == null ? "" : EntityUtils.toString(r.getEntity(), "UTF-8");
			if (code != 200) {
				errorMessage = getBadResponse(code);
				return false;
			}
			// A 200 body that is not a JSON object, or that lacks respCode, throws JSONException
			// to the caller instead of returning false.
			response = new Resp(new JSONObject(body));
			return true;
		} catch (ConnectException e) {
			connectFailed();
		} catch (ConnectTimeoutException e) {
			connectFailed();
		} catch (UnknownHostException e) {
			connectFailed();
		} catch (IOException e) {
			// Any other I/O failure may come after the server got the request. The aborted flag,
			// set by shutdown, tells a cancel apart from a timeout whose result is unknown.
			errorMessage = aborted ? "请求已取消" : "网络超时，请求结果未知";
		} finally {
			// Runs on every exit, so a later shutdown finds no request to abort.
			running = null;
		}
		return false;
	}

	private void connectFailed() {
		connectException = true;
		errorMessage = "网络连接失败，请检查网络";
	}

	private HttpUriRequest build() throws UnsupportedEncodingException {
		String url = POST_URL + path;
		// For GET, every parameter is URL-encoded into the query, joined first with ? and then
		// with &. Files are not sent. For example, path /q with a=1 and b="x y" gives
		// POST_URL/q?a=1&b=x+y.
		if (useGet) {
			StringBuilder q = new StringBuilder(url);
			char sep = '?';
			for (Map.Entry<String, String> e : params.entrySet()) {
				q.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
			return new HttpGet(q.toString());
		}
		HttpPost post = new HttpPost(url);
		// Without files the body is a URL-encoded form. With any file, every parameter becomes a
		// UTF-8 text part alongside the file parts.
		if (files.isEmpty()) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.entrySet())
				list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
		} else {
			MultipartEntity entity = new MultipartEntity();
			Charset utf8 = Charset.forName("UTF-8");
			for (Map.Entry<String, String> e : params.entrySet())
				entity.addPart(e.getKey(), new StringBody(e.getValue(), utf8));
			for (Map.Entry<String, File> e : files.entrySet())
				entity.addPart(e.getKey(), new FileBody(e.getValue()));
			post.setEntity(entity);
		}
		return post;
	}

	public Resp getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String msg) {
		errorMessage = msg;
	}

	/** true when the last request did not reach the server at all */
	public boolean isConnectException() {
		return connectException;
	}

	/** Aborts the request in flight. */
	public void shutdown() {
		// Reads the field once, so the value checked is the value aborted. The flag is set even
		// when nothing is running; request clears it when it next starts.
		HttpUriRequest r = running;
		aborted = true;
		if (r instanceof AbortableHttpRequest)
			((AbortableHttpRequest) r).abort();
	}

	/** @return the message for an HTTP answer other than 200 */
	protected String getBadResponse(int httpCode) {
		// Subclasses may override this for their own wording. For example, 500 gives the
		// server-error text followed by 500.
		return "服务器错误：" + httpCode;
	}
}
