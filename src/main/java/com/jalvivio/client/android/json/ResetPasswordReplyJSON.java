/*
 * Converts a password reset reply between its object form and JSON in both directions, with the
 * fields list mapped to and from a JSON array of strings. Parsing a null object returns null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ResetPasswordReply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordReplyJSON {
	public static ResetPasswordReply fromJSON(JSONObject jo) throws JSONException {
		ResetPasswordReply rpr;
		if (jo == null) {
			rpr = null;
		} else {
			rpr = new ResetPasswordReply();
			rpr.setResult(JSONUtil.optString(jo, "result"));
			rpr.setEmail(JSONUtil.optString(jo, "email"));
			rpr.setErrorCode(JSONUtil.optString(jo, "errorCode"));
			rpr.setErrorMessage(JSONUtil.optString(jo, "errorMessage"));
			
			JSONArray array = jo.optJSONArray("fields");
			
			if(array != null) {
				ArrayList<String> list = new ArrayList<String>();
				// Unlike the opt calls above, getString throws JSONException when an element can't
				// be read, and that exception goes to the caller.
				for (int i = 0; i< array.length(); i++){ 
					list.add(array.getString(i)); 
				}
				rpr.setFields(list);
			}
			
			rpr.setPasswordHintQuestion(JSONUtil.optString(jo, "passwordHintQuestion"));
		}
			
		
		return rpr;
	}
	
	public static JSONObject toJSON(ResetPasswordReply rpr) throws JSONException {
		JSONObject jo = new JSONObject();
		// In org.json, put with a null value drops the key, so null result, email or error values
		// do not appear in the output.
		jo.put("result", rpr.getResult());

		jo.put("email", rpr.getEmail());

		jo.put("errorCode", rpr.getErrorCode());

		jo.put("errorMessage", rpr.getErrorMessage());

		JSONArray array = new JSONArray();
		List<String> list =rpr.getFields();
		
		// Fields is written only when the list is non-null; an empty list gives an empty array.
		if(list!=null)
		{
			for(int i=0 ; i<list.size();i++)
			{
				array.put(list.get(i));
			}
			jo.put("fields", array);
		}
		jo.putOpt("passwordHintQuestion", rpr.getPasswordHintQuestion());

		return jo;

	}
}
