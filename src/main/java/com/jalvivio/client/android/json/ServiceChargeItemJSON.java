/*
 * Parses a service charge item: null input gives null; otherwise the shared discount and charge
 * fields are parsed from the same object and fullPrice is added.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ServiceChargeItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceChargeItemJSON {
	public static ServiceChargeItem fromJSON(JSONObject jo) throws JSONException {
		ServiceChargeItem c;
		if (jo == null) {
			c = null;
		} else {
			c = new ServiceChargeItem();
			c.setServiceChargeItem(DiscountAndServiceChargeItemJSON.fromJSON(jo));
			c.setFullPrice(JSONUtil.optString(jo, "fullPrice"));
		}
		return c;
	}
}
