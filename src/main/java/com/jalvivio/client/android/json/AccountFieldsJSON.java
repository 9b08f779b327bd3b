/*
 * Converts account fields between org.json objects and the AccountFields model, in both
 * directions, handing each perk to PerkJSON and each external account to ExternalAccountJSON.
 * Reading accepts a null object and missing keys. Writing expects a non-null model and tags its
 * output with a "style" of "typed".
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.Perk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFieldsJSON {
	
	/**
	 * accountFields
	 * @param JSONObject jo
	 * @return AccountFields
	 * @throws JSONException
	 */
	public static AccountFields fromJSON (JSONObject jo) throws JSONException {
		// A null object, such as the result of optJSONObject on an absent key, yields null.
		// Callers can therefore pass nested lookups straight in.
		if (jo == null) {
			return null;
		}
		
		AccountFields accountFields = new AccountFields();
		accountFields.setCustomerNumber(JSONUtil.optString(jo, "customerNumber"));
		// The perks list is set only when the key holds an array; otherwise the model's perks stay
		// unset rather than empty. getJSONObject makes a non-object element throw JSONException.
		JSONArray a = jo.optJSONArray("perks");
		if (a != null) {
			List<Perk> perks = new ArrayList<Perk>();
			// The list is attached before it is filled. Because it is the same list object, the
			// elements added below still reach the model.
			accountFields.setPerks(perks);
			for (int i=0;i<a.length();i++) {
				perks.add(PerkJSON.fromJSON(a.getJSONObject(i)));
			}
		}
		
		a = jo.optJSONArray("externalAccounts");
		if (a != null) {
			List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
			accountFields.setExternalAccounts(externalAccounts);
			for (int i=0;i<a.length();i++) {
				externalAccounts.add(ExternalAccountJSON.fromJSON(a.getJSONObject(i)));
			}
		}
		
		accountFields.setFavoriteStore(JSONUtil.optString(jo, "favoriteStore"));
	
		return accountFields;
	}
	
	/**
	 * @param AccountFields accountFields
	 * @return JSONObject
	 * @throws JSONException
	 */
	public static JSONObject toJSON (AccountFields accountFields) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("style", "typed");
		JSONUtil.putOptTyped(jo, "customerNumber", accountFields.getCustomerNumber());
		
		if (accountFields.getPerks() != null) {
			JSONArray a = new JSONArray();
			for (Perk p : accountFields.getPerks()) {
				a.put(PerkJSON.toJSON(p));
			}
			// An empty perks list is still written as an empty array. Only a null list leaves the
			// key out.
			jo.putOpt("perks", a);
		}
		
		if (accountFields.getExternalAccounts() != null) {
			JSONArray a = new JSONArray();
			for (ExternalAccount ea : accountFields.getExternalAccounts()) {
				a.put(ExternalAccountJSON.toJSON(ea));
			}
			jo.putOpt("externalAccounts", a);
		}
		
		// The store is written as a one-element array of objects, so "S12" becomes
		// [{"code":"S12"}]. A null or empty store leaves the key out.
		if (accountFields.getFavoriteStore() != null && !accountFields.getFavoriteStore().equals("")) {	
			JSONArray a = new JSONArray();
			JSONObject storeCodeObject = new JSONObject();		
			storeCodeObject.put("code", accountFields.getFavoriteStore());
			a.put(storeCodeObject);
			jo.putOpt("favoriteStore", a);
		}

		return jo;
	}
}
