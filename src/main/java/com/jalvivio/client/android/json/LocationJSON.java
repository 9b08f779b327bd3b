/*
 * Builds a Store from a store location object. Plain values are read through JSONUtil, and the
 * address is read by AddressJSON.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Store;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a store location; absent keys leave their property null.
 */
public class LocationJSON {

	public static Store fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		Store store = new Store();
		store.setCode(JSONUtil.optString(jo, "code"));
		store.setName(JSONUtil.optString(jo, "name"));
		// optJSONObject gives null when "address" is absent or not an object, and that null goes
		// to AddressJSON as it stands.
		store.setAddress(AddressJSON.fromJSON(jo.optJSONObject("address")));
		// A comma-separated list of opening hours.
		store.setHoursOfOperation(JSONUtil.optString(jo, "hoursOfOperation"));
		// optDouble gives null, not NaN or 0, for a missing coordinate.
		store.setLatitude(JSONUtil.optDouble(jo, "latitude"));
		store.setLongitude(JSONUtil.optDouble(jo, "longitude"));
		store.setDistance(JSONUtil.optDouble(jo, "distance"));
		// Gives null unless the value reads as true or false.
		store.setIsPayByMobileActive(JSONUtil.optBoolean(jo, "isPayByMobileActive"));
		return store;
	}
}
