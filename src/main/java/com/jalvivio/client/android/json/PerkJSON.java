/*
 * Converts a Perk to and from a JSON object with the keys "code" and "label". Both methods use the
 * same keys, so a written perk reads back with its code and label.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Perk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link Perk}.
 */
public class PerkJSON {

	/**
	 * A missing "code" reads as 0.
	 */
	public static Perk fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		Perk perk = new Perk();
		perk.setCode(jo.optInt("code"));
		perk.setLabel(JSONUtil.optString(jo, "label"));
		return perk;
	}

	/**
	 * The perk must not be null. putOpt leaves "label" out when it is null, while "code" is always
	 * written.
	 */
	public static JSONObject toJSON(Perk perk) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("code", perk.getCode());
		jo.putOpt("label", perk.getLabel());
		return jo;
	}
}
