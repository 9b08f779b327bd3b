/*
 * Parses the common tender item fields: the transaction id, the type and the masked value.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.TenderItemDetailParams;

import org.json.JSONException;
import org.json.JSONObject;

public class TenderItemDetailParamsJSON {
	public static TenderItemDetailParams fromJSON(JSONObject jo) throws JSONException {
		TenderItemDetailParams t = new TenderItemDetailParams();
		
        // Each setter runs only when JSONUtil returns a non-null value, so absent keys keep the
        // object's defaults. Each value is read twice, once to test it and once to set it.
        if(! (JSONUtil.optLong(jo, "pxTransactionId") == null)) {
			t.setPxTransactionId(JSONUtil.optLong(jo, "pxTransactionId"));
        }
        
        if(!(JSONUtil.optString(jo, "type") == null)) {
			t.setType(JSONUtil.optString(jo, "type"));
        }
        
        if(!(JSONUtil.optString(jo, "masked") == null)) {
			t.setMasked(JSONUtil.optString(jo, "masked"));
        }
		
		return t;
	}
}
