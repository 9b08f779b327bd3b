/*
 * Reads a check together with its available rewards and base tip amount, handing the nested check
 * object to OpenCheckJSON.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AvailableRewards;
import com.jalvivio.client.android.api.CheckWithRewards;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckWithRewardsJSON {
	
	/**
	 * CheckWithRewards Object from JSONObject
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	public static CheckWithRewards fromJSON (JSONObject jo) throws JSONException {
		if(jo == null) {
			return null;
		}
		CheckWithRewards c = new CheckWithRewards();
		
		// availableRewards is optional. Non-object elements become null entries through
		// AvailableRewardsJSON's null guard.
		JSONArray a = jo.optJSONArray("availableRewards");
		if (a != null) {
			List<AvailableRewards> availableRewards = new ArrayList<AvailableRewards>();
			for (int i=0;i<a.length();i++) {
				availableRewards.add(AvailableRewardsJSON.fromJSON(a.optJSONObject(i)));
				}
				c.setAvailableRewards(availableRewards);
			}
		c.setbaseTipAmount(JSONUtil.optString(jo, "baseTipAmount"));
		// The check is required: getJSONObject throws JSONException when "check" is missing or not
		// an object, so the whole parse fails instead of returning a result without a check.
		JSONObject b = jo.getJSONObject("check");
		c.setCheck(OpenCheckJSON.fromJSON(b));	
		
		return c;
	}
}
