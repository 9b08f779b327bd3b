package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigField;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link EnrollmentConfig}.
 */
public class EnrollmentConfigJSON {

    /**
     * Convert a {@link JSONObject} into a {@link EnrollmentConfig}; null if it has no fields.
     * 
     * @throws JSONException
     *             if {@code JSONObject} has a problem
     */
    public static EnrollmentConfig fromJSON(JSONObject jo) throws JSONException {
        // A null object yields null.
        if (jo == null) {
            return null;
        }
        EnrollmentConfig eConfig = new EnrollmentConfig();
        JSONArray a = jo.optJSONArray("fields");
        // A missing or empty fields array returns null rather than a config with no fields, so
        // callers cannot tell the two apart.
        if (a == null || a.length() == 0) {
            return null;
        }
        ArrayList<EnrollmentConfigField> fields = new ArrayList<EnrollmentConfigField>();
        for (int i = 0; i < a.length(); i++) {
            // A non-object entry makes getJSONObject throw, so the whole config fails to parse.
            fields.add(EnrollmentConfigFieldJSON.fromJSON(a.getJSONObject(i)));
        }
        // The array keeps the order of the JSON list.
        eConfig.setConfig(fields.toArray(new EnrollmentConfigField[fields.size()]));

        return eConfig;
    }

}
