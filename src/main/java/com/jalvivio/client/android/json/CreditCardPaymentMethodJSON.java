/*
 * Builds the JSON object for a credit card payment method, copying the method type, card type,
 * holder name, card number, expiration month and year, security code and save flag under fixed
 * keys.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CreditCardPaymentMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link CreditCardPaymentMethod}.
 */
public class CreditCardPaymentMethodJSON {

    /**
     * Convert a {@link CreditCardPaymentMethod} into a {@link JSONObject}.
     * 
     * @throws JSONException
     *             if {@code creditCardPaymentMethod} has a problem
     */
    public static JSONObject toJSON(CreditCardPaymentMethod creditCardPaymentMethod) throws JSONException {

        JSONObject jo = new JSONObject();

        // This converter calls put rather than putOpt; the keys "cardholderName" and "saveCard" do
        // not match the getter names, so a renamed getter must still write these exact keys.
        jo.put("paymentMethodType", creditCardPaymentMethod.getPaymentMethodType());
        jo.put("cardType", creditCardPaymentMethod.getCardType());
        jo.put("cardholderName", creditCardPaymentMethod.getCardHolderName());
        jo.put("cardNumber", creditCardPaymentMethod.getCardNumber());
        jo.put("expirationMonth", creditCardPaymentMethod.getExpirationMonth());
        jo.put("expirationYear", creditCardPaymentMethod.getExpirationYear());
        jo.put("cardSecurityCode", creditCardPaymentMethod.getCardSecurityCode());
        jo.put("saveCard", creditCardPaymentMethod.getSavedCard());

        return jo;
    }

}
