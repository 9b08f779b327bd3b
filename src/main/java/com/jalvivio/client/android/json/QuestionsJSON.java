/*
 * Parses one survey question from JSON by copying its scalar fields and building its choice list
 * from the items array. When not-applicable answers are allowed, an extra choice valued N/A is
 * added: at the front for SCALE questions and at the end for SINGLE_SELECT ones.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ChoiceItems;
import com.jalvivio.client.android.api.Questions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsJSON {
	public static Questions fromJSON(JSONObject jo) throws JSONException {
		Questions questions = new Questions();
		questions.setCode(JSONUtil.optInteger(jo, "code"));
		questions.setTitle(JSONUtil.optString(jo, "title"));
		questions.setDescription(JSONUtil.optString(jo, "description"));
		questions.setRequired(JSONUtil.optBoolean(jo, "isRequired"));
		questions.setQuestionType(JSONUtil.optString(jo, "questionType"));
		questions.setNotApplicableAllowed(JSONUtil.optBoolean(jo, "isNotApplicableAllowed"));

		// The setter runs only when a length is present, so an absent key keeps the object's
		// default.
		if (JSONUtil.optInteger(jo, "maxResponseLength") != null) {
			questions.setMaxResponseLength(JSONUtil.optInteger(jo, "maxResponseLength"));
		}

		List<ChoiceItems> choices = new ArrayList<ChoiceItems>();
		
		JSONArray choiceItems = jo.optJSONArray("items");
		// With no items array, or an empty one, setItems is never called and no N/A entry is
		// added.
		if (choiceItems != null && choiceItems.length() > 0) {
			// Boolean.TRUE.equals treats a missing flag as false. For example, items [1,2,3]
			// become [N/A,1,2,3] for SCALE and [1,2,3,N/A] for SINGLE_SELECT.
			if (Boolean.TRUE.equals(JSONUtil.optBoolean(jo, "isNotApplicableAllowed")) && "SCALE".equals(JSONUtil.optString(jo, "questionType"))) {
				ChoiceItems ch = new ChoiceItems();
				ch.setValue("N/A");
				choices.add(ch);
			}
			for (int i = 0; i < choiceItems.length(); i++) {
				choices.add(ChoiceItemJSON.fromJSON(choiceItems.optJSONObject(i)));
			}
			if (Boolean.TRUE.equals(JSONUtil.optBoolean(jo, "isNotApplicableAllowed")) && "SINGLE_SELECT".equals(JSONUtil.optString(jo, "questionType"))) {
				ChoiceItems ch = new ChoiceItems();
				ch.setValue("N/A");
				choices.add(ch);
			}
			questions.setItems(choices);
		}

		return questions;
	}
}
