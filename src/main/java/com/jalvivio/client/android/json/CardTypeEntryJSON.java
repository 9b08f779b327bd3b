/*
 * Reads a card type entry's code and label from a non-null JSON object, turning missing keys into
 * empty strings.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CardTypeEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTypeEntryJSON {
	
	public static CardTypeEntry fromJSON (JSONObject jo) throws JSONException {
		CardTypeEntry c = new CardTypeEntry();
		c.setCode(jo.optString("code"));
		c.setLabel(jo.optString("label"));
		return c;
	}
}
