/*
 * Wraps a DiscountAndServiceChargeItem parsed from the same JSON object into a DiscountItem.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.DiscountItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link DiscountItem}.
 */
public class DiscountItemJSON {
    public static DiscountItem fromJSON(JSONObject jo) throws JSONException {
        // Returning early keeps a null input from producing a DiscountItem with nothing inside.
        if (jo == null) {
            return null;
        }
        DiscountItem c = new DiscountItem();
        c.setDiscountItem(DiscountAndServiceChargeItemJSON.fromJSON(jo));
        return c;
    }

}
