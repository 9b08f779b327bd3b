/*
 * Maps Address2 to and from a JSON object keyed street, city, stateProvince, postalCode and
 * country.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Address2;

import org.json.JSONException;
import org.json.JSONObject;

public class Address2JSON {

	/**
	 * @param Address2 a
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject toJSON (Address2 a) throws JSONException {
		JSONObject jo = new JSONObject();
		// org.json's put with a null value adds no key, so unset parts are left out rather than
		// written as JSON null. The Address2 itself must be non-null.
		jo.put("street", a.getStreet());
		jo.put("city", a.getCity());
		jo.put("stateProvince", a.getStateProvince());
		jo.put("postalCode", a.getPostalCode());
		jo.put("country", a.getCountry());
		
		return jo;
	}
	
	/**
	 * @param JSONObject jo
	 * @return Address2
	 * @throws JSONException
	 */
	public static Address2 fromJSON (JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		
		Address2 a = new Address2();
		a.setStreet(JSONUtil.optString(jo, "street"));
		a.setCity(JSONUtil.optString(jo, "city"));
		// The "stateProvince" key is stored through setState, and toJSON reads it back through
		// getStateProvince.
		a.setState(JSONUtil.optString(jo, "stateProvince"));
		a.setPostalCode(JSONUtil.optString(jo, "postalCode"));
		a.setCountry(JSONUtil.optString(jo, "country"));
		
		return a;
	}
}
