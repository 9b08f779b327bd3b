/*
 * Reads a check header (cashier, open and close times, number, table, identifiers, revenue center
 * and seat count) from JSON into a HeaderInfo, returning null for a null object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.HeaderInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckHeaderJSON {

	/**
	 * creates HeaderInfo object from JSONObject
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	public static HeaderInfo fromJSON(JSONObject jo) throws JSONException {
		if(jo == null) {
			return null;
		}
		HeaderInfo h = new HeaderInfo();
		
		h.setCashier(JSONUtil.optString(jo, "cashier"));
		h.setCloseTime(JSONUtil.optString(jo, "closeTime"));
		// Boolean and integer fields use JSONUtil's boxed-value helpers rather than org.json's
		// primitive optBoolean and optInt.
		h.setIsReturn(JSONUtil.optBoolean(jo, "isReturn"));
		h.setNumber((JSONUtil.optString(jo, "number")));
		h.setOpenTime(JSONUtil.optString(jo, "openTime"));
		h.setTableNumber(JSONUtil.optString(jo, "tableNumber"));
		h.setUniqueIdentifier(JSONUtil.optString(jo, "uniqueIdentifier"));
		h.setRevenueCenterNumber(JSONUtil.optInteger(jo, "revenueCenterNumber"));
		h.setSeatCount(JSONUtil.optInteger(jo, "seatCount"));
		return h;
	}
}
