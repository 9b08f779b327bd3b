/*
 * Reads an AuthenticationMethod from JSON: a confirmation flag, a type, and two lists of required
 * and optional field names.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationMethodJSON {	
	
	/**
	 * makes Java authenticationMethod from JSONObject jo
	 * @param JSONObject jo
	 * @return AuthenticationMethod object
	 * @throws JSONException
	 */
	public static AuthenticationMethod fromJSON (JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		AuthenticationMethod am = new AuthenticationMethod();
		// optBoolean yields false when the key is missing.
		am.setConfirmationRequired(jo.optBoolean("confirmationRequired"));
		am.setType(JSONUtil.optString(jo, "type"));
		// The required-field list is set only when the key holds an array, and only after it is
		// fully built. getString is the strict accessor, so an unreadable element aborts the parse
		// with JSONException.
		JSONArray a = jo.optJSONArray("requiredFields");
		if (a != null) {
			List<String> fields = new ArrayList<String>();
			for (int i=0;i<a.length();i++) {
				fields.add(a.getString(i));
			}
			am.setRequiredFields(fields);
		}
		// Optional field names follow the same rule as the required ones.
		a = jo.optJSONArray("optionalFields");
		if (a != null) {
			List<String> fields = new ArrayList<String>();
			for (int i=0;i<a.length();i++) {
				fields.add(a.getString(i));
			}
			am.setOptionalFields(fields);
		}
		return am;
	}
}
