package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Expiration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link Expiration}.
 */
public class ExpirationJSON {

    /**
     * Convert a {@link JSONObject} into a {@link Expiration}
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static Expiration fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        Expiration expiration = new Expiration();
        // The amount is read as BigDecimal, which keeps the exact money value.
        expiration.setAmount(JSONUtil.optBigDecimal(jo, "amount"));
        // The date is read through JSONUtil.optDate, so its format is whatever that helper
        // accepts.
        expiration.setExpirationDate(JSONUtil.optDate(jo, "expirationDate"));
        return expiration;
    }

    /**
     * Convert a {@link Expiration} into a {@link JSONObject}
     * 
     * @throws JSONException
     *             if {@code expiration} has a problem
     */
    public static JSONObject toJSON(Expiration expiration) throws JSONException {
        JSONObject jo = new JSONObject();
        // The amount is written as its string form, for example "12.50", keeping its scale, and
        // left out when null.
        jo.putOpt("amount", null == expiration.getAmount() ? null : expiration.getAmount().toString());
        // The date is written with its own toString form, which need not be the form that optDate
        // reads back.
        jo.putOpt("expirationDate", expiration.getExpirationDate() != null ? expiration.getExpirationDate().toString() : null);
        return jo;
    }

}
