/*
 * Builds a style from a JSON object by copying five string fields; image URLs are kept as given,
 * without the base URL prefix that RewardItemConfigJSON applies.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Style;

import org.json.JSONObject;

public class StylesJSON {
	public static Style fromJSON(JSONObject jo) {
		
		Style style = new Style();
		style.setCode(JSONUtil.optString(jo, "code"));
		style.setDescription(JSONUtil.optString(jo, "description"));
		style.setImageUrl(JSONUtil.optString(jo, "imageUrl"));
		style.setLabel(JSONUtil.optString(jo, "label"));
		style.setThumbnailImageUrl(JSONUtil.optString(jo, "thumbnailImageUrl"));
		
		return style;
		
	}
}
