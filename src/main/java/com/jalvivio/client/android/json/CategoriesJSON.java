/*
 * Reads a category's type, id and name from JSON. A null object returns null, and missing keys
 * become empty strings through org.json's optString.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Categories;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesJSON {
	
	public static Categories fromJSON(JSONObject jo) throws JSONException {
		if(jo == null) {
			return null;
		}
		Categories c = new Categories();
		
		c.setCategoryType(jo.optString("categoryType"));
		c.setId(jo.optString("id"));
		c.setName(jo.optString("name"));
		return c;
	}

}
