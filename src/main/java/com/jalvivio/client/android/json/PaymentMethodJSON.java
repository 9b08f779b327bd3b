/*
 * Serializes a payment method by testing its runtime type against four kinds in turn and passing
 * it to that kind's converter. The first matching branch wins, so the order of the instanceof
 * tests decides the result for any class that is a subtype of more than one kind.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.PaymentMethod;
import com.jalvivio.client.android.api.PointsPaymentMethod;
import com.jalvivio.client.android.api.SavedCreditCardPaymentMethod;
import com.jalvivio.client.android.api.StoredValuePaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a payment method with the converter of its kind; null gives null.
 */
public class PaymentMethodJSON {

	public static JSONObject toJSON(PaymentMethod paymentMethod) throws JSONException {
		if (paymentMethod instanceof CreditCardPaymentMethod) {
			return CreditCardPaymentMethodJSON.toJSON((CreditCardPaymentMethod) paymentMethod);
		} else if (paymentMethod instanceof SavedCreditCardPaymentMethod) {
			return SavedCreditCardPaymentMethodJSON.toJSON((SavedCreditCardPaymentMethod) paymentMethod);
		} else if (paymentMethod instanceof PointsPaymentMethod) {
			return PointsPaymentMethodJSON.toJSON((PointsPaymentMethod) paymentMethod);
		} else if (paymentMethod instanceof StoredValuePaymentMethod) {
			return StoredValuePaymentMethodJSON.toJSON((StoredValuePaymentMethod) paymentMethod);
		}
		// Reached for null, because instanceof is false for null, and for any other PaymentMethod
		// kind. Callers get null instead of an exception.
		return null;
	}
}
