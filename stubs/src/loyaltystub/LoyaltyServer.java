/*
 * Stand-in for the loyalty platform's REST server: the app's API client (util/JalvivioAPIImpl through
 * rest/RestClient) talks to it at <base url><rest version>/... It keeps its state in memory, seeded from
 * loyalty-seed.json on the class path, and answers in the shapes the client reads. Card payments go to a
 * billing stand-in that declines unless a test calls setPaymentsApproved(true).
 *
 * Run: mvn -q exec:java -Dexec.mainClass=loyaltystub.LoyaltyServer -Dexec.classpathScope=compile -Dport=8089
 */
package loyaltystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyServer {

	/** A request handler; it returns the reply body (status 200) or throws a Reply. */
	interface Route {
		JSONObject run(Req r) throws JSONException;
	}

	/** A reply other than 200: the status, the JSON body and, for token errors, WWW-Authenticate. */
	static final class Reply extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final JSONObject body;
		final String authenticate;

		Reply(int status, JSONObject body, String authenticate) {
			super(body.toString(), null, false, false);
			this.status = status;
			this.body = body;
			this.authenticate = authenticate;
		}
	}

	/** One request: its parameters (query and JSON body together) and the client credentials of its Basic header. */
	static final class Req {
		final JSONObject p = new JSONObject();
		String basicId, basicSecret, host;

		String s(String key) {
			return str(p, key);
		}
	}

	final JSONObject seed;
	final JSONArray cards;
	final JSONArray checkins = new JSONArray();
	final Map<String, JSONObject> access = new HashMap<>(), refresh = new HashMap<>(), grants = new HashMap<>();
	private final Map<String, Route> routes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int seq = 1000;
	volatile boolean paymentsApproved;
	private HttpServer http;
	private ExecutorService pool;

	public LoyaltyServer() {
		try (InputStream in = LoyaltyServer.class.getResourceAsStream("/loyalty-seed.json")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				b.write(buf, 0, n);
			}
			seed = new JSONObject(b.toString("UTF-8"));
			cards = seed.getJSONArray("accounts");
			String template = seed.getJSONObject("cardTemplates").keys().next();
			for (int i = 0; i < cards.length(); i++) {
				JSONObject c = cards.getJSONObject(i);
				if (!c.has("cardTemplateCode")) {
					c.put("cardTemplateCode", template);
				}
				JSONArray opted = c.optJSONArray("optedInSurveys");
				JSONObject optIns = new JSONObject();
				for (int j = 0; opted != null && j < opted.length(); j++) {
					optIns.put(opted.getString(j), time("yyyy-MM-dd HH:mm:ss Z", System.currentTimeMillis()));
				}
				c.put("surveyOptIns", optIns);
				JSONArray t = c.optJSONArray("transactions");
				seq += t == null ? 0 : t.length();
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("loyalty-seed.json cannot be read", e);
		}
		new Guests(this);
		new Checks(this, new Payments(this));
		new Stores(this);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("port", 8089);
		new LoyaltyServer().start(port);
		System.out.println("Loyalty stand-in listening on http://127.0.0.1:" + port + "/");
	}

	/** Listens on 127.0.0.1 only. */
	public synchronized void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	/** The billing stand-in declines every card payment until this is set. */
	public void setPaymentsApproved(boolean approved) {
		paymentsApproved = approved;
	}

	/** Makes every access token issued so far expired, as if its lifetime had run out. */
	public synchronized void expireAccessTokens() throws JSONException {
		for (JSONObject t : access.values()) {
			t.put("expires", 0L);
		}
	}

	void on(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	private void handle(HttpExchange x) throws IOException {
		int status = 200;
		String authenticate = null;
		JSONObject body;
		try {
			Req r = new Req();
			String prefix = "/" + seed.getString("restVersion") + "/";
			String path = x.getRequestURI().getRawPath().replaceAll("/+", "/");
			Route route = path.startsWith(prefix) ? routes.get(x.getRequestMethod() + " " + path.substring(prefix.length())) : null;
			if (route == null) {
				throw new Reply(404, fail("not_found"), null);
			}
			read(x, r);
			String mid = r.s("merchantId");
			if (mid != null && !mid.equals(seed.getString("merchantId"))) {
				throw no("invalid_merchant");
			}
			synchronized (this) {
				body = route.run(r);
			}
		} catch (Reply e) {
			status = e.status;
			body = e.body;
			authenticate = e.authenticate;
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = fail("bad_request");
		}
		byte[] out = body.toString().getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		if (authenticate != null) {
			x.getResponseHeaders().set("WWW-Authenticate", authenticate);
		}
		x.sendResponseHeaders(status, out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	/** Query parameters and a JSON body (sent as text/plain) land in one object; the body wins. */
	private static void read(HttpExchange x, Req r) throws IOException, JSONException {
		String q = x.getRequestURI().getRawQuery();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				r.p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try (InputStream in = x.getRequestBody()) {
			for (int n; (n = in.read(buf)) > 0; ) {
				b.write(buf, 0, n);
			}
		}
		String text = b.toString("UTF-8").trim();
		if (!text.isEmpty()) {
			JSONObject jo = new JSONObject(text);
			for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
				String key = keys.next();
				r.p.put(key, jo.get(key));
			}
		}
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8").split(":", 2);
			r.basicId = idSecret[0];
			r.basicSecret = idSecret.length > 1 ? idSecret[1] : null;
		}
		r.host = x.getRequestHeaders().getFirst("Host");
	}

	/** Checks the client credentials the request carries (Basic header, else body or query) and returns the client id. */
	String client(Req r, boolean required) {
		String id = r.basicId != null ? r.basicId : r.s("client_id");
		String secret = r.basicId != null ? r.basicSecret : r.s("client_secret");
		if (id != null && id.indexOf(';') > 0) {
			id = id.substring(0, id.indexOf(';'));
		}
		JSONObject clients = seed.optJSONObject("clients");
		if (id == null ? required : !clients.has(id) || (secret != null && !secret.equals(clients.optString(id)))) {
			throw new Reply(401, fail("invalid_client"), null);
		}
		return id;
	}

	/**
	 * Checks the access token of the request and returns the card it was issued for. An unknown or expired token
	 * answers 401 invalid_token, a token without the scope 401 insufficient_scope; a card number or username that
	 * is not the token's answers account.not_authorized.
	 */
	JSONObject auth(Req r, String scope) throws JSONException {
		String token = r.s("access_token");
		JSONObject t = token == null ? null : access.get(token);
		if (t == null || t.getLong("expires") < System.currentTimeMillis()) {
			throw bearer("invalid_token", token == null ? "No access token" : "The access token is unknown or expired");
		}
		if (!Arrays.asList(t.getString("scope").split(" ")).contains(scope)) {
			throw bearer("insufficient_scope", "The access token does not grant " + scope);
		}
		JSONObject c = card(t.getString("card"));
		String pcn = r.s("printedCardNumber"), user = r.s("username");
		if ((pcn != null && !pcn.equals(c.getString("printedCardNumber"))) || (user != null && !user.equalsIgnoreCase(c.optString("username")))) {
			throw new Reply(403, fail("account.not_authorized"), null);
		}
		return c;
	}

	private static Reply bearer(String error, String description) {
		JSONObject body = fail(error);
		return new Reply(401, body, "Bearer realm=\"Jalvivio REST\", error=\"" + error + "\", error_description=\"" + description + "\"");
	}

	String access(JSONObject c, String client, String scope, long minutes) throws JSONException {
		String token = newId();
		access.put(token, obj("card", c.getString("printedCardNumber"), "client", client, "scope", scope,
				"expires", System.currentTimeMillis() + minutes * 60000));
		return token;
	}

	/** A token reply: expires_in is in minutes, as the client counts it. */
	JSONObject issue(JSONObject c, String client, String scope) throws JSONException {
		int minutes = seed.getInt("tokenMinutes");
		String refreshToken = newId();
		refresh.put(refreshToken, obj("card", c.getString("printedCardNumber"), "client", client, "scope", scope));
		return obj("access_token", access(c, client, scope, minutes), "token_type", "bearer", "expires_in", minutes,
				"refresh_token", refreshToken, "scope", scope, "printedCardNumber", c.getString("printedCardNumber"),
				"username", c.opt("username"));
	}

	String newId() {
		return new BigInteger(128, random).toString(36);
	}

	JSONObject card(String pcn) throws JSONException {
		for (int i = 0; pcn != null && i < cards.length(); i++) {
			if (pcn.equals(cards.getJSONObject(i).getString("printedCardNumber"))) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}

	/** The card whose username (or user field) equals the value, ignoring case. */
	JSONObject byField(String field, String value) throws JSONException {
		for (int i = 0; value != null && i < cards.length(); i++) {
			JSONObject c = cards.getJSONObject(i);
			String v = "username".equals(field) ? c.optString("username", null) : str(c.getJSONObject("user"), field);
			if (value.equalsIgnoreCase(v)) {
				return c;
			}
		}
		return null;
	}

	static boolean registered(JSONObject c) {
		return str(c, "username") != null;
	}

	void active(JSONObject c) throws JSONException {
		if (!"ACTIVE".equals(c.getString("status"))) {
			throw no("account.invalid_status");
		}
	}

	JSONObject template(String code) {
		return code == null ? null : seed.optJSONObject("cardTemplates").optJSONObject(code);
	}

	JSONObject store(String code) throws JSONException {
		JSONArray stores = seed.getJSONArray("stores");
		for (int i = 0; code != null && i < stores.length(); i++) {
			if (code.equals(stores.getJSONObject(i).getString("code"))) {
				return stores.getJSONObject(i);
			}
		}
		return null;
	}

	JSONObject wallet(String type) throws JSONException {
		JSONArray w = seed.getJSONArray("wallets");
		for (int i = 0; i < w.length(); i++) {
			if (type.equals(w.getJSONObject(i).getString("type")) || type.equals(w.getJSONObject(i).getString("walletCode"))) {
				return w.getJSONObject(i);
			}
		}
		return null;
	}

	/** A wallet's balance, at the wallet's scale. */
	BigDecimal balance(JSONObject c, int wallet) throws JSONException {
		return new BigDecimal(c.getJSONObject("balances").optString(String.valueOf(wallet), "0"))
				.setScale(wallet(String.valueOf(wallet)).getInt("scale"), RoundingMode.HALF_UP);
	}

	/** Adds to a wallet (a negative amount takes from it) and returns the new balance. */
	BigDecimal add(JSONObject c, int wallet, BigDecimal amount) throws JSONException {
		BigDecimal b = balance(c, wallet).add(amount);
		c.getJSONObject("balances").put(String.valueOf(wallet), b.toPlainString());
		return b;
	}

	/** Records a transaction in the card's history; deltas are wallet code, amount pairs. */
	int transaction(JSONObject c, String type, JSONObject store, Object... deltas) throws JSONException {
		JSONArray details = new JSONArray();
		for (int i = 0; i < deltas.length; i += 2) {
			BigDecimal d = (BigDecimal) deltas[i + 1];
			details.put(obj("walletCode", deltas[i], "accrued", d.max(BigDecimal.ZERO).toPlainString(),
					"redeemed", d.min(BigDecimal.ZERO).negate().toPlainString()));
		}
		int id = nextSeq();
		array(c, "transactions").put(obj("transactionId", id, "datetime", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()),
				"transactionType", type, "storeCode", store == null ? null : store.opt("code"), "storeName", store == null ? null : store.opt("name"),
				"authorized", true, "guestType", !registered(c), "operatorId", 0, "pxAuthCode", "A" + id, "details", details));
		return id;
	}

	int nextSeq() {
		return ++seq;
	}

	String digits(int n) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n) {
			b.append(random.nextInt(10));
		}
		return b.toString();
	}

	/** A failure in every key the client reads for one: result, error, errorCode, errorMessage, responseMessage. */
	static JSONObject fail(String code) {
		return obj("result", "failure", "error", code, "errorCode", code, "errorMessage", code, "responseMessage", code);
	}

	static Reply no(String code) {
		return new Reply(400, fail(code), null);
	}

	static JSONObject ok() {
		return obj("result", "success");
	}

	/** Answers invalidInputs when any field has an error. */
	static void invalid(JSONObject errorsByField) {
		if (errorsByField.length() > 0) {
			throw new Reply(400, obj("result", "invalidInputs", "errorMessage", "invalid_inputs", "errorsByField", errorsByField), null);
		}
	}

	static void error(JSONObject errorsByField, String field, String code) throws JSONException {
		array(errorsByField, field).put(code);
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/** The array under the key, created when absent. */
	static JSONArray array(JSONObject o, String key) throws JSONException {
		JSONArray a = o.optJSONArray(key);
		if (a == null) {
			o.put(key, a = new JSONArray());
		}
		return a;
	}

	/** The trimmed text of a value, or null when absent or blank. */
	static String str(JSONObject o, String key) {
		Object v = o == null ? null : o.opt(key);
		String s = v == null || v == JSONObject.NULL ? "" : v.toString().trim();
		return s.isEmpty() ? null : s;
	}

	static BigDecimal number(JSONObject o, String key) {
		String s = str(o, key);
		try {
			return s == null ? null : new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String money(BigDecimal d) {
		return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static String time(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	static boolean email(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}
}
