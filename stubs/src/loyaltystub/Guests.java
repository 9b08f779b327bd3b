/*
 * Stand-in for the loyalty platform's REST server (see LoyaltyServer): OAuth tokens, account and user
 * information, enrolment, password reset, messages, surveys, referrals and external accounts.
 */
package loyaltystub;

import static loyaltystub.LoyaltyServer.*;

import loyaltystub.LoyaltyServer.Reply;
import loyaltystub.LoyaltyServer.Req;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Guests {
	private static final String FIELDSET = "http://jalvivio.com/oauth/fieldset";

	private final LoyaltyServer s;

	Guests(LoyaltyServer s) {
		this.s = s;
		s.on("POST", "oauth/requestGuestToken.json", this::token);
		s.on("POST", "olo/requestGuestToken.json", this::token);
		s.on("POST", "oauth/requestAuthorizationGrant.json", this::grant);
		s.on("GET", "guest/accountInformation.json", this::accountInformation);
		s.on("GET", "guest/userInformation.json", this::userInformation);
		s.on("POST", "guest/resetPassword.json", this::resetPassword);
		s.on("POST", "guest/createReferralCode.json", this::referralCode);
		s.on("POST", "guest/addReferrals.json", this::addReferrals);
		s.on("GET", "enrollment/enrollmentConfig.json", this::enrollmentConfig);
		s.on("POST", "enrollment/createAndRegister.json", r -> enroll(r, true, true));
		s.on("POST", "enrollment/register.json", r -> enroll(r, false, true));
		s.on("POST", "enrollment/createAndEdit.json", r -> enroll(r, true, false));
		s.on("POST", "enrollment/editAccount.json", r -> enroll(r, false, false));
		s.on("POST", "enrollment/editExternalAccounts.json", this::externalAccounts);
		s.on("POST", "enrollment/sendVerificationEmail.json", this::verificationEmail);
		s.on("GET", "message/myMessages.json", r -> obj("result", "success", "messages", array(s.auth(r, "user_read"), "messages")));
		s.on("DELETE", "message/deleteMessage.json", this::deleteMessage);
		s.on("GET", "survey/surveyDetails.json", this::surveyDetails);
		s.on("POST", "survey/submitResponse.json", this::submitSurvey);
	}

	/** Issues tokens for the fieldset, refresh_token and authorization_code grants. */
	private JSONObject token(Req r) throws JSONException {
		String client = s.client(r, true), grant = r.s("grant_type"), scope = r.s("scope");
		JSONObject c;
		if (FIELDSET.equals(grant)) {
			c = guest(r, client);
		} else if ("refresh_token".equals(grant) || "authorization_code".equals(grant)) {
			boolean refresh = "refresh_token".equals(grant);
			Map<String, JSONObject> issued = refresh ? s.refresh : s.grants;
			String key = r.s(refresh ? "refresh_token" : "code");
			JSONObject t = key == null ? null : issued.get(key);
			// a card's third-party refresh token serves any of the merchant's single sign-on and ordering clients
			boolean shared = t != null && refresh && partner(client) && partner(t.getString("client"));
			if (t == null || !(shared || client.equals(t.getString("client"))) || t.optLong("expires", Long.MAX_VALUE) < System.currentTimeMillis()) {
				throw oauth("invalid_grant", refresh ? "oauth.invalid_refresh_token" : "oauth.invalid_authorization_code");
			}
			c = s.card(t.getString("card"));
			String pcn = r.s("printedCardNumber");
			if (pcn != null && !pcn.equals(c.getString("printedCardNumber"))) {
				throw oauth("invalid_grant", "oauth.card_mismatch");
			}
			issued.remove(key);
			scope = scope == null ? t.getString("scope") : scope;
		} else {
			throw oauth("unsupported_grant_type", "oauth.unsupported_grant_type");
		}
		return s.issue(c, client, scope == null ? s.seed.getString("defaultScope") : scope).put("result", "success");
	}

	private boolean partner(String client) throws JSONException {
		return listed("ssoClients", client) || listed("orderingClients", client);
	}

	/** Whether the seed's list of that name holds the client. */
	private boolean listed(String list, String client) throws JSONException {
		return s.seed.getJSONArray(list).toString().contains('"' + client + '"');
	}

	/** The guest named by the fieldset: username + password, card + registration code, or an external account. */
	private JSONObject guest(Req r, String client) throws JSONException {
		JSONObject f = r.p.optJSONObject("fields"), errs = new JSONObject();
		String user = str(f, "username"), password = str(f, "password"), pcn = str(f, "printedCardNumber"), code = str(f, "registrationCode");
		String ext = str(f, "externalAccountCode"), extId = str(f, "externalIdentifier"), extToken = str(f, "externalAccessToken");
		if (r.s("cardTemplateCode") != null && s.template(r.s("cardTemplateCode")) == null) {
			error(errs, "request/cardTemplateCode", "invalid_value");
		}
		if (pcn != null && !pcn.matches("\\d{6,19}")) {
			error(errs, "fields/printedCardNumber", "invalid_format");
		}
		if (errs.length() > 0) {
			throw new Reply(400, obj("result", "failure", "error", "invalid_request", "errorsByField", errs), null);
		}
		JSONObject c = null;
		if (user != null && (password != null || pcn == null)) {
			if (password == null) {
				throw insufficient(method("usernamePassword", "username", "password"));
			}
			c = s.byField("username", user);
			if (c != null && !password.equals(c.getString("password"))) {
				throw oauth("invalid_grant", "authentication.invalid_credentials");
			}
		} else if (pcn != null) {
			c = s.card(pcn);
			// a single sign-on partner names the guest signed in to the app by card and username, without a code
			boolean vouched = c != null && user != null && user.equalsIgnoreCase(c.optString("username"))
					&& listed("ssoClients", client);
			if (c != null && code == null && !vouched) {
				JSONObject card = method("cardAndRegistrationCode", "printedCardNumber", "registrationCode");
				throw registered(c) ? insufficient(method("usernamePassword", "username", "password"), card) : insufficient(card);
			}
			if (c != null && !vouched && !code.equals(c.getString("registrationCode"))) {
				throw oauth("invalid_grant", "authentication.invalid_credentials");
			}
		} else if (ext != null || extId != null || extToken != null) {
			if (ext == null || extId == null || extToken == null) {
				throw insufficient(method("externalAccount", "externalAccountCode", "externalIdentifier", "externalAccessToken"));
			}
			for (int i = 0; c == null && i < s.cards.length(); i++) {
				JSONArray accounts = s.cards.getJSONObject(i).getJSONObject("account").optJSONArray("externalAccounts");
				for (int j = 0; accounts != null && j < accounts.length(); j++) {
					JSONObject a = accounts.getJSONObject(j);
					if (extId.equals(a.optString("integration")) && ext.equals(a.optString("accountCode"))) {
						a.put("accessToken", extToken);
						c = s.cards.getJSONObject(i);
					}
				}
			}
		} else {
			throw insufficient(method("cardAndRegistrationCode", "printedCardNumber", "registrationCode"),
					method("usernamePassword", "username", "password"));
		}
		if (c == null) {
			throw oauth("invalid_grant", "authentication.no_matching_guests");
		}
		return c;
	}

	private static JSONObject method(String type, String... required) {
		return obj("type", type, "confirmationRequired", false, "requiredFields", new JSONArray(Arrays.asList(required)));
	}

	private static Reply insufficient(JSONObject... methods) {
		return new Reply(400, obj("result", "failure", "error", "insufficient_information_to_authenticate",
				"tryMethods", new JSONArray(Arrays.asList(methods))), null);
	}

	private static Reply oauth(String error, String description) {
		return new Reply(400, obj("result", "failure", "error", error, "error_description", description, "errorMessage", description), null);
	}

	private JSONObject grant(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read");
		s.client(r, false);
		String party = r.s("thirdPartyIntegration");
		if (!"code".equals(r.s("response_type")) || party == null || !s.seed.getJSONObject("clients").has(party)) {
			return fail("oauth.invalid_grant_request");
		}
		String code = s.newId();
		s.grants.put(code, obj("card", c.getString("printedCardNumber"), "client", party, "scope",
				r.s("scope") == null ? s.seed.getString("defaultScope") : r.s("scope"),
				"expires", System.currentTimeMillis() + s.seed.getInt("grantMinutes") * 60000L));
		return obj("result", "success", "authorizationGrant", code);
	}

	/**
	 * Account information. It starts result, accountId, accountStatus in that order, with plain values, because
	 * the app reads the raw body by position: an account that is not active answers INVALID_STATUS and its status.
	 */
	private JSONObject accountInformation(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read");
		String status = c.getString("status");
		if (!"ACTIVE".equals(status)) {
			return obj("result", "INVALID_STATUS", "accountStatus", status, "errorMessage", "account.invalid_status");
		}
		JSONObject tier = s.seed.getJSONObject("tiers").getJSONObject(registered(c) ? "registered" : "unregistered");
		String template = c.getString("cardTemplateCode");
		JSONObject o = obj("result", "success", "accountId", c.getString("accountId"), "accountStatus", status,
				"username", c.opt("username"), "isRegistered", registered(c), "cardTemplateCode", Integer.valueOf(template),
				"cardTemplateLabel", s.template(template).getString("label"), "tierCode", tier.getInt("code"),
				"tierLabel", tier.getString("label"), "fields", accountFields(c), "primaryCard", cardInformation(c),
				"additionalCards", new JSONArray());
		JSONArray wallets = s.seed.getJSONArray("wallets");
		for (int i = 0; i < wallets.length(); i++) {
			JSONObject w = wallets.getJSONObject(i);
			JSONObject b = obj("walletCode", w.getInt("walletCode"), "name", w.getString("name"), "longName", w.opt("longName"),
					"shortName", w.opt("shortName"), "balance", s.balance(c, w.getInt("walletCode")).toPlainString());
			if ("storedValue".equals(w.getString("type"))) {
				o.put("storedValueBalance", b);
			} else {
				array(o, "points".equals(w.getString("type")) ? "pointBalances" : "rewardBalances").put(b);
			}
		}
		return o;
	}

	private JSONObject accountFields(JSONObject c) throws JSONException {
		JSONObject a = c.getJSONObject("account");
		JSONArray external = new JSONArray();
		JSONArray accounts = a.optJSONArray("externalAccounts");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject e = new JSONObject(accounts.getJSONObject(i).toString());
			e.remove("accessToken");
			external.put(e);
		}
		JSONObject store = s.store(str(a, "favoriteStore"));
		return obj("customerNumber", a.opt("customerNumber"), "perks", a.opt("perks"), "externalAccounts", external,
				"favoriteStore", store == null ? null : obj("code", store.get("code"), "label", store.get("name")));
	}

	private static JSONObject cardInformation(JSONObject c) throws JSONException {
		String pcn = c.getString("printedCardNumber");
		return obj("printedCardNumber", pcn, "maskedCardNumber", pcn.substring(0, pcn.length() - 4).replaceAll(".", "*") + pcn.substring(pcn.length() - 4));
	}

	private JSONObject userInformation(Req r) throws JSONException {
		JSONObject c = s.auth(r, "user_read");
		if (!registered(c)) {
			return fail("user.not_registered");
		}
		JSONObject fields = new JSONObject(c.getJSONObject("user").toString());
		fields.remove("passwordHintAnswer");
		fields.put("username", c.getString("username")).put("emailVerified", fields.optBoolean("emailVerified"));
		return obj("result", "success", "fields", fields, "primaryCardNumber", cardInformation(c));
	}

	private JSONObject verificationEmail(Req r) throws JSONException {
		JSONObject c = s.auth(r, "user_read");
		s.client(r, false);
		String email = str(c.getJSONObject("user"), "email");
		if (email == null) {
			return fail("user.no_email");
		}
		array(c, "verificationEmails").put(time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		return obj("result", "success", "email", email);
	}

	/** Finds the guest by card, username or e-mail; asks the hint question first when the user has one. */
	private JSONObject resetPassword(Req r) throws JSONException {
		s.client(r, false);
		String pcn = r.s("printedCardNumber"), user = r.s("username"), email = r.s("email"), answer = r.s("passwordHintAnswer");
		JSONObject c = pcn != null ? s.card(pcn) : user != null ? s.byField("username", user) : s.byField("email", email);
		if (c == null) {
			return fail("reset.no_matching_guest");
		}
		JSONObject u = c.getJSONObject("user");
		if (!registered(c) || str(u, "email") == null) {
			return fail("reset.not_registered");
		}
		String question = str(u, "passwordHintQuestion");
		if (question != null && answer == null) {
			return obj("result", "more_info", "passwordHintQuestion", question);
		}
		if (question != null && !answer.equalsIgnoreCase(str(u, "passwordHintAnswer"))) {
			return fail("reset.incorrect_answer");
		}
		array(c, "passwordResets").put(time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		return obj("result", "success", "email", u.getString("email"), "fields", new JSONArray().put("email"));
	}

	private JSONObject enrollmentConfig(Req r) throws JSONException {
		JSONObject template = s.template(r.s("cardTemplateCode"));
		return template == null ? fail("enrollment.invalid_card_template") : obj("result", "success", "config", template.get("enrollmentConfig"));
	}

	/**
	 * createAndRegister (create, register), register (register the token's card), createAndEdit (create an
	 * unregistered card) and editAccount (neither). New and registering accounts are checked in full against the
	 * enrolment config; an edit checks only the fields it sends.
	 */
	private JSONObject enroll(Req r, boolean create, boolean register) throws JSONException {
		String client = s.client(r, true);
		JSONObject c = create ? null : s.auth(r, "account_write");
		JSONObject template = s.template(create ? r.s("cardTemplateCode") : c.getString("cardTemplateCode"));
		if (template == null) {
			return fail("enrollment.invalid_card_template");
		}
		if (c != null && register && registered(c)) {
			return fail("enrollment.already_registered");
		}
		JSONObject user = r.p.optJSONObject("setUserFields"), account = r.p.optJSONObject("setAccountFields");
		user = user == null ? new JSONObject() : user;
		account = account == null ? new JSONObject() : account;
		invalid(validate(template, user, account, create || register, register));

		List<String> unique = new ArrayList<>();
		JSONArray enforce = r.p.optJSONArray("enforceUniqueFields");
		for (int i = 0; enforce != null && i < enforce.length(); i++) {
			unique.add(enforce.getString(i));
		}
		if (!unique.contains("username")) {
			unique.add("username");
		}
		JSONArray conflicts = new JSONArray();
		for (String field : unique) {
			JSONObject other = s.byField(field, str(user, field));
			if (other != null && other != c) {
				conflicts.put(field);
			}
		}
		if (conflicts.length() > 0) {
			return obj("result", "uniquenessConflict", "conflictingFields", conflicts);
		}

		if (create) {
			c = newCard(r.s("cardTemplateCode"));
		}
		for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if ("username".equals(key) || "password".equals(key)) {
				if (register || registered(c)) {
					c.put(key, user.get(key));
				}
			} else if (!"style".equals(key)) {
				c.getJSONObject("user").put(key, user.get(key));
			}
		}
		for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!"style".equals(key)) {
				c.getJSONObject("account").put(key, "favoriteStore".equals(key) ? favoriteStore(account) : account.get(key));
			}
		}
		if (!create && !register) {
			return ok();
		}
		return obj("result", create && !register ? "cardCreatedSuccess" : "success", "printedCardNumber", c.getString("printedCardNumber"),
				"oauthTokens", s.issue(c, client, s.seed.getString("defaultScope")));
	}

	private JSONObject newCard(String template) throws JSONException {
		int n = s.seed.getInt("nextCardSequence");
		s.seed.put("nextCardSequence", n + 1);
		String number = String.format("%04d", n);
		JSONObject balances = new JSONObject();
		JSONArray wallets = s.seed.getJSONArray("wallets");
		for (int i = 0; i < wallets.length(); i++) {
			balances.put(wallets.getJSONObject(i).getString("walletCode"), "0");
		}
		JSONObject c = obj("accountId", "2" + number, "printedCardNumber", s.template(template).getString("cardPrefix") + number,
				"registrationCode", s.digits(6), "status", "ACTIVE", "cardTemplateCode", template, "user", new JSONObject(),
				"account", new JSONObject(), "balances", balances, "surveyOptIns", new JSONObject());
		s.cards.put(c);
		return c;
	}

	/** The favourite store code, sent as [{"code": ...}] or as text. */
	private static String favoriteStore(JSONObject account) throws JSONException {
		JSONArray a = account.optJSONArray("favoriteStore");
		return a == null ? str(account, "favoriteStore") : a.length() == 0 ? null : str(a.getJSONObject(0), "code");
	}

	/** Field errors, keyed setUserFields/<field> or accountFields/<field>: the app reads a field's name after a 14-character prefix. */
	private JSONObject validate(JSONObject template, JSONObject user, JSONObject account, boolean full, boolean register) throws JSONException {
		JSONObject errs = new JSONObject();
		JSONArray fields = template.getJSONObject("enrollmentConfig").getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.getJSONObject(i);
			String name = f.getString("field");
			if ("perks".equals(name)) {
				JSONArray perks = account.optJSONArray("perks");
				int count = perks == null ? 0 : perks.length();
				for (int j = 0; j < count; j++) {
					if (!hasValue(f, str(perks.getJSONObject(j), "code"))) {
						error(errs, "accountFields/perks", "invalid_value");
					}
				}
				if ((full || perks != null) && (count == 0 ? f.optBoolean("required") : count < f.optInt("minSelect", 0))) {
					error(errs, "accountFields/perks", "too_few");
				} else if (count > f.optInt("maxSelect", Integer.MAX_VALUE)) {
					error(errs, "accountFields/perks", "too_many");
				}
				continue;
			}
			String key = "setUserFields/" + name, v = str(user, name);
			if (v == null) {
				if (full && f.optBoolean("required")) {
					error(errs, key, "null_field");
				}
			} else if (!"entry".equals(f.getString("type"))) {
				if (!hasValue(f, v)) {
					error(errs, key, "invalid_value");
				}
			} else if (v.length() < f.optInt("minLength", 0)) {
				error(errs, key, "too_short");
			} else if (v.length() > f.optInt("maxLength", Integer.MAX_VALUE)) {
				error(errs, key, "too_long");
			} else if (f.has("pattern") && !v.matches(f.getString("pattern"))) {
				error(errs, key, "invalid_format");
			}
		}
		// a guest who signs in through an external account (Facebook) registers without username and password
		JSONArray external = account.optJSONArray("externalAccounts");
		for (String name : new String[] {"username", "password"}) {
			if (full && register && (external == null || external.length() == 0) && str(user, name) == null && !errs.has("setUserFields/" + name)) {
				error(errs, "setUserFields/" + name, "null_field");
			}
		}
		for (String name : new String[] {"dateOfBirth", "anniversaryDate"}) {
			String v = str(user, name);
			if (v != null && !errs.has("setUserFields/" + name) && !pastDate(v)) {
				error(errs, "setUserFields/" + name, "invalid_date");
			}
		}
		if (str(user, "email") != null && !errs.has("setUserFields/email") && !email(str(user, "email"))) {
			error(errs, "setUserFields/email", "invalid_format");
		}
		if (account.has("favoriteStore") && favoriteStore(account) != null && s.store(favoriteStore(account)) == null) {
			error(errs, "accountFields/favoriteStore", "invalid_value");
		}
		return errs;
	}

	private static boolean hasValue(JSONObject field, String code) throws JSONException {
		return hasCode(field.optJSONArray("values"), code);
	}

	private static boolean hasCode(JSONArray values, String code) throws JSONException {
		for (int i = 0; values != null && i < values.length(); i++) {
			if (values.getJSONObject(i).getString("code").equals(code)) {
				return true;
			}
		}
		return false;
	}

	private static boolean pastDate(String v) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		try {
			return v.length() == 10 && f.parse(v).before(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/** add and set put the sent accounts in (set replaces all of the same integration); remove takes them out. */
	private JSONObject externalAccounts(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write");
		s.client(r, false);
		String op = r.s("operation");
		JSONArray sent = r.p.optJSONArray("externalAccounts");
		if (sent == null || !("add".equals(op) || "set".equals(op) || "remove".equals(op))) {
			return fail("enrollment.invalid_external_accounts");
		}
		JSONArray current = array(c.getJSONObject("account"), "externalAccounts"), kept = new JSONArray();
		for (int i = 0; i < current.length(); i++) {
			JSONObject e = current.getJSONObject(i);
			boolean replaced = false;
			for (int j = 0; j < sent.length(); j++) {
				JSONObject n = sent.getJSONObject(j);
				replaced |= n.optString("integration").equals(e.optString("integration"))
						&& ("set".equals(op) || n.optString("accountCode").equals(e.optString("accountCode")));
			}
			if (!replaced) {
				kept.put(e);
			}
		}
		for (int j = 0; !"remove".equals(op) && j < sent.length(); j++) {
			kept.put(sent.getJSONObject(j));
		}
		c.getJSONObject("account").put("externalAccounts", kept);
		return obj("result", "success", "externalAccounts", kept.length());
	}

	private JSONObject deleteMessage(Req r) throws JSONException {
		JSONArray messages = array(s.auth(r, "user_write"), "messages");
		for (int i = 0; i < messages.length(); i++) {
			if (String.valueOf(messages.getJSONObject(i).get("code")).equals(r.s("messageCode"))) {
				messages.remove(i);
				return ok();
			}
		}
		return fail("message.not_found");
	}

	private JSONObject survey(JSONObject c, String code) throws JSONException {
		JSONArray surveys = s.seed.getJSONArray("surveys");
		for (int i = 0; i < surveys.length(); i++) {
			if (surveys.getJSONObject(i).getString("code").equals(code)) {
				if (!c.getJSONObject("surveyOptIns").has(code)) {
					throw no("survey.not_available");
				}
				if (c.has("surveyResponses") && c.getJSONObject("surveyResponses").has(code)) {
					throw no("survey.already_completed");
				}
				return surveys.getJSONObject(i);
			}
		}
		throw no("survey.not_found");
	}

	private JSONObject surveyDetails(Req r) throws JSONException {
		JSONObject c = s.auth(r, "user_read");
		return obj("result", "success", "details", survey(c, r.s("code")), "optedInDatetime", c.getJSONObject("surveyOptIns").get(r.s("code")));
	}

	/** Each answer must name a question of the survey and its items; every required question needs an answer. */
	private JSONObject submitSurvey(Req r) throws JSONException {
		JSONObject c = s.auth(r, "user_write");
		s.client(r, false);
		JSONObject sv = survey(c, r.s("code")), errs = new JSONObject(), answered = new JSONObject();
		JSONArray questions = sv.getJSONArray("questions"), answers = r.p.optJSONArray("answers");
		for (int i = 0; answers != null && i < answers.length(); i++) {
			JSONObject a = answers.getJSONObject(i), q = null;
			for (int j = 0; j < questions.length(); j++) {
				q = questions.getJSONObject(j).getString("code").equals(a.optString("questionCode")) ? questions.getJSONObject(j) : q;
			}
			String key = "answers/" + a.optString("questionCode");
			JSONArray items = a.optJSONArray("selectedItems");
			if (q == null || (a.optBoolean("isNotApplicable") && !q.optBoolean("isNotApplicableAllowed"))) {
				error(errs, key, "invalid_value");
				continue;
			}
			if (str(a, "text") != null && str(a, "text").length() > q.optInt("maxResponseLength", Integer.MAX_VALUE)) {
				error(errs, key, "too_long");
			}
			for (int k = 0; items != null && k < items.length(); k++) {
				if (!hasCode(q.optJSONArray("items"), items.getJSONObject(k).optString("code"))) {
					error(errs, key, "invalid_value");
				}
			}
			if (str(a, "text") != null || (items != null && items.length() > 0) || a.optBoolean("isNotApplicable")) {
				answered.put(q.getString("code"), true);
			}
		}
		for (int j = 0; j < questions.length(); j++) {
			if (questions.getJSONObject(j).optBoolean("isRequired") && !answered.has(questions.getJSONObject(j).getString("code"))) {
				error(errs, "answers/" + questions.getJSONObject(j).getString("code"), "null_field");
			}
		}
		invalid(errs);
		JSONObject responses = c.optJSONObject("surveyResponses");
		c.put("surveyResponses", (responses == null ? new JSONObject() : responses).put(sv.getString("code"),
				obj("answers", answers, "datetime", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()))));
		return ok();
	}

	private JSONObject referralCode(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read");
		s.active(c);
		String code = "RF" + c.getString("accountId");
		c.put("referralCode", code);
		return obj("result", "success", "referralCode", code, "url", "http://" + r.host + "/refer/" + code);
	}

	private JSONObject addReferrals(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), errs = new JSONObject();
		s.active(c);
		JSONArray emails = r.p.optJSONArray("emails");
		if (emails == null || emails.length() == 0) {
			error(errs, "emails", "null_field");
		}
		for (int i = 0; emails != null && i < emails.length(); i++) {
			if (!email(emails.optString(i)) && !errs.has("emails")) {
				error(errs, "emails", "invalid_format");
			}
		}
		if (str(r.p, "message") != null && str(r.p, "message").length() > 500) {
			error(errs, "message", "too_long");
		}
		invalid(errs);
		JSONArray referrals = array(c, "referrals");
		for (int i = 0; i < emails.length(); i++) {
			referrals.put(obj("email", emails.getString(i), "message", r.s("message"), "referralCode", "RF" + c.getString("accountId"),
					"datetime", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())));
		}
		return obj("result", "success", "referralCount", referrals.length());
	}
}
