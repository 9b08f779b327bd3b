/*
 * Converts CardInformation to and from JSON holding a printed and a masked card number.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CardInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInformationJSON {
	
	/**
	 * creates CardInformation from JSONObject
	 * @param JSONObject jo
	 * @return CardInformation
	 * @throws JSONException
	 */
	public static CardInformation fromJSON (JSONObject jo) throws JSONException {
		// A null object returns null, which lets card arrays read with optJSONObject keep null
		// entries instead of failing.
		if (jo == null) {
			return null;
		}
		
		CardInformation ci = new CardInformation();
		ci.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
		ci.setMaskedCardNumber(JSONUtil.optString(jo, "maskedCardNumber"));
		return ci;
	}
	
	/**
	 * @param CardInformation ci
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject toJSON (CardInformation ci) throws JSONException {
		JSONObject jo = new JSONObject();
		// The check runs before anything is written, so a missing printed number fails with
		// JSONException. A null masked number is allowed and is simply omitted by putOpt.
		if (ci.getPrintedCardNumber() == null) {
			throw new JSONException("CardInformation.printedCardNumber may not be null");
		}
		jo.putOpt("printedCardNumber", ci.getPrintedCardNumber());
		jo.putOpt("maskedCardNumber",ci.getMaskedCardNumber());
		return jo;
	}

}
