/*
 * Copies the token response keys (access_token, token_type, expires_in and the rest) into a
 * TokenInfo, and returns null for a null input.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.util.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfoJSON {
	
	public static TokenInfo fromJSON(JSONObject jo) throws JSONException {
		TokenInfo tr = null;
		
		if (jo != null) {
			tr = new TokenInfo();
			
			// Setters run with no null checks, so whatever JSONUtil returns for a missing key is
			// stored as is. Nothing here catches exceptions.
			tr.setAccessToken(JSONUtil.optString(jo, "access_token"));
			tr.setTokenType(JSONUtil.optString(jo, "token_type"));
			tr.setExpiresIn(JSONUtil.optInteger(jo, "expires_in"));
			tr.setRefreshToken(JSONUtil.optString(jo, "refresh_token"));
			tr.setScope(JSONUtil.optString(jo, "scope"));
			tr.setUsername(JSONUtil.optString(jo, "username"));
			tr.setPrintedCardNumber(JSONUtil.optString(jo, "printedCardNumber"));
		}
		
		return tr;
	}
}
