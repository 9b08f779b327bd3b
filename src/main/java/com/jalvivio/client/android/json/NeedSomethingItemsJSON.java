/*
 * Turns a JSON object into a NeedSomethingItems without reading any key.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.NeedSomethingItems;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One orderable category of a store; it holds no fields that are read.
 */
public class NeedSomethingItemsJSON {

	public static NeedSomethingItems fromJSON(JSONObject jo) throws JSONException {
		// Only null decides the result: any object gives a new NeedSomethingItems.
		return jo == null ? null : new NeedSomethingItems();
	}
}
