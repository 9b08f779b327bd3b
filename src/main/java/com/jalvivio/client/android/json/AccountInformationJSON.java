/*
 * Builds an AccountInformation from a JSON object and writes one back, delegating fields, cards
 * and balances to AccountFieldsJSON, CardInformationJSON and BalanceJSON. Every nested lookup uses
 * an opt accessor, so an absent object becomes a null member and an absent array leaves the
 * matching list unset. Writing works only from the model's getters and writes a subset of what is
 * read.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CardInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationJSON {
	
	/**
	 * accountInformationJSON
	 * @param JSONObject jo
	 * @return AccountInformation
	 * @throws JSONException 
	 */
	public static AccountInformation fromJSON (JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		
		AccountInformation ai = new AccountInformation();
		ai.setUsername(JSONUtil.optString(jo, "username"));
		// The "accountId" key feeds setUsernameGuestPBM.
		ai.setUsernameGuestPBM(JSONUtil.optString(jo, "accountId"));
		// optBoolean yields false when the key is missing or not a boolean, so an absent flag
		// reads as not registered.
		ai.setRegistered(jo.optBoolean("isRegistered"));
		ai.setCardTemplateCode(JSONUtil.optInteger(jo, "cardTemplateCode"));
		ai.setCardTemplateLabel(JSONUtil.optString(jo, "cardTemplateLabel"));
		ai.setTierCode(JSONUtil.optInteger(jo, "tierCode"));
		ai.setTierLabel(JSONUtil.optString(jo, "tierLabel"));
		ai.setFields(AccountFieldsJSON.fromJSON(jo.optJSONObject("fields")));
		ai.setPrimaryCard(CardInformationJSON.fromJSON(jo.optJSONObject("primaryCard")));
		
		JSONArray a = jo.optJSONArray("additionalCards");
		if (a != null) {
			List<CardInformation> additionalCards = new ArrayList<CardInformation>();
			ai.setAdditionalCards(additionalCards);
			for (int i=0;i<a.length();i++) {
				// optJSONObject gives null for a non-object element, and
				// CardInformationJSON.fromJSON returns null for that. The list can therefore hold
				// null entries instead of the parse failing.
				additionalCards.add(CardInformationJSON.fromJSON(a.optJSONObject(i)));
			}
		}	
		ai.setStoredValueBalance(BalanceJSON.fromJSON(jo.optJSONObject("storedValueBalance")));
		ai.setChargeBalance(BalanceJSON.fromJSON(jo.optJSONObject("chargeBalance")));
		// Reward balances follow the same pattern as additional cards. The list exists only if the
		// key holds an array, and non-object elements become null entries.
		a = jo.optJSONArray("rewardBalances");
		if (a != null) {
			List<Balance> rewards = new ArrayList<Balance>();
			ai.setRewardBalances(rewards);
			for (int i=0;i<a.length();i++) {
				rewards.add(BalanceJSON.fromJSON(a.optJSONObject(i)));
			}
		}
		// Point balances use the same rule, each element going through BalanceJSON.fromJSON.
		a = jo.optJSONArray("pointBalances");
		if (a != null) {
			List<Balance> points = new ArrayList<Balance>();
			ai.setPointBalances(points);
			for (int i=0;i<a.length();i++) {
				points.add(BalanceJSON.fromJSON(a.optJSONObject(i)));
			}
		}
		return ai;
	}
	
	/**
	 * @param AccountInformation ai
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject toJSON (AccountInformation ai) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.putOpt("username", ai.getUsername());
		// put always writes the primitive, so false appears as "isRegistered": false rather than
		// being left out.
		jo.put("isRegistered", ai.isRegistered());
		jo.putOpt("cardTemplateCode", ai.getCardTemplateCode());
		jo.putOpt("cardTemplateLabel", ai.getCardTemplateLabel());
		jo.putOpt("tierCode", ai.getTierCode());
		jo.putOpt("tierLabel", ai.getTierLabel());
		// BalanceJSON.toJSON dereferences its argument, so null balances make this throw; null
		// fields are skipped.
		jo.putOpt("fields", ai.getFields() != null ? AccountFieldsJSON.toJSON(ai.getFields()) : null);
		jo.putOpt("storedValueBalance", BalanceJSON.toJSON(ai.getStoredValueBalance()));
		jo.putOpt("chargeBalance", BalanceJSON.toJSON(ai.getChargeBalance()));
		if (ai.getRewardBalances() != null) {
			JSONArray a = new JSONArray();
			for (Balance r : ai.getRewardBalances()) {
				a.put(BalanceJSON.toJSON(r));
			}
			// Unlike putOpt, put here always writes the array, including an empty one, whenever
			// the list is non-null.
			jo.put("rewardBalances", a);
		}
		if (ai.getPointBalances() != null) {
			JSONArray a = new JSONArray();
			for (Balance p : ai.getPointBalances()) {
				a.put(BalanceJSON.toJSON(p));
			}
			jo.put("pointBalances", a);
		}
		return jo;
	}
}
