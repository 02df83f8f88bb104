/*
 * Stand-in, not the real backend: a small HTTP server on this machine that answers every path the
 * app's requests name, from state it keeps in memory (readers, accounts, login sessions, bank
 * cards, transactions, banks, uploaded files, SMS codes). Its starting data is
 * stubs/standin/server-data.json. It refuses every reader activation (the licence check stays).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {
	public static final String SESSION_HEADER = "X-Session-Id";
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/** Thrown by a handler to answer with a refusal. */
	static class Refusal extends Exception {
		final String code;
		Refusal(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class Session {
		final String sid;
		final JSONObject account;
		final byte[] sessionKey;
		long lastUse;
		Session(String sid, JSONObject account, byte[] key) {
			this.sid = sid;
			this.account = account;
			this.sessionKey = key;
			lastUse = System.currentTimeMillis();
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final long sessionTimeout;
	private final File uploads;
	private final Map<String, JSONObject> readers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> cards = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> banks = new ArrayList<JSONObject>();
	private final List<JSONObject> transactions = new ArrayList<JSONObject>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, String> validated = new HashMap<String, String>();
	private int answersToLose;
	private int voucherNo;

	/**
	 * @param port the port to listen on (the app's message_http_port_release)
	 * @param sessionTimeoutMs how long a login session lives without a request
	 */
	public ServerStandIn(int port, long sessionTimeoutMs) throws IOException, JSONException {
		sessionTimeout = sessionTimeoutMs;
		uploads = Files.createTempDirectory("standin-uploads").toFile();
		load(new String(Files.readAllBytes(new File("stubs/standin/server-data.json").toPath()),
				StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The SMS code last "sent" to that phone, null when none. */
	public synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/** The next n answers are lost: the request is served, the connection closed unanswered. */
	public synchronized void loseAnswers(int n) {
		answersToLose = n;
	}

	/** The state as JSON (readers, accounts, cards, transactions), for a run to look at. */
	public synchronized JSONObject state() throws JSONException {
		return new JSONObject().put("readers", new JSONArray(readers.values()))
				.put("accounts", new JSONArray(accounts.values()))
				.put("cards", new JSONArray(cards.values()))
				.put("transactions", new JSONArray(transactions));
	}

	private void load(String data) throws JSONException {
		JSONObject d = new JSONObject(data);
		JSONArray a = d.getJSONArray("readers");
		for (int i = 0; i < a.length(); i++)
			readers.put(a.getJSONObject(i).getString("ksn"), a.getJSONObject(i));
		a = d.getJSONArray("accounts");
		for (int i = 0; i < a.length(); i++)
			accounts.put(a.getJSONObject(i).getString("mobile"), a.getJSONObject(i));
		a = d.getJSONArray("cards");
		for (int i = 0; i < a.length(); i++)
			cards.put(a.getJSONObject(i).getString("card"), a.getJSONObject(i));
		a = d.getJSONArray("banks");
		for (int i = 0; i < a.length(); i++)
			banks.add(a.getJSONObject(i));
		voucherNo = 1;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] answer;
		int code = 200;
		String sidOut = null;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			try {
				Map<String, String> p = new HashMap<String, String>();
				Map<String, File> files = new HashMap<String, File>();
				parse(ex, p, files);
				Session s = session(ex.getRequestHeaders().getFirst(SESSION_HEADER));
				if (path.equals("/agreement.html")) {
					type = "text/html; charset=utf-8";
					answer = "<html><body><h3>用户协议</h3><p>注册即同意按本协议使用收款服务。</p></body></html>"
							.getBytes(StandardCharsets.UTF_8);
				} else if (path.equals("/user/logout")) {
					if (s != null)
						sessions.remove(s.sid);
					answer = ok("已退出").toString().getBytes(StandardCharsets.UTF_8);
				} else if (needsSession(path) && s == null) {
					code = 503;
					answer = "session expired".getBytes(StandardCharsets.UTF_8);
				} else {
					JSONObject out;
					try {
						out = route(path, p, files, s);
						if (path.equals("/user/login"))
							sidOut = out.remove("_sid").toString();
					} catch (Refusal r) {
						out = new JSONObject().put("respCode", r.code).put("respMsg", r.getMessage());
					}
					out.put("respTime", TIME.format(new Date()));
					if (s != null && sidOut == null)
						sidOut = s.sid;
					answer = out.toString().getBytes(StandardCharsets.UTF_8);
				}
				if (answersToLose > 0) {
					answersToLose--;
					ex.close();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = 500;
				answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			}
		}
		ex.getResponseHeaders().add("Content-Type", type);
		if (sidOut != null)
			ex.getResponseHeaders().add(SESSION_HEADER, sidOut);
		ex.sendResponseHeaders(code, answer.length);
		OutputStream os = ex.getResponseBody();
		os.write(answer);
		os.close();
	}

	private static boolean needsSession(String path) {
		return !(path.equals("/user/login") || path.equals("/user/register") || path.startsWith("/swiper/check")
				|| path.equals("/swiper/register") || path.equals("/getIdCode") || path.equals("/validate")
				|| path.equals("/user/resetPassword") || path.equals("/bank/query"));
	}

	private Session session(String sid) {
		Session s = sid == null ? null : sessions.get(sid);
		if (s != null && System.currentTimeMillis() - s.lastUse > sessionTimeout) {
			sessions.remove(sid);
			s = null;
		}
		if (s != null)
			s.lastUse = System.currentTimeMillis();
		return s;
	}

	private JSONObject route(String path, Map<String, String> p, Map<String, File> f, Session s)
			throws JSONException, Refusal {
		switch (path) {
		case "/user/login": return login(p);
		case "/user/hello": return ok("");
		case "/banners": return ok("").put("banners", new JSONArray()
				.put(new JSONObject().put("title", "刷卡收款，资金次日到账").put("url", "/agreement.html")));
		case "/swiper/check": return swiperCheck(p);
		case "/swiper/register": throw new Refusal("KSNNO_OR_LICENSECODE_NOT_EXIST", "激活码不存在");
		case "/swiper/reset": return swiperReset(p, s);
		case "/swiper/change": return swiperChange(p, s);
		case "/getIdCode": return idCode(p);
		case "/validate": return validate(p);
		case "/user/register": return register(p, f);
		case "/user/changePassword": return changePassword(p, s);
		case "/user/resetPassword": return resetPassword(p);
		case "/user/realnameAuth": return auth(s, 0, p, f, "name", "idNumber");
		case "/user/merchantAuth": return auth(s, 1, p, f, "companyName", "businessLicense", "regPlace");
		case "/user/accountAuth": return auth(s, 2, p, f, "name", "bankDeposit", "unionBankNo", "accountNo");
		case "/user/signatureAuth": return auth(s, 3, p, f);
		case "/user/creditRepayment":
		case "/user/mobileRecharge":
		case "/user/transTransfer":
			if (!"2222".equals(s.account.getString("status")))
				throw new Refusal("FUNCTION_NOT_OPEN", "请先完成资质认证");
			return ok("功能已开通");
		case "/bank/query": return bankQuery(p);
		case "/transaction/sale": return pay(p, s, "sale", Long.parseLong(p.get("amount")), 0, null);
		case "/transaction/transfer": return pay(p, s, "transfer", Long.parseLong(p.get("transferAmount")),
				p.containsKey("feeAmount") ? Long.parseLong(p.get("feeAmount")) : 0, p.get("payeeAccount"));
		case "/transaction/query": return balance(p, s);
		case "/transaction/status": return status(p, s);
		case "/transactions": return history(s, null, 10);
		case "/transactions/last": return history(s, null, 1);
		default:
			if (path.startsWith("/transactions/"))
				return history(s, path.substring("/transactions/".length()), Integer.MAX_VALUE);
			throw new Refusal("NOT_FOUND", "不支持的请求：" + path);
		}
	}

	private static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("respCode", "SUCCESS").put("respMsg", msg);
	}

	private static String need(Map<String, String> p, String key) throws Refusal {
		String v = p.get(key);
		if (v == null || v.length() == 0)
			throw new Refusal("PARAMETER_MISSING", "上送信息不完整：" + key);
		return v;
	}

	private String hexRandom(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return ReaderKeys.hex(b);
	}

	private static String kekCipher(String ksn, byte[] key) {
		try {
			byte[] kek = java.security.MessageDigest.getInstance("MD5").digest(ksn.getBytes(StandardCharsets.UTF_8));
			return ReaderKeys.hex(ReaderKeys.tdes(key, kek, true));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The base key under the KSN's transport key, with its check value. */
	private JSONObject withBaseKey(JSONObject out, String ksn) throws JSONException {
		byte[] base = ReaderKeys.baseKey(ksn);
		return out.put("baseKey", kekCipher(ksn, base)).put("keyCheck", ReaderKeys.checkValue(base));
	}

	private JSONObject withReaderInfo(JSONObject out, JSONObject reader) throws JSONException {
		return out.put("serialType", reader.getString("serialType"))
				.put("signatureFlag", String.valueOf(!"mpos3".equals(reader.getString("model"))));
	}

	private JSONObject reader(String ksn) throws Refusal {
		JSONObject r = readers.get(ksn);
		if (r == null || !r.optBoolean("activated"))
			throw new Refusal("KSNNO_NOT_ACTIVATED", "刷卡器未激活");
		return r;
	}

	private JSONObject login(Map<String, String> p) throws JSONException, Refusal {
		JSONObject a = accounts.get(need(p, "loginName"));
		if (a == null || !a.getString("password").equals(p.get("password")))
			throw new Refusal("LOGIN_FAILED", "用户名或密码错误");
		JSONObject r = readers.get(a.getString("ksn"));
		String sid = hexRandom(16);
		byte[] key = ReaderKeys.unhex(hexRandom(16));
		sessions.put(sid, new Session(sid, a, key));
		JSONObject out = ok("登录成功").put("_sid", sid).put("status", a.getString("status"))
				.put("ksnNo", a.getString("ksn")).put("nextReqNo", a.optInt("nextReqNo", 1))
				.put("name", a.getString("name")).put("serialType", r.getString("serialType"))
				.put("model", r.getString("model"))
				.put("sessionKey", ReaderKeys.hex(ReaderKeys.tdes(key, ReaderKeys.baseKey(a.getString("ksn")), true)))
				.put("keyCheck", ReaderKeys.checkValue(key));
		if ("2222".equals(a.getString("status"))) {
			String card = a.getString("accountNo");
			out.put("cardTail", card.substring(card.length() - 4))
					.put("argument", new JSONObject().put("feeRate", "0.0038").put("maxAmount", 5000000));
		}
		return out;
	}

	private JSONObject swiperCheck(Map<String, String> p) throws JSONException, Refusal {
		String ksn = need(p, "ksnNo");
		JSONObject r = readers.get(ksn);
		if (r == null || !r.optBoolean("activated"))
			return ok("刷卡器待激活");
		if (r.has("account"))
			throw new Refusal("KSNNO_BOUND", "该刷卡器已绑定账户");
		return withBaseKey(withReaderInfo(new JSONObject().put("respCode", "KSNNO_ACTIVATED")
				.put("respMsg", "刷卡器已激活"), r), ksn);
	}

	private JSONObject swiperReset(Map<String, String> p, Session s) throws JSONException, Refusal {
		String ksn = need(p, "ksnNo");
		if (!ksn.equals(s.account.getString("ksn")))
			throw new Refusal("KSNNO_NOT_BOUND", "该刷卡器不是账户绑定的刷卡器");
		if (!need(p, "idNumber").equalsIgnoreCase(s.account.getString("idNumber")))
			throw new Refusal("ID_NUMBER_WRONG", "上送信息与账户不符");
		return withBaseKey(withReaderInfo(ok("重置成功"), readers.get(ksn)), ksn);
	}

	private JSONObject swiperChange(Map<String, String> p, Session s) throws JSONException, Refusal {
		String ksn = need(p, "ksnNo");
		JSONObject r = reader(ksn);
		if (ksn.equals(s.account.getString("ksn")))
			throw new Refusal("KSNNO_SAME", "新刷卡器与原刷卡器相同");
		if (r.has("account"))
			throw new Refusal("KSNNO_BOUND", "该刷卡器已绑定账户");
		if (!r.getString("model").equals(need(p, "model")))
			throw new Refusal("MODEL_WRONG", "刷卡器型号不符");
		readers.get(s.account.getString("ksn")).remove("account");
		r.put("account", s.account.getString("mobile"));
		s.account.put("ksn", ksn);
		return withBaseKey(withReaderInfo(ok("更换成功"), r), ksn);
	}

	private JSONObject idCode(Map<String, String> p) throws JSONException, Refusal {
		String mobile = need(p, "mobile");
		if (accounts.containsKey(mobile))
			throw new Refusal("MOBILE_REGISTERED", "该手机号已注册");
		reader(need(p, "ksnNo"));
		String code = String.format("%04d", random.nextInt(10000));
		smsCodes.put(mobile, code);
		System.out.println("[server stand-in] SMS to " + mobile + ": 验证码 " + code);
		return ok("验证码已发送");
	}

	private JSONObject validate(Map<String, String> p) throws JSONException, Refusal {
		String mobile = need(p, "mobile");
		String code = smsCodes.get(mobile);
		if (code == null || !code.equals(p.get("idCode")))
			throw new Refusal("IDCODE_WRONG", "验证码错误");
		smsCodes.remove(mobile);
		validated.put(mobile, need(p, "ksnNo"));
		return ok("验证成功");
	}

	private JSONObject register(Map<String, String> p, Map<String, File> f) throws JSONException, Refusal {
		String mobile = need(p, "mobile");
		String ksn = need(p, "ksnNo");
		if (accounts.containsKey(mobile))
			throw new Refusal("MOBILE_REGISTERED", "该手机号已注册");
		if (!ksn.equals(validated.get(mobile)))
			throw new Refusal("MOBILE_NOT_VALIDATED", "手机号未验证");
		JSONObject r = reader(ksn);
		if (r.has("account"))
			throw new Refusal("KSNNO_BOUND", "该刷卡器已绑定账户");
		if (!"mpos3".equals(r.getString("model")) && !f.containsKey("signature"))
			throw new Refusal("SIGNATURE_MISSING", "请上传协议签名");
		JSONObject a = new JSONObject().put("mobile", mobile).put("password", need(p, "password"))
				.put("name", need(p, "name")).put("ksn", ksn).put("status", f.containsKey("signature") ? "0001" : "0000")
				.put("idNumber", p.containsKey("idNumber") ? p.get("idNumber") : "")
				.put("position", need(p, "registPosition")).put("nextReqNo", 1);
		accounts.put(mobile, a);
		r.put("account", mobile);
		validated.remove(mobile);
		return ok("注册成功");
	}

	private JSONObject changePassword(Map<String, String> p, Session s) throws JSONException, Refusal {
		if (!s.account.getString("password").equals(p.get("password")))
			throw new Refusal("PASSWORD_WRONG", "原密码错误");
		s.account.put("password", need(p, "newPassword"));
		return ok("密码已修改");
	}

	private JSONObject resetPassword(Map<String, String> p) throws JSONException, Refusal {
		JSONObject a = accounts.get(need(p, "mobile"));
		if (a == null || !a.getString("ksn").equals(p.get("ksnNo"))
				|| !need(p, "accountNo").equals(a.optString("accountNo")))
			throw new Refusal("ACCOUNT_MISMATCH", "上送信息与账户不符");
		String pwd = String.format("%06d", random.nextInt(1000000));
		a.put("password", pwd);
		System.out.println("[server stand-in] SMS to " + a.getString("mobile") + ": 新密码 " + pwd);
		JSONObject out = ok("新密码已发送");
		return "true".equals(p.get("requireBasekey")) ? withBaseKey(out, a.getString("ksn")) : out;
	}

	private JSONObject auth(Session s, int index, Map<String, String> p, Map<String, File> f, String... keys)
			throws JSONException, Refusal {
		String status = s.account.getString("status");
		if (index == 3 && status.charAt(3) != '0' && status.charAt(3) != '3')
			throw new Refusal("PERMISSION_DENIED", "签名已提交");
		for (String k : keys)
			s.account.put(k, need(p, k));
		if (f.isEmpty())
			throw new Refusal("FILE_MISSING", "请上传照片");
		JSONArray names = new JSONArray();
		for (File x : f.values())
			names.put(x.getName());
		s.account.put("files" + index, names);
		s.account.put("status", status.substring(0, index) + '1' + status.substring(index + 1));
		return ok("提交成功，等待审核");
	}

	private JSONObject bankQuery(Map<String, String> p) throws JSONException {
		String kw = p.containsKey("keyword") ? p.get("keyword") : "";
		int max = p.containsKey("max") ? Integer.parseInt(p.get("max")) : 10;
		int page = Math.max(1, p.containsKey("p") ? Integer.parseInt(p.get("p")) : 1);
		JSONArray found = new JSONArray();
		int total = 0;
		for (JSONObject b : banks) {
			if (b.getString("name").contains(kw)) {
				if (total >= (page - 1) * max && total < page * max)
					found.put(b);
				total++;
			}
		}
		return ok("").put("banks", found).put("total", total).put("page", page);
	}

	/** The card behind the request's tracks, PIN block and MAC, checked. */
	private JSONObject card(Map<String, String> p, Session s, boolean withMac) throws JSONException, Refusal {
		String ksn = need(p, "ksn");
		if (!ksn.equals(s.account.getString("ksn")))
			throw new Refusal("KSNNO_NOT_BOUND", "刷卡器与账户不符");
		String model = readers.get(ksn).getString("model");
		String tracks = need(p, "encTracks");
		String trackHex = tracks.length() % 16 == 8 ? tracks.substring(0, tracks.length() - 8) : tracks;
		byte[] clear = ReaderKeys.tdes(ReaderKeys.unhex(trackHex),
				model.startsWith("mpos") ? s.sessionKey : ReaderKeys.trackKey(ksn), false);
		String number = ReaderKeys.cardOf(clear);
		JSONObject c = number == null ? null : cards.get(number);
		if (c == null)
			throw new Refusal("CARD_INVALID", "无效卡");
		String pinHex = p.get("encPinblock");
		if (withMac) {
			String data = model.startsWith("mpos") ? trackHex + (pinHex == null ? "" : pinHex)
					: s.account.getString("ksn") + p.get("reqNo") + tracks + (pinHex == null ? "" : pinHex);
			if (!ReaderKeys.mac(s.sessionKey, data).equalsIgnoreCase(need(p, "checksum")))
				throw new Refusal("MAC_ERROR", "MAC校验错误");
		}
		if (pinHex == null || pinHex.length() == 0)
			throw new Refusal("PIN_MISSING", "请输入密码");
		String pin = ReaderKeys.pinOf(ReaderKeys.tdes(ReaderKeys.unhex(pinHex), s.sessionKey, false), number);
		if (!c.getString("pin").equals(pin))
			throw new Refusal("PIN_WRONG", "密码错误");
		if (p.containsKey("reqNo"))
			s.account.put("nextReqNo", Integer.parseInt(p.get("reqNo")) + 1);
		return c;
	}

	private JSONObject pay(Map<String, String> p, Session s, String type, long amount, long fee, String payee)
			throws JSONException, Refusal {
		if (amount <= 0)
			throw new Refusal("AMOUNT_WRONG", "金额错误");
		JSONObject c = card(p, s, true);
		long balance = c.getLong("balance");
		if (balance < amount + fee)
			throw new Refusal("BALANCE_NOT_ENOUGH", "余额不足");
		c.put("balance", balance - amount - fee);
		if (payee != null && cards.containsKey(payee))
			cards.get(payee).put("balance", cards.get(payee).getLong("balance") + amount);
		String number = c.getString("card");
		JSONObject t = new JSONObject().put("account", s.account.getString("mobile")).put("transType", type)
				.put("amount", amount).put("reqNo", need(p, "reqNo")).put("reqTime", need(p, "reqTime"))
				.put("transTime", TIME.format(new Date())).put("cardTail", number.substring(number.length() - 4))
				.put("cardNoWipe", number.substring(0, 6) + "******" + number.substring(number.length() - 4))
				.put("authNo", String.format("%06d", random.nextInt(1000000)))
				.put("refNo", String.format("%012d", System.currentTimeMillis() % 1000000000000L))
				.put("batchNo", "000001").put("voucherNo", String.format("%06d", voucherNo++));
		transactions.add(t);
		return withMerchant(ok("交易成功"), s.account, t);
	}

	private JSONObject withMerchant(JSONObject out, JSONObject a, JSONObject t) throws JSONException {
		out.put("merchantName", a.optString("companyName", a.getString("name")))
				.put("merchantNo", "M" + a.getString("mobile")).put("terminalNo", a.getString("ksn"));
		if (t != null)
			for (String k : new String[] { "transType", "amount", "transTime", "cardTail", "cardNoWipe", "authNo",
					"refNo", "batchNo", "voucherNo" })
				out.put(k, t.get(k));
		return out;
	}

	private JSONObject balance(Map<String, String> p, Session s) throws JSONException, Refusal {
		return ok("查询成功").put("balance", String.valueOf(card(p, s, false).getLong("balance"))).put("currency", "CNY");
	}

	private JSONObject status(Map<String, String> p, Session s) throws JSONException, Refusal {
		for (JSONObject t : transactions) {
			if (t.getString("account").equals(s.account.getString("mobile"))
					&& t.getString("reqNo").equals(p.get("origReqNo")) && t.getString("reqTime").equals(p.get("origReqTime"))
					&& t.getString("transType").equals(p.get("origTransType")))
				return withMerchant(ok("交易成功"), s.account, t);
		}
		throw new Refusal("TRANS_NOT_FOUND", "原交易不存在");
	}

	private JSONObject history(Session s, String day, int count) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = transactions.size() - 1; i >= 0 && list.length() < count; i--) {
			JSONObject t = transactions.get(i);
			if (t.getString("account").equals(s.account.getString("mobile"))
					&& (day == null || t.getString("transTime").startsWith(day)))
				list.put(t);
		}
		return withMerchant(ok(""), s.account, null).put("transactions", list);
	}

	private void parse(HttpExchange ex, Map<String, String> p, Map<String, File> files) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			form(q, p);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bo.write(buf, 0, n);
		byte[] body = bo.toByteArray();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data"))
			multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p, files);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.ISO_8859_1), p);
	}

	private static void form(String s, Map<String, String> p) throws IOException {
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	private void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, File> files)
			throws IOException {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			String content = part.substring(head + 4, part.length() - 2);
			String name = attr(headers, "name");
			String file = attr(headers, "filename");
			if (file != null) {
				File out = new File(uploads, System.nanoTime() + "-" + file);
				FileOutputStream fo = new FileOutputStream(out);
				fo.write(content.getBytes(StandardCharsets.ISO_8859_1));
				fo.close();
				files.put(name, out);
			} else if (name != null) {
				p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(key + "=\"");
		return i < 0 ? null : headers.substring(i + key.length() + 2, headers.indexOf('"', i + key.length() + 2));
	}

	/** Runs the server alone: port (default 18080), until killed. */
	public static void main(String[] args) throws Exception {
		new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18080, 600000);
		System.out.println("[server stand-in] listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "18080"));
	}
}
