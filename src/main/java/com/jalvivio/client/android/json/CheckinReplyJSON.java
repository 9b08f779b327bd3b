package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CheckinReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link CheckinReply}.
 */
public class CheckinReplyJSON {

    /**
     * Convert a JSON Object into {@link CheckinReply}
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static CheckinReply fromJSON(JSONObject jo) throws JSONException {
        // A null object yields a null reply rather than an empty one, so callers must check the
        // result before use.
        if (jo == null) {
            return null;
        }
        
        CheckinReply ci = new CheckinReply();
        // Every field is optional, so a missing key leaves that property unset instead of
        // throwing.
        ci.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
        ci.setShortCardNumber(JSONUtil.optString(jo, "shortCardNumber"));
        ci.setStoreCode(JSONUtil.optString(jo, "storeCode"));
        ci.setStoreName(JSONUtil.optString(jo, "storeName"));
        ci.setExpirationTime(JSONUtil.optString(jo, "expirationTime"));
        return ci;
    }

    /**
     * Convert a {@link CheckinReply} into a {@link JSONObject}.
     * 
     * @throws JSONException
     *             if {@code ci} has a problem
     */
    public static JSONObject toJSON(CheckinReply ci) throws JSONException {
        JSONObject jo = new JSONObject();
        // putOpt skips null values, so unset properties are left out of the JSON object rather
        // than written as JSON null.
        jo.putOpt("printedCardNumber", ci.getPrintedCardNumber());
        jo.putOpt("shortCardNumber", ci.getShortCardNumber());
        jo.putOpt("storeCode", ci.getStoreCode());
        jo.putOpt("storeName", ci.getStoreName());
        jo.putOpt("expirationTime", ci.getExpirationTime());
        return jo;
    }

}
