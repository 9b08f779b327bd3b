/*
 * Stand-in for the loyalty platform's REST server (see LoyaltyServer): check-in with short card numbers and
 * pay by mobile (order from the menu onto the check of a check-in, apply rewards, pay, receipts).
 */
package loyaltystub;

import static loyaltystub.LoyaltyServer.*;

import loyaltystub.LoyaltyServer.Req;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Checks {
	private final LoyaltyServer s;
	private final Payments payments;

	Checks(LoyaltyServer s, Payments payments) {
		this.s = s;
		this.payments = payments;
		s.on("POST", "checkin/checkinAccount.json", this::checkin);
		s.on("GET", "mobilepayment/orderableItemsByCategory.json", r -> {
			visit(r, s.auth(r, "account_read"));
			return obj("result", "success", "orderableCategories", s.seed.get("menu"));
		});
		s.on("POST", "mobilepayment/orderItems.json", this::orderItems);
		s.on("GET", "mobilepayment/openCheck.json", r -> obj("result", "success", "check", view(check(visit(r, s.auth(r, "account_read"))))));
		s.on("GET", "mobilepayment/openCheckWithAvailableRewards.json", this::checkWithRewards);
		s.on("POST", "mobilepayment/applyRewardToCheck.json", this::applyReward);
		s.on("POST", "mobilepayment/payCheck.json", this::payCheck);
		s.on("GET", "mobilepayment/closedCheck.json", r -> obj("result", "success", "check", view(closed(s.auth(r, "account_read"), r))));
		s.on("GET", "mobilepayment/completedMobilePayments.json", this::completed);
		s.on("POST", "mobilepayment/requestReceiptMessage.json", this::receipt);
	}

	/** The live check-in of the card at the store (any store when null) with the short number (any when null). */
	private JSONObject current(String card, String store, String shortNumber) throws JSONException {
		for (int i = 0; i < s.checkins.length(); i++) {
			JSONObject ci = s.checkins.getJSONObject(i);
			if (ci.getLong("expires") > System.currentTimeMillis() && (card == null || card.equals(ci.getString("card")))
					&& (store == null || store.equals(ci.getString("storeCode")))
					&& (shortNumber == null || shortNumber.equals(ci.getString("shortCardNumber")))) {
				return ci;
			}
		}
		return null;
	}

	/** Checks the card in at a store, or merchant-wide ("corp") without one, and awards the check-in points. */
	private JSONObject checkin(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write");
		s.client(r, false);
		s.active(c);
		String pcn = c.getString("printedCardNumber"), code = r.s("storeCode");
		JSONObject store = s.store(code);
		if (code != null && store == null) {
			return fail("checkin.invalid_store");
		}
		String where = store == null ? "corp" : code, name = store == null ? s.seed.getString("merchantName") : store.getString("name");
		if (current(pcn, where, null) != null) {
			return fail("checkin.already_checked_in");
		}
		String shortNumber;
		do {
			shortNumber = s.digits(6);
		} while (current(null, null, shortNumber) != null);
		long expires = System.currentTimeMillis() + s.seed.getInt("checkinMinutes") * 60000L;
		s.checkins.put(obj("card", pcn, "storeCode", where, "storeName", name, "shortCardNumber", shortNumber, "expires", expires));
		int points = s.wallet("points").getInt("walletCode");
		BigDecimal award = new BigDecimal(s.seed.getString("checkinPoints"));
		s.add(c, points, award);
		s.transaction(c, "CHECKIN", store, points, award);
		return obj("result", "success", "printedCardNumber", pcn, "shortCardNumber", shortNumber, "storeCode", where,
				"storeName", name, "expirationTime", time("yyyy-MM-dd HH:mm:ss Z", expires));
	}

	/** The check-in named by shortCardNumber and storeCode, at a store that takes pay by mobile. */
	private JSONObject visit(Req r, JSONObject c) throws JSONException {
		String store = r.s("storeCode"), shortNumber = r.s("shortCardNumber");
		JSONObject ci = store == null || shortNumber == null ? null : current(c.getString("printedCardNumber"), store, shortNumber);
		if (ci == null) {
			throw no("not_checked_in");
		}
		if (!s.store(store).optBoolean("isPayByMobileActive")) {
			throw no("not_available_at_location");
		}
		return ci;
	}

	private static JSONObject check(JSONObject checkin) {
		JSONObject check = checkin.optJSONObject("check");
		if (check == null) {
			throw no("no_open_check");
		}
		return check;
	}

	private JSONObject orderItems(Req r) throws JSONException {
		JSONObject ci = visit(r, s.auth(r, "account_write"));
		s.client(r, false);
		JSONArray codes = r.p.optJSONArray("itemCodes"), menu = s.seed.getJSONArray("menu"), ordered = new JSONArray();
		for (int i = 0; codes != null && i < codes.length(); i++) {
			JSONObject item = null;
			for (int m = 0; m < menu.length(); m++) {
				JSONArray items = menu.getJSONObject(m).getJSONArray("items");
				for (int k = 0; k < items.length(); k++) {
					item = items.getJSONObject(k).getString("code").equals(codes.optString(i)) ? items.getJSONObject(k) : item;
				}
			}
			if (item == null) {
				return fail("item_not_orderable");
			}
			ordered.put(item);
		}
		if (ordered.length() == 0) {
			return fail("no_items_ordered");
		}
		JSONObject check = ci.optJSONObject("check");
		if (check == null) {
			ci.put("check", check = obj("number", String.valueOf(s.nextSeq()), "openTime", now(), "tip", "0.00",
					"storeCode", ci.get("storeCode"), "storeName", ci.get("storeName"), "items", new JSONArray()));
		}
		JSONArray lines = check.getJSONArray("items");
		for (int i = 0; i < ordered.length(); i++) {
			JSONObject item = ordered.getJSONObject(i);
			lines.put(obj("type", "menuItem", "itemId", item.get("code"), "name", item.get("name"), "price", item.get("price"),
					"fullPrice", item.get("price"), "quantity", "1", "isTaxable", true, "isVoided", false, "seat", 1,
					"referenceLine", String.valueOf(lines.length() + 1)));
		}
		return obj("result", "success", "check", view(check));
	}

	/** Sums of the lines by type: menu items, discounts (negative), tenders. */
	private static BigDecimal sum(JSONObject check, String type) throws JSONException {
		BigDecimal total = BigDecimal.ZERO;
		JSONArray lines = check.getJSONArray("items");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			if (type.equals(l.getString("type"))) {
				total = total.add(number(l, "tender".equals(type) ? "amount" : "price").multiply(new BigDecimal(l.optString("quantity", "1"))));
			}
		}
		return total;
	}

	private BigDecimal total(JSONObject check) throws JSONException {
		BigDecimal net = sum(check, "menuItem").add(sum(check, "discount"));
		return net.add(net.multiply(new BigDecimal(s.seed.getString("taxRate"))).setScale(2, RoundingMode.HALF_UP));
	}

	private BigDecimal due(JSONObject check) throws JSONException {
		return total(check).subtract(sum(check, "tender"));
	}

	private JSONObject view(JSONObject check) throws JSONException {
		BigDecimal sub = sum(check, "menuItem"), discounts = sum(check, "discount"), total = total(check);
		return obj("header", obj("number", check.get("number"), "openTime", check.get("openTime"), "closeTime", check.opt("closeTime"),
						"cashier", "Mobile", "tableNumber", "0", "uniqueIdentifier", check.get("number"), "isReturn", false,
						"revenueCenterNumber", 1, "seatCount", 1),
				"items", check.get("items"),
				"totals", obj("subTotal", money(sub), "discountTotal", money(discounts), "serviceChargeTotal", "0.00",
						"taxTotal", money(total.subtract(sub).subtract(discounts)), "tipTotal", check.get("tip"),
						"tenderTotal", money(sum(check, "tender")), "checkTotal", money(total), "itemizedTotals", new JSONArray()),
				"balanceDue", money(due(check)), "mobilePaymentCode", check.opt("mobilePaymentCode"));
	}

	private JSONObject checkWithRewards(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read"), check = check(visit(r, c));
		JSONArray rewards = new JSONArray(), wallets = s.seed.getJSONArray("wallets");
		for (int i = 0; i < wallets.length(); i++) {
			JSONObject w = wallets.getJSONObject(i);
			BigDecimal balance = s.balance(c, w.getInt("walletCode"));
			if ("reward".equals(w.getString("type")) && balance.signum() > 0) {
				rewards.put(obj("walletCode", w.getInt("walletCode"), "name", w.get("name"), "shortName", w.opt("shortName"),
						"balance", balance.doubleValue(), "giftable", false, "additionalExpiringBalance", 0));
			}
		}
		return obj("result", "success", "availableRewards", rewards, "baseTipAmount", money(sum(check, "menuItem")), "check", view(check));
	}

	/** Takes amount rewards from a reward wallet as a discount on the check, worth up to what is due. */
	private JSONObject applyReward(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), check = check(visit(r, c));
		s.client(r, false);
		JSONObject w = s.wallet(String.valueOf(r.p.optInt("walletCode")));
		BigDecimal units = number(r.p, "amount");
		if (w == null || !"reward".equals(w.getString("type")) || units == null || units.signum() <= 0
				|| units.compareTo(s.balance(c, w.getInt("walletCode"))) > 0) {
			return fail("invalid_reward");
		}
		BigDecimal value = units.multiply(new BigDecimal(w.getString("unitValue"))).min(sum(check, "menuItem").add(sum(check, "discount")));
		check.getJSONArray("items").put(obj("type", "discount", "itemId", "RW" + w.get("walletCode"), "name", w.get("name"),
				"price", money(value.negate()), "quantity", "1", "isTaxable", false, "isVoided", false, "seat", 1));
		s.add(c, w.getInt("walletCode"), units.negate());
		s.transaction(c, "REWARD", s.store(r.s("storeCode")), w.getInt("walletCode"), units.negate());
		return obj("result", "success", "check", view(check));
	}

	/**
	 * Pays part or all of the check with stored value or a card (billing stand-in). A paid-up check closes with a
	 * mobile payment code and earns a point per whole unit of its subtotal.
	 */
	private JSONObject payCheck(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_write"), ci = visit(r, c), check = check(ci), pm = r.p.optJSONObject("paymentMethod");
		s.client(r, false);
		s.active(c);
		BigDecimal amount = number(r.p, "amount"), tip = number(r.p, "tip") == null ? BigDecimal.ZERO : number(r.p, "tip");
		if (!check.getString("number").equals(r.s("checkNumber"))) {
			return fail("check_not_associated_with_checkin");
		}
		if (amount == null || amount.signum() <= 0 || amount.compareTo(due(check)) > 0 || tip.signum() < 0 || pm == null) {
			return fail("invalid_amount");
		}
		String type = str(pm, "paymentMethodType");
		JSONObject detail;
		if ("STORED_VALUE".equals(type)) {
			int sv = payments.storedValue();
			if (s.balance(c, sv).compareTo(amount.add(tip)) < 0) {
				return fail("insufficient_funds");
			}
			s.add(c, sv, amount.add(tip).negate());
			detail = obj("type", "loyaltyCard", "pxTransactionId", s.transaction(c, "PAYMENT", s.store(r.s("storeCode")), sv, amount.add(tip).negate()),
					"masked", "*" + c.getString("printedCardNumber").substring(c.getString("printedCardNumber").length() - 4));
			payments.autoRecharge(c);
		} else {
			JSONObject errs = new JSONObject(), card = payments.card(c, pm, errs);
			invalid(errs);
			if (!payments.charge()) {
				return fail("payment.declined");
			}
			detail = obj("type", "creditCard", "cardholder", card.opt("cardholderName"), "cardType", card.opt("cardType"),
					"expiration", card.opt("expirationMonth") + "/" + card.opt("expirationYear"), "masked", "*" + card.opt("lastFour"));
		}
		JSONArray lines = check.getJSONArray("items");
		lines.put(obj("type", "tender", "itemId", "T" + (lines.length() + 1), "name", type, "amount", money(amount), "seat", 1, "detail", detail));
		check.put("tip", money(new BigDecimal(check.getString("tip")).add(tip)));
		if (due(check).signum() == 0) {
			check.put("closeTime", now()).put("mobilePaymentCode", "MP" + s.nextSeq());
			ci.remove("check");
			array(c, "closedChecks").put(check);
			int points = s.wallet("points").getInt("walletCode");
			BigDecimal earned = sum(check, "menuItem").setScale(0, RoundingMode.DOWN);
			s.add(c, points, earned);
			s.transaction(c, "ACCRUAL", s.store(r.s("storeCode")), points, earned);
		}
		return obj("result", "success", "checkClosed", check.has("closeTime"), "mobilePaymentCode", check.opt("mobilePaymentCode"), "check", view(check));
	}

	private static JSONObject closed(JSONObject c, Req r) throws JSONException {
		JSONArray checks = array(c, "closedChecks");
		for (int i = 0; i < checks.length(); i++) {
			if (checks.getJSONObject(i).getString("mobilePaymentCode").equals(r.s("mobilePaymentCode"))) {
				return checks.getJSONObject(i);
			}
		}
		throw no("check_not_found");
	}

	private JSONObject completed(Req r) throws JSONException {
		JSONArray checks = array(s.auth(r, "account_read"), "closedChecks"), out = new JSONArray();
		for (int i = 0; i < checks.length(); i++) {
			JSONObject check = checks.getJSONObject(i);
			out.put(obj("mobilePaymentCode", check.get("mobilePaymentCode"), "checkNumber", check.get("number"), "storeCode", check.get("storeCode"),
					"storeName", check.get("storeName"), "closeTime", check.get("closeTime"), "checkTotal", money(total(check)), "tipTotal", check.get("tip")));
		}
		return obj("result", "success", "mobilePayments", out);
	}

	private JSONObject receipt(Req r) throws JSONException {
		JSONObject c = s.auth(r, "account_read"), check = closed(c, r);
		s.client(r, false);
		if (!email(r.s("email"))) {
			return fail("invalid_email");
		}
		array(check, "receipts").put(obj("email", r.s("email"), "deliveryMethod", r.s("deliveryMethod"), "datetime", now()));
		return ok();
	}

	private static String now() {
		return time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
	}
}
