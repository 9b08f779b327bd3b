/*
 * Parses survey details from JSON by copying code, title, description, start time and expiration
 * time as strings, then parsing each questions element with QuestionsJSON.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Questions;
import com.jalvivio.client.android.api.SurveyDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyDetailsJSON {
	public static SurveyDetails fromJSON(JSONObject jo) throws JSONException {

		SurveyDetails details = new SurveyDetails();

		details.setCode(JSONUtil.optString(jo, "code"));
		details.setTitle(JSONUtil.optString(jo, "title"));
		details.setDescription(JSONUtil.optString(jo, "description"));
		// The JSON keys spell Datetime with a lowercase t, unlike the setter names.
		details.setStartDateTime(JSONUtil.optString(jo, "startDatetime"));
		details.setExpirationDateTime(JSONUtil
				.optString(jo, "expirationDatetime"));

		JSONArray ja = jo.optJSONArray("questions");
		List<Questions> questions = new ArrayList<Questions>();
		// Questions are set only for a non-empty array; otherwise the field keeps the object's
		// default.
		if (ja != null && ja.length() > 0) {
			for (int i = 0; i < ja.length(); i++) {
				questions.add(QuestionsJSON.fromJSON(ja.optJSONObject(i)));
			}
			details.setQuestions(questions);
		}

		return details;
	}
}
