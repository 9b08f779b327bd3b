/*
 * Builds one choice of a selection enrollment field from its JSON entry, copying the code and
 * label; EnrollmentConfigFieldJSON calls it for each element of a field's "values" array.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentConfigSelectionFieldValuesJSON {

    /**
     * Convert a JSON Object into a {@link EnrollmentConfigSelectionFieldValues}.
     * 
     * @throws JSONException
     *             if {@code jo} has a problem
     */
    public static EnrollmentConfigSelectionFieldValues fromJSON(JSONObject jo) throws JSONException {
        EnrollmentConfigSelectionFieldValues eConfigSelectionFieldValue = new EnrollmentConfigSelectionFieldValues();
        eConfigSelectionFieldValue.setCode(JSONUtil.optString(jo, "code"));
        eConfigSelectionFieldValue.setLabel(JSONUtil.optString(jo, "label"));
        // Attributes are always set to null, so any attributes in the JSON entry are ignored.
        eConfigSelectionFieldValue.setAttributes(null);

        return eConfigSelectionFieldValue;
    }

}
