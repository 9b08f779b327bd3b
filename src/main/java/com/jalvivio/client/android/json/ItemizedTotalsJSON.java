/*
 * Turns a JSON object into an ItemizedTotals without reading any key.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ItemizedTotals;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One itemized total of a check; it holds no fields that are read.
 */
public class ItemizedTotalsJSON {

	public static ItemizedTotals fromJSON(JSONObject jo) throws JSONException {
		// Only null decides the result: any object, even an empty one, gives a new ItemizedTotals.
		return jo == null ? null : new ItemizedTotals();
	}
}
