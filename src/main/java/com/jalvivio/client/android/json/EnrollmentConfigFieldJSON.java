/*
 * Turns one enrollment field description into the matching field object. Common properties are
 * read into a base EnrollmentConfigField, then "type" decides whether it is wrapped as an entry
 * field with length limits, a selection field with choices, or a multi-selection field that adds
 * selection limits around a selection field. Other types return the base object.
 * EnrollmentConfigJSON calls this once per element of its "fields" array.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigMultiSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link EnrollmentConfigField}.
 */
public class EnrollmentConfigFieldJSON {

    /**
     * Convert a {@link JSONObject} into a {@link EnrollmentConfigField}.
     * 
     * @throws JSONException
     *             if {@code JSONObject} has a problem
     */
    public static EnrollmentConfigField fromJSON(JSONObject jo) throws JSONException {
        EnrollmentConfigField eConfigField = new EnrollmentConfigField();

        eConfigField.setField(JSONUtil.optString(jo, "field"));
        eConfigField.setLabel(JSONUtil.optString(jo, "label"));
        eConfigField.setRequired(JSONUtil.optBoolean(jo, "required"));
        eConfigField.setType(JSONUtil.optString(jo, "type"));

        // All four limits are read up front for every type, though each branch uses only some of
        // them.
        Integer minLength = JSONUtil.optInteger(jo, "minLength");
        Integer maxLength = JSONUtil.optInteger(jo, "maxLength");
        Integer minSelect = JSONUtil.optInteger(jo, "minSelect");
        Integer maxSelect = JSONUtil.optInteger(jo, "maxSelect");

        // depending upon the type, return the correct enrollmentConfigField object
        if ("entry".equals(eConfigField.getType())) {
            // The "entry" test is case-sensitive, unlike the selection tests, so a type of "Entry"
            // falls through to the plain base object.
            EnrollmentConfigEntryField eConfigEntryField = new EnrollmentConfigEntryField(eConfigField);
            eConfigEntryField.setPattern(JSONUtil.optString(jo, "pattern"));
            // A limit of 0 counts the same as a missing one and is not set; for example minLength
            // 0 with maxLength 20 sets only the maximum.
            if (minLength != null && minLength != 0) {
                eConfigEntryField.setMinLength(JSONUtil.optInteger(jo, "minLength"));
            }
            if (maxLength != null && maxLength != 0) {
                eConfigEntryField.setMaxLength(JSONUtil.optInteger(jo, "maxLength"));
            }

            return eConfigEntryField;
        } else if ("selection".equalsIgnoreCase(eConfigField.getType()) || "multi-selection".equalsIgnoreCase(eConfigField.getType())) {
            EnrollmentConfigSelectionField eConfigSelectionField = new EnrollmentConfigSelectionField(eConfigField);
            JSONArray a = jo.optJSONArray("values");
            // A missing and an empty "values" array both leave the selection field with null
            // values, not an empty array.
            if (a == null || a.length() == 0) {
                eConfigSelectionField.setValues(null);
            } else {
                ArrayList<EnrollmentConfigSelectionFieldValues> values = new ArrayList<EnrollmentConfigSelectionFieldValues>();
                for (int i = 0; i < a.length(); i++) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // aborts the whole conversion.
                    values.add(EnrollmentConfigSelectionFieldValuesJSON.fromJSON(a.getJSONObject(i)));
                }

                eConfigSelectionField.setValues(values.toArray(new EnrollmentConfigSelectionFieldValues[values.size()]));
            }

            // The type is non-null here because a selection test matched; the multi-selection
            // field is built around the finished selection field.
            if (eConfigField.getType().equalsIgnoreCase("multi-selection")) {

                EnrollmentConfigMultiSelectionField eConfigMultiSelectionField = new EnrollmentConfigMultiSelectionField(eConfigSelectionField);
                if (maxSelect != null && maxSelect != 0) {
                    eConfigMultiSelectionField.setMaxSelect(JSONUtil.optInteger(jo, "maxSelect"));
                }
                if (minSelect != null && minSelect != 0) {
                    eConfigMultiSelectionField.setMinSelect(JSONUtil.optInteger(jo, "minSelect"));
                }

                return eConfigMultiSelectionField;
            } else {
                return eConfigSelectionField;
            }
        } else {
            return eConfigField;
        }
    }

}
