/*
 * Serializes a list of survey answers into a JSON array, one object per answer in list order. Each
 * object always has the question code and adds text, selected items and the not-applicable flag
 * only when they carry a value.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.SelectedItem;
import com.jalvivio.client.android.api.SurveyAnswers;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnswersJSON {
	public static JSONArray toJSON(List<SurveyAnswers> sa) throws JSONException, Exception {

		JSONArray jon = new JSONArray();
		
		for (int i=0;i<sa.size();i++){
			jon.put(answerToJSON(sa.get(i)));
		}

		return jon;
	}

	private static JSONObject answerToJSON(SurveyAnswers surveyAns) throws JSONException {
		
		JSONObject jo = new JSONObject();
		jo.put("questionCode", surveyAns.getQuestionCode());
		if(surveyAns.getText() != null) {
			jo.put("text", surveyAns.getText());
		}
		
		// An empty selection list writes no selectedItems key, the same as a null one.
		if (surveyAns.getSelectedItems() != null && surveyAns.getSelectedItems().size() > 0) {
			JSONArray joItems = new JSONArray();
			for (int j = 0; j < surveyAns.getSelectedItems().size(); j++) {
				joItems.put(selectedItemToJSON(surveyAns.getSelectedItems().get(j)));
			}
			jo.put("selectedItems", joItems);
		}
		
		// The flag is written only when true, so to a reader false and absent look the same.
		if(surveyAns.isNotApplicable()) {
			jo.put("isNotApplicable", surveyAns.isNotApplicable());
		}

		return jo;
	}

	private static JSONObject selectedItemToJSON(SelectedItem item) throws JSONException {

		JSONObject itemDetails = new JSONObject();
		
		itemDetails.put("code", item.getCode());
		// Each selected item becomes an object with its code and value; put drops either key when
		// its value is null.
		itemDetails.put("value", item.getValue());

		return itemDetails;

	}
}
