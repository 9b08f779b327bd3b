/*
 * Builds a TenderItem from a JSON object by copying six scalar fields and passing the nested
 * "detail" object to TenderItemDetailJSON. A null input returns null. A non-null input always
 * returns an item, even when parsing stops partway.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.TenderItem;

import org.json.JSONException;
import org.json.JSONObject;

public class TenderItemJSON {
	
	public static TenderItem fromJSON(JSONObject jo) throws JSONException {
		TenderItem t = null;
		
		if (jo != null) {
			t = new TenderItem();
			
			try{
			// Each key is read twice, once for the null check and once for the value. A null
			// result skips that setter, so the property keeps whatever value TenderItem gave it.
			if(JSONUtil.optString(jo, "amount")!=null){
				t.setAmount(JSONUtil.optString(jo, "amount"));
			}
			if(JSONUtil.optString(jo, "itemId")!=null){
				t.setItemId(JSONUtil.optString(jo, "itemId"));
			}
			if(JSONUtil.optString(jo, "name")!=null){
				t.setName(JSONUtil.optString(jo, "name"));
			}
			if(JSONUtil.optString(jo, "referenceLine")!=null){
				t.setReferenceLine(JSONUtil.optString(jo, "referenceLine"));
			}
			if(JSONUtil.optInteger(jo, "seat")!=null){
				t.setSeat(JSONUtil.optInteger(jo, "seat"));
			}
			if(JSONUtil.optString(jo, "type")!=null){
				t.setType(JSONUtil.optString(jo, "type"));
			}
		
			
			// optJSONObject returns null when "detail" is missing or is not an object, so in that
			// case no details are set.
			JSONObject jsonOb = jo.optJSONObject("detail");
			
			if (jsonOb != null) {
				t.setTenderItemDetails(TenderItemDetailJSON.fromJSON(jsonOb));
			}
			}catch(Exception e){
				// Any exception from the reads or the detail parse is only logged. Setters that
				// already ran keep their values, and the partly filled item is returned.
				Log.e("Exception in tender item JSON", "Exception in tender item Json"+e);
			}
		}
		
		return t;
	}
}
