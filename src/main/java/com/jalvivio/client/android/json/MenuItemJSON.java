/*
 * Reads a menu item from a check by passing the same object to CheckItemJSON.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link MenuItem}; its fields are the flat check item fields.
 */
public class MenuItemJSON {

	public static MenuItem fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		MenuItem m = new MenuItem();
		// The whole object goes to CheckItemJSON, so the menu item and the check item read the
		// same keys.
		m.setMenuItemParams(CheckItemJSON.fromJSON(jo));
		return m;
	}
}
