/*
 * Builds a shipping option from a JSON object by copying its code, label and price as strings
 * through JSONUtil.optString.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ShippingOption;

import org.json.JSONObject;

public class ShippingOptionJSON {
	public static ShippingOption fromJSON(JSONObject jo) {
		ShippingOption so = new ShippingOption();
		so.setCode(JSONUtil.optString(jo, "code"));
		so.setLabel(JSONUtil.optString(jo, "label"));
		so.setPrice(JSONUtil.optString(jo, "price"));
		
		return so;
	}
}
