/*
 * Reads one available reward's wallet code, names, balance, giftable flag and extra expiring
 * balance from JSON, returning null for a null object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AvailableRewards;

import org.json.JSONException;
import org.json.JSONObject;

public class AvailableRewardsJSON {
	
	/**
	 * extracts the available rewards from the response
	 * @param JSONObject jo
	 * @return AvailableRewards
	 * @throws JSONException
	 */
	public static AvailableRewards fromJSON(JSONObject jo) throws JSONException {
		if(jo == null) {
			return null;
		}
		AvailableRewards a = new AvailableRewards();
		
		a.setWalletCode(JSONUtil.optInteger(jo, "walletCode"));
		a.setName(JSONUtil.optString(jo, "name"));
		a.setBalance(JSONUtil.optDouble(jo, "balance"));
		a.setShortName(JSONUtil.optString(jo, "shortName"));
		// The "giftable" key is stored through setGiftTable.
		a.setGiftTable(JSONUtil.optBoolean(jo, "giftable"));
		// The setter runs only when the helper returns non-null. An absent value therefore keeps
		// AvailableRewards' own default instead of being overwritten with null.
		if (JSONUtil.optDouble(jo, "additionalExpiringBalance") != null) {
			a.setAdditionalExpiringBalance(JSONUtil.optDouble(jo, "additionalExpiringBalance"));
		}
		return a;
	}
}
