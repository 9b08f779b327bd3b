/*
 * Reads a check line item from JSON, including its categories, modifiers and discounts, through
 * CategoriesJSON, ModifiersJSON and DiscountAndServiceChargeItemJSON. Each scalar setter is called
 * only when the JSONUtil helper returns non-null, so absent keys leave the CheckItem's own
 * defaults in place. Quantity, price and fullPrice are kept as strings.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Categories;
import com.jalvivio.client.android.api.CheckItem;
import com.jalvivio.client.android.api.DiscountAndServiceChargeItem;
import com.jalvivio.client.android.api.Modifiers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckItemJSON {

	/**
	 * creates CheckItem Object from JSONObject
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	public static CheckItem fromJSON(JSONObject jo) throws JSONException {
		if(jo == null) {
			return null;
		}
		CheckItem m = new CheckItem();
		
		// Each helper is called twice, once for the test and once for the value.
		if (JSONUtil.optString(jo, "type") !=null) {
			m.setType(JSONUtil.optString(jo, "type"));
		}
		if (JSONUtil.optString(jo, "itemId") !=null) {
			m.setItemId(JSONUtil.optString(jo, "itemId"));
		}
		if (JSONUtil.optString(jo, "name") !=null) {
			m.setName(JSONUtil.optString(jo, "name"));
		}
		if (JSONUtil.optInteger(jo, "seat") !=null) {
			m.setSeat(JSONUtil.optInteger(jo, "seat"));
		}
		if (JSONUtil.optString(jo, "referenceLine") !=null) {
			m.setReferenceLine(JSONUtil.optString(jo, "referenceLine"));
		}
		if (JSONUtil.optString(jo, "quantity") !=null) {
			m.setQuantity(JSONUtil.optString(jo, "quantity"));
		}
		if (JSONUtil.optBoolean(jo, "isTaxable") !=null) {
			m.setIsTaxable(JSONUtil.optBoolean(jo, "isTaxable"));
		}
		if (JSONUtil.optBoolean(jo, "isVoided") !=null) {
			m.setIsVoided(JSONUtil.optBoolean(jo, "isVoided"));
		}
		if (JSONUtil.optString(jo, "price") !=null) {
			m.setPrice(JSONUtil.optString(jo, "price"));
		}	
		// optJSONObject gives null for a non-object element, and CategoriesJSON turns that into a
		// null list entry. The list is set only after it is filled, and only when the key holds an
		// array.
		JSONArray a = jo.optJSONArray("categories");
		if (a != null) {
			List<Categories> categories = new ArrayList<Categories>();
			for (int i=0;i<a.length();i++) {
				categories.add(CategoriesJSON.fromJSON(a.optJSONObject(i)));
				}
				m.setCategories(categories);
			}
		 // Modifiers use the same array rule, with each element passed to ModifiersJSON.fromJSON.
		 a = jo.optJSONArray("modifiers");
			if (a != null) {
				List<Modifiers> modifier = new ArrayList<Modifiers>();
				for (int i=0;i<a.length();i++) {
					modifier.add(ModifiersJSON.fromJSON(a.optJSONObject(i)));
					}
					m.setModifiers(modifier);
				}
		
		a = jo.optJSONArray("discounts");
		if (a != null) {
			List<DiscountAndServiceChargeItem> discounts = new ArrayList<DiscountAndServiceChargeItem>();
			for (int i=0;i<a.length();i++) {
				discounts.add(DiscountAndServiceChargeItemJSON.fromJSON(a.optJSONObject(i)));
			}
			// Discount and service-charge entries are stored through setDiscount.
			m.setDiscount(discounts);
		}
		if (JSONUtil.optString(jo, "fullPrice") != null) {
			m.setFullPrice(JSONUtil.optString(jo, "fullPrice"));
			}
		return m;
		}
	}
