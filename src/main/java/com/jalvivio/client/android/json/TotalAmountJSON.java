/*
 * Builds a TotalAmount from seven total strings plus an optional "itemizedTotals" array, whose
 * elements ItemizedTotalsJSON parses. A null input returns null. Nothing is caught here, so JSON
 * errors reach the caller.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ItemizedTotals;
import com.jalvivio.client.android.api.TotalAmount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalAmountJSON {
	
	public static TotalAmount fromJSON(JSONObject jo) throws JSONException {
		TotalAmount t = null;
		
		if (jo != null) {
			t = new TotalAmount();
			
			t.setCheckTotal(JSONUtil.optString(jo, "checkTotal"));
			t.setDiscountTotal(JSONUtil.optString(jo, "discountTotal"));
			t.setServiceChargeTotal(JSONUtil.optString(jo, "serviceChargeTotal"));
			t.setSubTotal(JSONUtil.optString(jo, "subTotal"));
			t.setTaxTotal(JSONUtil.optString(jo, "taxTotal"));
			t.setTenderTotal(JSONUtil.optString(jo, "tenderTotal"));
			t.setTipTotal(JSONUtil.optString(jo, "tipTotal"));
		
			// optJSONArray returns null for a missing key or a non-array value, so that case and
			// an empty array both leave the list unset rather than empty.
			JSONArray a = jo.optJSONArray("itemizedTotals");
			
			if (a != null && a.length() != 0) {
				List<ItemizedTotals> itemizedTotals = new ArrayList<ItemizedTotals>();
				
				for (int i = 0; i < a.length(); i++) {
					// An array of two objects adds two entries in array order. An element that is
					// not an object makes getJSONObject throw JSONException.
					itemizedTotals.add(ItemizedTotalsJSON.fromJSON(a.getJSONObject(i)));
				}
				
				t.setItemizedTotals(itemizedTotals);
			}	
		}
		
		return t;
	}
}
