package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ExternalAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link ExternalAccount}.
 */
public class ExternalAccountJSON {

    /**
     * Convert a JSON Object into a {@link ExternalAccount}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static ExternalAccount fromJSON(JSONObject jo) throws JSONException {
        if (jo == null) {
            return null;
        }
        ExternalAccount ea = new ExternalAccount();
        // All fields are optional on read, including integration, which toJSON requires.
        ea.setIntegration(JSONUtil.optString(jo, "integration"));
        ea.setAccountCode(JSONUtil.optString(jo, "accountCode"));
        ea.setAccessToken(JSONUtil.optString(jo, "accessToken"));
        ea.setAppIdentifier(JSONUtil.optString(jo, "appIdentifier"));
        ea.setintegrationDetail(JSONUtil.optString(jo, "integrationDetail"));

        return ea;
    }

    /**
     * Convert a {@link ExternalAccount} into a {@link JSONObject}.
     * 
     * @throws JSONException
     *             if {@code ea} has a problem
     */
    public static JSONObject toJSON(ExternalAccount ea) throws JSONException {
        // Writing refuses an account without integration, so an object read without one cannot be
        // sent back.
        JSONObject jo = new JSONObject();
        if (ea.getIntegration() == null) {
            // This throws JSONException rather than writing an object without the key.
            throw new JSONException("ExternalAccount.integration may not be null");
        }
        jo.putOpt("integration", ea.getIntegration());
        jo.putOpt("accountCode", ea.getAccountCode());
        jo.putOpt("accessToken", ea.getAccessToken());
        jo.putOpt("appIdentifier", ea.getAppIdentifier());
        jo.putOpt("integrationDetail", ea.getintegrationDetail());
        return jo;
    }

}
