/*
 * Parses one discount or service charge line from JSON into a DiscountAndServiceChargeItem;
 * DiscountItemJSON calls it with the same object it receives.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.DiscountAndServiceChargeItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link DiscountAndServiceChargeItem}.
 */
public class DiscountAndServiceChargeItemJSON {
    /**
     * Returns null for null input; otherwise every field is optional and set only when its key
     * yields a non-null value, so absent keys leave the item's defaults untouched.
     */
    public static DiscountAndServiceChargeItem fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        DiscountAndServiceChargeItem c = new DiscountAndServiceChargeItem();
        // Price and quantity stay as strings and are not parsed to numbers here, so any numeric
        // handling happens wherever the item is read.
        if (JSONUtil.optString(jo, "price") != null) {
            c.setPrice(JSONUtil.optString(jo, "price"));
        }
        if (JSONUtil.optString(jo, "itemId") != null) {
            c.setItemId(JSONUtil.optString(jo, "itemId"));
        }
        if (JSONUtil.optString(jo, "name") != null) {
            c.setName(JSONUtil.optString(jo, "name"));
        }
        if (JSONUtil.optString(jo, "type") != null) {
            c.setType(JSONUtil.optString(jo, "type"));
        }
        // The two flags go through optBoolean and seat through optInteger, each null-checked the
        // same way as the strings.
        if (JSONUtil.optBoolean(jo, "isTaxable") != null) {
            c.setIsTaxable(JSONUtil.optBoolean(jo, "isTaxable"));
        }
        
        if(JSONUtil.optBoolean(jo, "isVoided") != null){
            c.setIsVoided(JSONUtil.optBoolean(jo, "isVoided"));
        }
        
        if (JSONUtil.optString(jo, "quantity") != null) {
            c.setQuantity(JSONUtil.optString(jo, "quantity"));
        }
        if (JSONUtil.optString(jo, "referenceLine") != null) {
            c.setReferenceLine(JSONUtil.optString(jo, "referenceLine"));
        }
        if (JSONUtil.optInteger(jo, "seat") != null) {
            c.setSeat(JSONUtil.optInteger(jo, "seat"));
        }
        
        return c;
    }

}
