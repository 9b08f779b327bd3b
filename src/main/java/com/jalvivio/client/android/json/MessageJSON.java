/*
 * Fills a Message from its JSON object, one optional key per property. Every value goes through
 * JSONUtil, so an absent key or a JSON null leaves the property null.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link Message}. The date is read by JSONUtil.optDate ("yyyy-MM-dd").
 */
public class MessageJSON {

	public static Message fromJSON(JSONObject jo) throws JSONException {
		if (jo == null) {
			return null;
		}
		Message m = new Message();
		// The code is a Long; an absent value, or text that is not a number, gives null.
		m.setCode(JSONUtil.optLong(jo, "code"));
		m.setMessage(JSONUtil.optString(jo, "message"));
		// Type values are kept as raw strings; nothing here checks them against a fixed set.
		m.setMessageType(JSONUtil.optString(jo, "messageType"));
		m.setSourceType(JSONUtil.optString(jo, "sourceType"));
		m.setSenderName(JSONUtil.optString(jo, "senderName"));
		// Codes for the avatar and the context image are kept as text, like every other string
		// field.
		m.setSenderAvatarCode(JSONUtil.optString(jo, "senderAvatarCode"));
		m.setContextType(JSONUtil.optString(jo, "contextType"));
		m.setContextCode(JSONUtil.optString(jo, "contextCode"));
		m.setContextLabel(JSONUtil.optString(jo, "contextLabel"));
		m.setContextDescription(JSONUtil.optString(jo, "contextDescription"));
		m.setContextImageCode(JSONUtil.optString(jo, "contextImageCode"));
		m.setContextLink(JSONUtil.optString(jo, "contextLink"));
		m.setContextLinkLabel(JSONUtil.optString(jo, "contextLinkLabel"));
		// Any time part after the date is ignored, and the date is read in the default time zone.
		m.setDate(JSONUtil.optDate(jo, "date"));
		return m;
	}
}
