/*
 * Stand-in for the loyalty platform's REST server (see LoyaltyServer): payment config, stored-value reloads
 * through the billing stand-in (declined unless the server's payments are approved), saved cards, auto
 * recharge, histories, redeeming points for rewards and balance transfers.
 */
package loyaltystub;

import static loyaltystub.LoyaltyServer.*;

import loyaltystub.LoyaltyServer.Req;

import java.math.BigDecimal;
import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Payments {
	private final LoyaltyServer s;

	Payments(LoyaltyServer s) {
		this.s = s;
		s.on("GET", "payment/paymentConfig.json", r -> {
			s.client(r, false);
			JSONObject t = s.template(r.s("cardTemplateCode"));
			return t == null ? fail("payment.invalid_card_template") : obj("result", "success", "config", t.get("paymentConfig"));
		});
		s.on("POST", "payment/recharge.json", this::recharge);
		s.on("GET", "payment/savedCard.json", this::savedCard);
		s.on("GET", "payment/savedCards.json", r -> obj("result", "success", "savedCards", array(s.auth(r, "account_read"), "savedCards")));
		s.on("POST", "payment/addSavedCreditCard.json", this::addSavedCard);
		s.on("POST", "payment/editSavedCreditCard.json", this::editSavedCard);
		s.on("DELETE", "payment/savedCreditCard.json", this::deleteSavedCard);
		s.on("POST", "payment/autoRechargeEnable.json", this::autoRechargeEnable);
		s.on("POST", "payment/autoRechargeDisable.json", this::autoRechargeDisable);
		s.on("GET", "payment/rechargeHistory.json", r -> obj("result", "success", "history", array(s.auth(r, "account_read"), "rechargeHistory")));
		s.on("GET", "guest/transactionHistory.json", this::transactionHistory);
		s.on("GET", "sale/saleConfigForAccount.json", r -> {
			s.auth(r, "account_read");
			return "REWARDS_FROM_POINTS".equals(r.s("programType")) ? obj("result", "success", "program", s.seed.get("rewardProgram"))
					: fail("sale.invalid_program_type");
		});
		s.on("POST", "sale/executeSaleForAccount.json", this::executeSale);
		s.on("POST", "balancetransfer/transferBalances.json", this::transferBalances);
	}

	private JSONObject config(JSONObject c) throws JSONException {
		return s.template(c.getString("cardTemplateCode")).getJSONObject("paymentConfig");
	}

	int storedValue() throws JSONException {
		return s.wallet("storedValue").getInt("walletCode");
	}

	/**
	 * Checks a card payment method: a saved card must exist, a new card needs a valid number (Luhn), a known
	 * type, a holder, a security code and an expiry not past. Returns the saved card, or the new one as it
	 * would be saved (without its number or security code).
	 */
	JSONObject card(JSONObject c, JSONObject pm, JSONObject errs) throws JSONException {
		String type = str(pm, "paymentMethodType");
		if ("SAVED_CREDIT_CARD".equals(type)) {
			JSONObject saved = saved(c, str(pm, "savedCardCode"));
			if (saved == null || (str(pm, "lastFour") != null && !str(pm, "lastFour").equals(saved.getString("lastFour")))) {
				error(errs, "paymentMethod/savedCardCode", "invalid_value");
			}
			return saved;
		}
		if (!"CREDIT_CARD".equals(type)) {
			error(errs, "paymentMethod/paymentMethodType", "invalid_value");
			return null;
		}
		String number = str(pm, "cardNumber"), cvv = str(pm, "cardSecurityCode"), key = "paymentMethod/cardNumber";
		if (number == null || !number.matches("\\d+")) {
			error(errs, key, number == null ? "null_field" : "invalid_format");
		} else if (number.length() < 13 || number.length() > 19) {
			error(errs, key, number.length() < 13 ? "too_short" : "too_long");
		} else if (!luhn(number)) {
			error(errs, key, "invalid_value");
		}
		boolean known = false;
		JSONArray types = config(c).getJSONArray("cardTypes");
		for (int i = 0; i < types.length(); i++) {
			known |= types.getJSONObject(i).getString("code").equals(str(pm, "cardType"));
		}
		if (!known) {
			error(errs, "paymentMethod/cardType", "invalid_value");
		}
		if (str(pm, "cardholderName") == null) {
			error(errs, "paymentMethod/cardholderName", "null_field");
		}
		if (cvv == null || !cvv.matches("\\d{3,4}")) {
			error(errs, "paymentMethod/cardSecurityCode", cvv == null ? "null_field" : "invalid_format");
		}
		expiry(pm, errs);
		return obj("savedCardCode", "SC" + s.nextSeq(), "lastFour", number == null || number.length() < 4 ? null : number.substring(number.length() - 4),
				"cardType", str(pm, "cardType"), "cardholderName", str(pm, "cardholderName"),
				"expirationMonth", pm.optInt("expirationMonth"), "expirationYear", year(pm));
	}

	private static int year(JSONObject pm) {
		int y = pm.optInt("expirationYear");
		return y < 100 ? 2000 + y : y;
	}

	private static void expiry(JSONObject pm, JSONObject errs) throws JSONException {
		int month = pm.optInt("expirationMonth");
		if (month < 1 || month > 12) {
			error(errs, "paymentMethod/expirationMonth", "invalid_date");
		} else if (YearMonth.of(year(pm), month).isBefore(YearMonth.now())) {
			error(errs, "paymentMethod/expirationYear", "invalid_date");
		}
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}

	private static void address(JSONObject a, JSONObject errs) throws JSONException {
		for (String field : new String[] {"street", "postalCode"}) {
			if (str(a, field) == null) {
				error(errs, "address/" + field, "null_field");
			}
		}
	}

	private BigDecimal amount(JSONObject c, Req r, JSONObject errs) throws JSONException {
		BigDecimal amount = number(r.p, "amount");
		if (amount == null) {
			error(errs, "amount", "null_field");
		} else if (amount.compareTo(number(config(c), "rechargeMinAmount")) < 0) {
			error(errs, "amount", "too_low");
		} else if (amount.compareTo(number(config(c), "rechargeMaxAmount")) > 0) {
			error(errs, "amount", "too_high");
		}
		return amount;
	}

	/** The billing stand-in: it answers unpaid unless payments were approved on the server. */
	boolean charge() {
		return s.paymentsApproved;
	}

	private JSONObject recharge(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), errs = new JSONObject(), pm = r.p.optJSONObject("paymentMethod");
		s.client(r, false);
		s.active(c);
		BigDecimal amount = amount(c, r, errs);
		JSONObject card = pm == null ? null : card(c, pm, errs);
		boolean fresh = pm != null && "CREDIT_CARD".equals(str(pm, "paymentMethodType"));
		if (pm == null) {
			error(errs, "paymentMethod", "null_field");
		} else if (fresh) {
			address(r.p.optJSONObject("address"), errs);
		}
		invalid(errs);
		if (fresh && pm.optBoolean("saveCard")) {
			card.put("address", r.p.optJSONObject("address"));
		}
		return reload(c, amount, card, fresh && pm.optBoolean("saveCard"));
	}

	/** Reloads stored value by card; every attempt goes into the recharge history. */
	private JSONObject reload(JSONObject c, BigDecimal amount, JSONObject card, boolean save) throws JSONException {
		boolean paid = charge();
		array(c, "rechargeHistory").put(obj("transactionDatetime", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()),
				"amount", money(amount), "transactionState", paid ? "Success" : "Failed", "lastFour", card.opt("lastFour")));
		if (!paid) {
			return fail("payment.declined");
		}
		BigDecimal balance = s.add(c, storedValue(), amount);
		s.transaction(c, "RECHARGE", null, storedValue(), amount);
		if (save) {
			array(c, "savedCards").put(card);
		}
		return obj("result", "success", "balance", money(balance));
	}

	/** After stored value is spent: reloads the auto-recharge amount when the balance fell under the threshold kept when it was enabled (the guest's, else the merchant's). */
	void autoRecharge(JSONObject c) throws JSONException {
		JSONObject auto = c.optJSONObject("autoRecharge");
		JSONObject card = auto == null ? null : saved(c, auto.getString("savedCardCode"));
		if (card != null && s.balance(c, storedValue()).compareTo(new BigDecimal(auto.getString("threshold"))) < 0) {
			reload(c, new BigDecimal(auto.getString("amount")), card, false);
		}
	}

	private JSONObject saved(JSONObject c, String code) throws JSONException {
		JSONArray cards = array(c, "savedCards");
		for (int i = 0; code != null && i < cards.length(); i++) {
			if (code.equals(cards.getJSONObject(i).getString("savedCardCode"))) {
				return cards.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject savedCard(Req r) throws JSONException {
		JSONArray cards = array(s.auth(r, "account_read"), "savedCards");
		JSONObject pick = cards.length() == 0 ? null : cards.getJSONObject(0);
		for (int i = 0; i < cards.length(); i++) {
			pick = cards.getJSONObject(i).optBoolean("isAutoRechargeDefault") ? cards.getJSONObject(i) : pick;
		}
		return pick == null ? fail("payment.no_saved_card") : obj("result", "success", "savedCard", pick);
	}

	/** Nickname, billing address and the two default flags (a default flag moves off the other cards). */
	private void settings(JSONObject c, JSONObject card, Req r) throws JSONException {
		card.putOpt("nickname", r.s("nickname"));
		card.putOpt("address", r.p.optJSONObject("address"));
		for (String flag : new String[] {"isAutoRechargeDefault", "isPayByMobileDefault"}) {
			JSONArray cards = array(c, "savedCards");
			for (int i = 0; r.p.optBoolean(flag) && i < cards.length(); i++) {
				cards.getJSONObject(i).put(flag, false);
			}
			card.put(flag, r.p.optBoolean(flag));
		}
	}

	private JSONObject addSavedCard(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), errs = new JSONObject(), pm = r.p.optJSONObject("paymentMethod");
		s.client(r, false);
		if (pm == null || !"CREDIT_CARD".equals(str(pm, "paymentMethodType"))) {
			error(errs, "paymentMethod/paymentMethodType", "invalid_value");
		}
		JSONObject card = pm == null ? null : card(c, pm, errs);
		address(r.p.optJSONObject("address"), errs);
		invalid(errs);
		settings(c, card, r);
		array(c, "savedCards").put(card);
		return obj("result", "addSuccess", "savedCard", card);
	}

	private JSONObject editSavedCard(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), errs = new JSONObject(), pm = r.p.optJSONObject("paymentMethod");
		s.client(r, false);
		JSONObject card = saved(c, r.s("savedCardCode"));
		if (card == null || !card.getString("lastFour").equals(r.s("lastFour"))) {
			return fail("payment.saved_card_not_found");
		}
		if (pm != null && pm.has("expirationMonth")) {
			expiry(pm, errs);
		}
		if (r.p.has("address")) {
			address(r.p.optJSONObject("address"), errs);
		}
		invalid(errs);
		if (pm != null && pm.has("expirationMonth")) {
			card.put("expirationMonth", pm.optInt("expirationMonth")).put("expirationYear", year(pm));
		}
		card.putOpt("cardholderName", pm == null ? null : str(pm, "cardholderName"));
		settings(c, card, r);
		return obj("result", "editSuccess", "savedCard", card);
	}

	private JSONObject deleteSavedCard(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write");
		s.client(r, false);
		JSONArray cards = array(c, "savedCards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if (card.getString("savedCardCode").equals(r.s("savedCardCode")) && card.getString("lastFour").equals(r.s("lastFour"))) {
				cards.remove(i);
				JSONObject auto = c.optJSONObject("autoRecharge");
				if (auto != null && auto.getString("savedCardCode").equals(r.s("savedCardCode"))) {
					c.remove("autoRecharge");
				}
				return ok();
			}
		}
		return fail("payment.saved_card_not_found");
	}

	/** Turns auto recharge on with a saved card, or with a new card that is saved for it. */
	private JSONObject autoRechargeEnable(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), errs = new JSONObject(), pm = r.p.optJSONObject("paymentMethod");
		s.client(r, false);
		s.active(c);
		BigDecimal amount = amount(c, r, errs);
		JSONObject card = pm == null ? null : card(c, pm, errs);
		if (pm == null) {
			error(errs, "paymentMethod", "null_field");
		}
		invalid(errs);
		if (saved(c, card.getString("savedCardCode")) == null) {
			array(c, "savedCards").put(card.put("address", r.p.opt("address")));
		}
		JSONArray cards = array(c, "savedCards");
		for (int i = 0; i < cards.length(); i++) {
			cards.getJSONObject(i).put("isAutoRechargeDefault", cards.getJSONObject(i) == card);
		}
		BigDecimal threshold = number(r.p, "threshold");
		c.put("autoRecharge", obj("amount", money(amount), "savedCardCode", card.getString("savedCardCode"),
				"threshold", money(threshold == null ? number(config(c), "autoRechargeThreshold") : threshold)));
		return ok();
	}

	private JSONObject autoRechargeDisable(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write");
		s.client(r, false);
		JSONObject auto = c.optJSONObject("autoRecharge");
		if (auto == null) {
			return fail("payment.auto_recharge_not_enabled");
		}
		c.remove("autoRecharge");
		JSONArray cards = array(c, "savedCards");
		for (int i = cards.length() - 1; i >= 0; i--) {
			if (cards.getJSONObject(i).getString("savedCardCode").equals(auto.getString("savedCardCode"))) {
				if (r.p.optBoolean("deleteSavedCard")) {
					cards.remove(i);
				} else {
					cards.getJSONObject(i).put("isAutoRechargeDefault", false);
				}
			}
		}
		return ok();
	}

	/** The card's transactions from dateStart (yyyy-MM-dd...) on, with the wallets they name. */
	private JSONObject transactionHistory(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read");
		String from = r.s("dateStart");
		if (from != null && !from.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			return fail("history.invalid_date");
		}
		JSONArray all = array(c, "transactions"), out = new JSONArray(), walletInfo = new JSONArray(), wallets = s.seed.getJSONArray("wallets");
		for (int i = 0; i < all.length(); i++) {
			if (from == null || all.getJSONObject(i).getString("datetime").compareTo(from) >= 0) {
				out.put(all.getJSONObject(i));
			}
		}
		for (int i = 0; i < wallets.length(); i++) {
			JSONObject w = wallets.getJSONObject(i);
			walletInfo.put(obj("walletCode", w.get("walletCode"), "name", w.get("name"), "scale", w.get("scale")));
		}
		return obj("result", "success", "walletInfo", walletInfo, "transactions", out);
	}

	/**
	 * Redeems points for reward items: the total must match the catalogue, items that ship need an address and
	 * a contact, on-card rewards are credited to their wallet.
	 */
	private JSONObject executeSale(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), program = s.seed.getJSONObject("rewardProgram");
		s.client(r, false);
		s.active(c);
		JSONObject pm = r.p.optJSONObject("paymentMethod");
		if (!"REWARDS_FROM_POINTS".equals(r.s("programType")) || pm == null || !"POINTS".equals(str(pm, "paymentMethodType"))) {
			return fail("sale.invalid_program_type");
		}
		BigDecimal total = BigDecimal.ZERO;
		boolean ships = false;
		JSONArray groups = r.p.optJSONArray("orderItemGroups"), lines = new JSONArray(), catalogue = program.getJSONArray("itemConfigs");
		for (int g = 0; groups != null && g < groups.length(); g++) {
			JSONArray items = groups.getJSONObject(g).optJSONArray("orderItems");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject line = items.getJSONObject(i), item = null;
				for (int k = 0; k < catalogue.length(); k++) {
					item = catalogue.getJSONObject(k).getString("code").equals(line.optString("code")) ? catalogue.getJSONObject(k) : item;
				}
				int quantity = line.optInt("quantity");
				if (item == null || quantity < 1) {
					return fail("sale.invalid_item");
				}
				total = total.add(new BigDecimal(item.getString("price")).multiply(BigDecimal.valueOf(quantity)));
				ships |= item.optBoolean("requiresShipping");
				lines.put(obj("item", item, "quantity", quantity));
			}
		}
		if (lines.length() == 0 || number(r.p, "totalPrice") == null || number(r.p, "totalPrice").compareTo(total) != 0) {
			return fail("sale.price_mismatch");
		}
		JSONObject address = r.p.optJSONObject("shippingAddress"), contact = r.p.optJSONObject("shippingContact");
		if (ships && (str(address, "address1") == null || str(address, "city") == null || str(address, "postalCode") == null
				|| str(contact, "firstName") == null || str(contact, "lastName") == null)) {
			return fail("sale.shipping_address_required");
		}
		int points = program.getInt("pointsWalletCode");
		if (s.balance(c, points).compareTo(total) < 0) {
			return fail("sale.insufficient_points");
		}
		s.add(c, points, total.negate());
		JSONArray deltas = new JSONArray().put(points).put(total.negate());
		for (int i = 0; i < lines.length(); i++) {
			JSONObject item = lines.getJSONObject(i).getJSONObject("item");
			if (item.has("onCardRewardWalletCode")) {
				BigDecimal reward = new BigDecimal(item.getString("onCardRewardAmount")).multiply(BigDecimal.valueOf(lines.getJSONObject(i).getInt("quantity")));
				s.add(c, item.getInt("onCardRewardWalletCode"), reward);
				deltas.put(item.getInt("onCardRewardWalletCode")).put(reward);
			}
		}
		Object[] pairs = new Object[deltas.length()];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = deltas.get(i);
		}
		int order = s.transaction(c, "REDEMPTION", null, pairs);
		array(c, "orders").put(obj("orderNumber", "ORD" + order, "orderItemGroups", groups, "totalPrice", total.toPlainString(),
				"shippingAddress", ships ? address : null, "shippingContact", ships ? contact : null));
		return obj("result", "success", "orderNumber", "ORD" + order, "pointsBalance", s.balance(c, points).toPlainString());
	}

	/** Moves every balance of another card (unregistered, or the same user's) onto the token's card. */
	private JSONObject transferBalances(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write");
		s.client(r, false);
		s.active(c);
		JSONObject from = s.card(r.s("fromPrintedCardNumber"));
		String integration = r.s("integrationIdentifier");
		if (integration == null || !s.seed.getJSONObject("clients").has(integration)) {
			return fail("transfer.invalid_integration");
		}
		if (from == null || from == c || "TERMINATED".equals(from.getString("status"))
				|| (registered(from) && !from.getString("username").equalsIgnoreCase(c.optString("username")))) {
			return fail("transfer.invalid_card");
		}
		JSONArray wallets = s.seed.getJSONArray("wallets");
		for (int i = 0; i < wallets.length(); i++) {
			int w = wallets.getJSONObject(i).getInt("walletCode");
			BigDecimal amount = s.balance(from, w);
			if (amount.signum() > 0) {
				s.add(c, w, amount);
				s.add(from, w, amount.negate());
				s.transaction(c, "TRANSFER", null, w, amount);
				s.transaction(from, "TRANSFER", null, w, amount.negate());
			}
		}
		return ok();
	}
}
