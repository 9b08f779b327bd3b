package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ChoiceItems;

import org.json.JSONObject;

/**
 * JSON conversion for {@link ChoiceItems}.
 */
public class ChoiceItemJSON {

    /**
     * Convert a JSON Object into a {@link ChoiceItems}.
     */
    public static ChoiceItems fromJSON(JSONObject jo) {
        // There is no null check here, so a null argument reaches the JSONUtil calls; the label is
        // only set when present.
        ChoiceItems choiceItems = new ChoiceItems();
        choiceItems.setCode(JSONUtil.optInteger(jo, "code"));
        if (JSONUtil.optString(jo, "label") != null) {
            choiceItems.setLabel(JSONUtil.optString(jo, "label"));
        }
        choiceItems.setValue(JSONUtil.optString(jo, "value"));
       
        return choiceItems;
    }
}
