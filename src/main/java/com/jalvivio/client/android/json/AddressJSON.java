/*
 * Maps Address to and from a flat JSON object with one string key for each address line, city,
 * region, postal code, country and phone.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressJSON {
	/**
	 * creates java Address object from JSONObject
	 * @param jo
	 * @return Address
	 */
	public static Address fromJSON(JSONObject jo) throws JSONException {
		// A null object returns null, so a missing nested address stays null in the caller's
		// model.
		if (jo == null) {
			return null;
		}
		Address a = new Address();
		a.setAddress1(JSONUtil.optString(jo, "address1"));
		a.setAddress2(JSONUtil.optString(jo, "address2"));
		a.setCity(JSONUtil.optString(jo, "city"));
		a.setStateProvince(JSONUtil.optString(jo, "stateProvince"));
		a.setPostalCode(JSONUtil.optString(jo, "postalCode"));
		a.setCountry(JSONUtil.optString(jo, "country"));
		a.setPhone(JSONUtil.optString(jo, "phone"));
		return a;
	}
	
	public static JSONObject toJSON(Address a) throws JSONException {
		JSONObject jo = new JSONObject();
		// putOpt skips null values, so a partly filled Address writes only its set keys. The
		// Address itself must be non-null.
		jo.putOpt("address1", a.getAddress1());
		jo.putOpt("address2", a.getAddress2());
		jo.putOpt("city", a.getCity());
		jo.putOpt("stateProvince", a.getStateProvince());
		jo.putOpt("postalCode", a.getPostalCode());
		jo.putOpt("country", a.getCountry());
		jo.putOpt("phone", a.getPhone());
		return jo;
	}
}
