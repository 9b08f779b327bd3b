/*
 * Builds a UserInformation from the nested "fields" and "primaryCardNumber" objects, and returns
 * null for a null input.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationJSON {
	
	public static UserInformation fromJSON(JSONObject jo) throws JSONException {
		UserInformation uInfo = null;
		
		if (jo != null) {
			uInfo = new UserInformation();
			
			// optJSONObject gives null for a missing or non-object key, and
			// UserFieldsJSON.fromJSON turns that null into a null fields value.
			uInfo.setFields(UserFieldsJSON.fromJSON(jo.optJSONObject("fields")));
			uInfo.setPrimaryCard(CardInformationJSON.fromJSON(jo.optJSONObject("primaryCardNumber")));
			
		}
		
		return uInfo;
	}
}
