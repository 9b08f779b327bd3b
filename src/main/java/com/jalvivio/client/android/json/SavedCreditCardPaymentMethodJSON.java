/*
 * Serializes a saved credit card payment method to JSON with its type, card code and last four
 * digits; the saved card value is written under the key savedCardCode.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.SavedCreditCardPaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedCreditCardPaymentMethodJSON {
	public static JSONObject toJSON(SavedCreditCardPaymentMethod savedCreditCardPayment) throws JSONException  {
		JSONObject jo = new JSONObject();
		jo.put("paymentMethodType", savedCreditCardPayment.getPaymentMethodType());

		jo.put("savedCardCode", savedCreditCardPayment.getSavedCard());

		jo.put("lastFour", savedCreditCardPayment.getLastFour());
		
		return jo;
	}
}
