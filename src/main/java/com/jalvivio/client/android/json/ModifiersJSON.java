/*
 * Fills a Modifiers from its JSON object. Price, quantity and full price stay text, and categories
 * and discounts come from nested arrays, read one element at a time by their own converters.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Categories;
import com.jalvivio.client.android.api.Discount;
import com.jalvivio.client.android.api.Modifiers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a modifier of a check item, with the same keys as CheckItemJSON; its discounts are
 * read by DiscountJSON.
 */
public class ModifiersJSON {

	public static Modifiers fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		Modifiers m = new Modifiers();
		m.setItemId(JSONUtil.optString(jo, "itemId"));
		m.setName(JSONUtil.optString(jo, "name"));
		m.setReferenceLine(JSONUtil.optString(jo, "referenceLine"));
		// The price is kept as the value's text, not parsed into a number.
		m.setPrice(JSONUtil.optString(jo, "price"));
		m.setQuantity(JSONUtil.optString(jo, "quantity"));
		m.setIsTaxable(JSONUtil.optBoolean(jo, "isTaxable"));
		m.setIsVoided(JSONUtil.optBoolean(jo, "isVoided"));
		// The seat is a primitive, so an absent seat stays 0.
		m.setSeat(jo.optInt("seat"));
		m.setFullPrice(JSONUtil.optString(jo, "fullPrice"));

		// An absent "categories" array leaves the property unset, not an empty list.
		JSONArray a = jo.optJSONArray("categories");
		if (a != null) {
			List<Categories> categories = new ArrayList<Categories>();
			for (int i = 0; i < a.length(); i++) {
				// optJSONObject gives null for an element that is not an object, and that null is
				// passed on to CategoriesJSON as it stands.
				categories.add(CategoriesJSON.fromJSON(a.optJSONObject(i)));
			}
			m.setCategories(categories);
		}

		// The same variable is reused for the discounts array, with the same absent-means-unset
		// rule.
		a = jo.optJSONArray("discounts");
		if (a != null) {
			List<Discount> discounts = new ArrayList<Discount>();
			for (int i = 0; i < a.length(); i++) {
				discounts.add(DiscountJSON.fromJSON(a.optJSONObject(i)));
			}
			// The list keeps the array's order, one entry per element.
			m.setDiscount(discounts);
		}
		return m;
	}
}
