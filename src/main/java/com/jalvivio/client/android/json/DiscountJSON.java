package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Discount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link Discount}.
 */
public class DiscountJSON {

    /**
     * Convert a JSON Object into a {@link Discount}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static Discount fromJSON(JSONObject jo) throws JSONException {
        // Null in gives null out.
        if (jo == null) {
            return null;
        }

        Discount discount = new Discount();
        // Amount and price are doubles, while code and description stay strings; absent keys leave
        // each unset.
        discount.setAmount(JSONUtil.optDouble(jo, "amount"));
        discount.setCode(JSONUtil.optString(jo, "code"));
        discount.setDescription(JSONUtil.optString(jo, "description"));
        discount.setPrice(JSONUtil.optDouble(jo, "price"));
        return discount;
    }

}
