/*
 * Serializes a points payment method into a JSON object that carries only its payment method type,
 * the single field this writer emits.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.PointsPaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsPaymentMethodJSON {
	public static JSONObject toJSON(PointsPaymentMethod pointsPaymentMethod) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("paymentMethodType", pointsPaymentMethod.getPaymentMethodType());

		return jo;
	}
}
