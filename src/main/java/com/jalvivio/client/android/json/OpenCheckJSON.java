/*
 * Builds a Check from its JSON object. The header and totals go to their own converters. For each
 * entry in "items", the "type" string picks the one converter that fills the matching slot of an
 * Items wrapper. The wrappers keep the array's order.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Check;
import com.jalvivio.client.android.api.Items;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a check: "header", "items" and "totals". Each item is read by the converter its "type"
 * names; an item of another type is kept as an empty Items.
 */
public class OpenCheckJSON {

	public static Check fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		Check check = new Check();
		// optJSONObject gives null for an absent header, and that null goes to CheckHeaderJSON.
		check.setHeader(CheckHeaderJSON.fromJSON(jo.optJSONObject("header")));

		JSONArray a = jo.optJSONArray("items");
		if (a != null) {
			List<Items> items = new ArrayList<Items>();
			for (int i = 0; i < a.length(); i++) {
				// getJSONObject, unlike the optional readers, throws JSONException when an element
				// is not an object, and that stops the whole read.
				JSONObject item = a.getJSONObject(i);
				// A missing type is null, and it matches none of the cases.
				String type = JSONUtil.optString(item, "type");
				Items it = new Items();
				if ("menuItem".equals(type)) {
					it.setMenuItem(MenuItemJSON.fromJSON(item));
				} else if ("comboItem".equals(type)) {
					it.setComboItem(ComboItemJSON.fromJSON(item));
				} else if ("discount".equals(type)) {
					it.setDiscountItem(DiscountItemJSON.fromJSON(item));
				} else if ("serviceCharge".equals(type)) {
					it.setServiceChargeItem(ServiceChargeItemJSON.fromJSON(item));
				} else if ("tender".equals(type)) {
					it.setTenderItem(TenderItemJSON.fromJSON(item));
				}
				// Every element is added, even an unknown type, so list positions match array
				// positions.
				items.add(it);
			}
			check.setItems(items);
		}

		// Totals are read last, from their own object.
		check.setTotals(TotalAmountJSON.fromJSON(jo.optJSONObject("totals")));
		return check;
	}
}
