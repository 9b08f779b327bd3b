/*
 * Converts user profile data between JSON and UserFields in both directions. fromJSON reads
 * strings, two booleans and two dates through JSONUtil. toJSON writes the fields back with an
 * added "style":"strings" entry and turns the boolean and the dates into strings. The two
 * directions cover different keys, since emailVerified is only read.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.UserFields;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFieldsJSON {
	
	public static UserFields fromJSON(JSONObject jo) throws JSONException {
		UserFields fields = null;
		
		// A null input returns null. UserInformationJSON relies on this when its "fields" key is
		// missing.
		if (jo != null) {
			fields = new UserFields();
			
			fields.setOptIn(JSONUtil.optBoolean(jo, "optIn"));
			fields.setSalutation(JSONUtil.optString(jo, "salutation"));
			fields.setFirstName(JSONUtil.optString(jo, "firstName"));
			fields.setLastName(JSONUtil.optString(jo, "lastName"));
			fields.setCompanyName(JSONUtil.optString(jo, "companyName"));
			fields.setEmail(JSONUtil.optString(jo, "email"));
			fields.setAddress1(JSONUtil.optString(jo, "address1"));
			fields.setAddress2(JSONUtil.optString(jo, "address2"));
			fields.setCity(JSONUtil.optString(jo, "city"));
			fields.setStateProvince(JSONUtil.optString(jo, "stateProvince"));
			fields.setPostalCode(JSONUtil.optString(jo, "postalCode"));
			fields.setPhone(JSONUtil.optString(jo, "phone"));
			fields.setFax(JSONUtil.optString(jo, "fax"));
			fields.setMobilePhone(JSONUtil.optString(jo, "mobilePhone"));
			fields.setDateOfBirth(JSONUtil.optDate(jo, "dateOfBirth"));
			fields.setAnniversaryDate(JSONUtil.optDate(jo, "anniversaryDate"));
			fields.setCountry(JSONUtil.optString(jo, "country"));
			fields.setPasswordHintQuestion(JSONUtil.optString(jo, "passwordHintQuestion"));
			fields.setPasswordHintAnswer(JSONUtil.optString(jo, "passwordHintAnswer"));
			fields.setCustom1(JSONUtil.optString(jo, "custom1"));
			fields.setCustom2(JSONUtil.optString(jo, "custom2"));
			fields.setCustom3(JSONUtil.optString(jo, "custom3"));
			fields.setCustom4(JSONUtil.optString(jo, "custom4"));
			fields.setCustom5(JSONUtil.optString(jo, "custom5"));
			fields.setCustom6(JSONUtil.optString(jo, "custom6"));
			fields.setUsername(JSONUtil.optString(jo, "username"));
			fields.setPassword(JSONUtil.optString(jo, "password"));
			
			// This flag is read from the response only. toJSON below has no matching put, so it is
			// not sent back.
			fields.setEmailVerified(JSONUtil.optBoolean(jo, "emailVerified"));
		}
		
		return fields;
	}
	
	/**
	 * The fields argument must be non-null, because the first getter is called on it directly and
	 * a null throws NullPointerException.
	 */
	public static JSONObject toJSON(UserFields fields) throws JSONException {
		JSONObject jo = new JSONObject();
		
		// This entry is written unconditionally, so the output holds at least this key even when
		// every field is null.
		jo.put("style", "strings");
		// putOpt skips the key when the value is null, so unset fields are left out rather than
		// sent as JSON null. An optIn of true becomes the string "true".
		jo.putOpt("optIn", (fields.getOptIn() == null ? null : fields.getOptIn().toString()));
		jo.putOpt("salutation", fields.getSalutation());
		jo.putOpt("firstName", fields.getFirstName());
		jo.putOpt("lastName", fields.getLastName());
		jo.putOpt("companyName", fields.getCompanyName());
		jo.putOpt("email", fields.getEmail());
		jo.putOpt("address1", fields.getAddress1());
		jo.putOpt("address2", fields.getAddress2());
		jo.putOpt("city", fields.getCity());
		jo.putOpt("stateProvince", fields.getStateProvince());
		jo.putOpt("postalCode", fields.getPostalCode());
		jo.putOpt("phone", fields.getPhone());
		jo.putOpt("fax", fields.getFax());
		jo.putOpt("mobilePhone", fields.getMobilePhone());
		// Dates are sent as their own toString() text, and nothing here formats them further.
		jo.putOpt("dateOfBirth", (fields.getDateOfBirth() == null ? null : fields.getDateOfBirth().toString()));
		jo.putOpt("anniversaryDate", (fields.getAnniversaryDate() == null ? null : fields.getAnniversaryDate().toString()));
		jo.putOpt("country", fields.getCountry());
		jo.putOpt("passwordHintQuestion", fields.getPasswordHintQuestion());
		jo.putOpt("passwordHintAnswer", fields.getPasswordHintAnswer());
		jo.putOpt("custom1", fields.getCustom1());
		jo.putOpt("custom2", fields.getCustom2());
		jo.putOpt("custom3", fields.getCustom3());
		jo.putOpt("custom4", fields.getCustom4());
		jo.putOpt("custom5", fields.getCustom5());
		jo.putOpt("custom6", fields.getCustom6());
		jo.putOpt("username", fields.getUsername());
		jo.putOpt("password", fields.getPassword());

		return jo;
	}
}
