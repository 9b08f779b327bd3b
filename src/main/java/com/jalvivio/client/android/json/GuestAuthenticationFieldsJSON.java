/*
 * Builds the JSON body for a guest sign-in from the fields' getters, one key per field.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.GuestAuthenticationFields;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the sign-in fields of a token request; putOpt leaves out the ones that are not set.
 */
public class GuestAuthenticationFieldsJSON {

	public static JSONObject toJSON(GuestAuthenticationFields fields) throws JSONException {
		JSONObject jo = new JSONObject();
		// putOpt does nothing when the value is null, so a field that is not set leaves its key
		// out of the object instead of sending it as JSON null.
		jo.putOpt("username", fields.getUsername());
		jo.putOpt("password", fields.getPassword());
		jo.putOpt("printedCardNumber", fields.getPrintedCardNumber());
		jo.putOpt("registrationCode", fields.getRegistrationCode());
		jo.putOpt("externalAccountCode", fields.getExternalAccountCode());
		jo.putOpt("externalAccessToken", fields.getExternalAccessToken());
		jo.putOpt("externalIdentifier", fields.getExternalIdentifier());
		// Which of the seven keys appear depends only on which getters return non-null.
		return jo;
	}
}
