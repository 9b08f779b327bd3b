/*
 * Turns a JSON entry into a fresh PaymentMethodTypeEntry without reading any of its keys, so every
 * non-null entry converts to the same kind of empty object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.PaymentMethodTypeEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment method type entry of a sale program; it holds no fields that are read.
 */
public class PaymentMethodTypeEntryJSON {

	public static PaymentMethodTypeEntry fromJSON(JSONObject jo) throws JSONException {
		return jo == null ? null : new PaymentMethodTypeEntry();
	}
}
