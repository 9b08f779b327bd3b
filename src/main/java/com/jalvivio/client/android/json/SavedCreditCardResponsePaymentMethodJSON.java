/*
 * Maps a saved credit card from the server to and from JSON. Parsing uses org.json optString,
 * which gives an empty string for absent keys; it turns expiry month and year into integers and
 * the default flags into booleans, and hands the address object to Address2JSON. Writing uses
 * putOpt, so null getters produce no key.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedCreditCardResponsePaymentMethodJSON {
	public static SavedCreditCardResponsePaymentMethod fromJSON(JSONObject jo) throws JSONException {
		SavedCreditCardResponsePaymentMethod method = new SavedCreditCardResponsePaymentMethod();
		method.setCardHolderName(jo.optString("cardholderName"));
		
		method.setCardType(jo.optString("cardType"));
		
		method.setLastFour(jo.optString("lastFour"));

		if( ! jo.optString("expirationMonth").equals("") && jo.optString("expirationMonth") != null){
			// Integer.parseInt throws NumberFormatException on non-numeric text such as "Dec", and
			// nothing here catches it.
			method.setExpirationMonth(Integer.parseInt(jo.optString("expirationMonth")));
		}
		// Year is skipped when absent or empty.
		if( ! jo.optString("expirationYear").equals("")){
			method.setExpirationYear(Integer.parseInt(jo.optString("expirationYear")));
		}
		
		method.setSavedCardCode(jo.optString("savedCardCode"));
		
		if(jo.optString("isAutoRechargeDefault") != null) {
			// Boolean.parseBoolean yields true only for "true" in any case; an absent key gives ""
			// and therefore false.
			method.setAutoRechargeDefault(Boolean.parseBoolean(jo.optString("isAutoRechargeDefault")));
		}
		
		if(jo.optString("isPayByMobileDefault") != null) {
			method.setPayByMobileDefault(Boolean.parseBoolean(jo.optString("isPayByMobileDefault")));
		}
		
		if(jo.optString("address") != null) {
			// optJSONObject gives null when the address is missing or is not an object, and that
			// null is passed to Address2JSON.
			method.setAddress(Address2JSON.fromJSON(jo.optJSONObject("address")));
		}
		if(jo.optString("nickname") != null) {
			method.setNickName(jo.optString("nickname"));
		}
		
		return method;
	}

	public static JSONObject toJSON(SavedCreditCardResponsePaymentMethod method) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("username", method.getCardHolderName());

		jo.put("cardType", method.getCardType());

		jo.putOpt("lastFour", method.getLastFour());
		
		jo.putOpt("expirationMonth", method.getExpirationMonth());
		
		jo.putOpt("expirationYear", method.getExpirationYear());
		
		jo.putOpt("savedCardCode", method.getSavedCardCode());
		
		jo.putOpt("isAutoRechargeDefault", method.getAutoRechargeDefault());
		
		jo.putOpt("isPayByMobileDefault", method.getPayByMobileDefault());
		
		jo.putOpt("nickname", method.getNickName());
		
		return jo;

	}
}
