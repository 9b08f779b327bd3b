/*
 * Serializes a stored value payment method into a JSON object holding only its payment method
 * type, under the key paymentMethodType.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.StoredValuePaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValuePaymentMethodJSON {
	public static JSONObject toJSON(StoredValuePaymentMethod storedValuePaymentMethod) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("paymentMethodType", storedValuePaymentMethod.getPaymentMethodType());
		
		return jo;
	}
}
