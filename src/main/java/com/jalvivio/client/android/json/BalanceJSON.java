/*
 * Converts Balance between JSON and the model, passing each nested expiration to ExpirationJSON.
 * fromJSON returns null for a null object. toJSON expects a non-null balance and writes the amount
 * as a string.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.Expiration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceJSON {
	
	/**
	 * creates Balance with Balance from JSONObject
	 * @param JSONObject jo
	 * @return Balance
	 * @throws JSONException
	 */
	public static Balance fromJSON (JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		
		Balance balance = new Balance();
		// optInt yields 0 when walletCode is absent or not numeric. A missing wallet and wallet 0
		// therefore read the same.
		balance.setWalletCode(jo.optInt("walletCode"));
		balance.setName(JSONUtil.optString(jo, "name"));
		balance.setBalance(JSONUtil.optBigDecimal(jo, "balance"));
		balance.setLongName(JSONUtil.optString(jo, "longName"));
		// The "imageCode" key maps to the image property, and toJSON writes it back under the same
		// key.
		balance.setImage(JSONUtil.optString(jo, "imageCode"));
		balance.setShortName(JSONUtil.optString(jo, "shortName"));
		
		JSONArray a = jo.optJSONArray("expirations");
		if (a != null) {
			List<Expiration> expirations = new ArrayList<Expiration>();
			balance.setExpirations(expirations);
			for (int i=0;i<a.length();i++) {
				// getJSONObject is strict, so a non-object element in expirations throws
				// JSONException.
				expirations.add(ExpirationJSON.fromJSON(a.getJSONObject(i)));
			}
		}	
		return balance;
	}
	
	/**
	 * @param Balance balance
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject toJSON (Balance balance) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("walletCode", balance.getWalletCode());
		jo.putOpt("name", balance.getName());
		// BigDecimal.toString keeps the scale, so 12.50 is written as the string "12.50" rather
		// than the number 12.5.
		jo.putOpt("balance", balance.getBalance() == null ? null : balance.getBalance().toString());
		jo.putOpt("imageCode", balance.getImage () != null ? balance.getImage ().toString() : null);
		jo.putOpt("shortName", balance.getShortName());
		if (balance.getExpirations() != null) {
			JSONArray a = new JSONArray();
			for (Expiration e : balance.getExpirations()) {
				a.put(ExpirationJSON.toJSON(e));
			}
			jo.put("expirations", a);
		}
		return jo;
	}
}
