package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ComboItem;
import com.jalvivio.client.android.api.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link ComboItem}.
 */
public class ComboItemJSON {

    /**
     * Convert a JSON Object into a {@link ComboItem}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static ComboItem fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }

        ComboItem comboItem = new ComboItem();

        // The shared item fields are read from the same object through CheckItemJSON, so they sit
        // at the top level, not nested.
        comboItem.setComboItemParems(CheckItemJSON.fromJSON(jo));
        JSONArray j = jo.optJSONArray("items");
        // Without an items array the menu item list stays unset; an empty array gives an empty
        // list.
        if (j != null) {
            List<MenuItem> menuItem = new ArrayList<MenuItem>();

            for (int i = 0; i < j.length(); i++) {
                // A non-object entry gives optJSONObject null, which the MenuItemJSON result then
                // reflects in the list.
                menuItem.add(MenuItemJSON.fromJSON(j.optJSONObject(i)));
            }
            comboItem.setComboMenuItem(menuItem);
        }

        return comboItem;
    }

}
