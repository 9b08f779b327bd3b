/*
 * Writes a region's type and store code to JSON; putOpt skips null values, so an absent field
 * produces no key.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Region;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionJSON {
	public static JSONObject toJSON(Region rg) throws JSONException {
		JSONObject jo = new JSONObject();

		jo.putOpt("regionType", rg.getRegionType());

		jo.putOpt("storeCode", rg.getStoreCode());

		return jo;

	}
}
