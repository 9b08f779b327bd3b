/*
 * Reads a credit card tender item from JSON: the card-specific strings are copied one by one, then
 * the same object goes to TenderItemDetailParamsJSON for the tender fields it shares with other
 * tender types.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CreditCardTenderItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link CreditCardTenderItem}.
 */
public class CreditCardTenderItemJSON {

    /**
     * Convert a JSON Object into a {@link CreditCardTenderItem}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static CreditCardTenderItem fromJSON(JSONObject jo) throws JSONException {
        // A null input yields null rather than an empty item.
        if (jo == null) {
            return null;
        }

        CreditCardTenderItem c = new CreditCardTenderItem();

        // Each setter runs only when its key gives a non-null string, so a missing key leaves the
        // item's own default in place.
        if (JSONUtil.optString(jo, "cardholder") != null) {
            c.setCardHolder(JSONUtil.optString(jo, "cardholder"));
        }
        if (JSONUtil.optString(jo, "cardType") != null) {
            c.setCardType(JSONUtil.optString(jo, "cardType"));

        }

        if (JSONUtil.optString(jo, "expiration") != null) {
            c.setExpiration(JSONUtil.optString(jo, "expiration"));
        }
        if (JSONUtil.optString(jo, "iin") != null) {
            c.setIin(JSONUtil.optString(jo, "iin"));
        }

        c.setTenderItem(TenderItemDetailParamsJSON.fromJSON(jo));

        return c;
    }
}
