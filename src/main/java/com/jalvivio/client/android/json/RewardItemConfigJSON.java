/*
 * Builds a reward item config from JSON by copying its text fields, price settings, price list,
 * styles and on-card reward fields. Image paths are joined to the given base URL and fetched
 * through RestClient during parsing, so the call does that work before it returns. Fetch errors
 * are printed and swallowed, which leaves that image unset while parsing continues.
 */
package com.jalvivio.client.android.json;

import android.content.Context;
import android.graphics.Bitmap;

import com.jalvivio.client.android.api.RewardItemConfig;
import com.jalvivio.client.android.api.Style;
import com.jalvivio.client.android.rest.RestClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardItemConfigJSON {
	public static RewardItemConfig fromJSON(JSONObject jo, Context ctx, String imgUrl) {
		
		RewardItemConfig itemConfig = new RewardItemConfig();
		itemConfig.setItemType(JSONUtil.optString(jo, "itemType"));
		itemConfig.setCode(JSONUtil.optString(jo, "code"));
		itemConfig.setExpirationDays(JSONUtil.optString(jo, "expirationDays"));
		itemConfig.setLabel(JSONUtil.optString(jo, "label"));
		itemConfig.setDescription(JSONUtil.optString(jo, "description"));
	
		// imgUrl plus the path is plain string concatenation, so imgUrl must already carry any
		// separator the path lacks.
		if (JSONUtil.optString(jo, "thumbnailImageUrl") != null) {
			try {
				itemConfig.setImgThumbnailBitMap(retriveImage(ctx, imgUrl + JSONUtil.optString(jo, "thumbnailImageUrl")));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (JSONUtil.optString(jo, "imageUrl") != null) {
			try {
				// The full URL is stored before the fetch, so it survives a failed download even
				// though the bitmap does not.
				itemConfig.setImageUrl(imgUrl + JSONUtil.optString(jo, "imageUrl"));
				itemConfig.setImgImage(retriveImage(ctx, imgUrl + JSONUtil.optString(jo, "imageUrl")));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		itemConfig.setPrice(JSONUtil.optString(jo, "price"));

		// Booleans are set only when present; otherwise the object keeps its default.
		if (JSONUtil.optBoolean(jo, "customerPriceEnabled") != null) {
			itemConfig.setCustomerPriceEnabled(JSONUtil.optBoolean(jo, "customerPriceEnabled"));
		}
		
		itemConfig.setPriceRangeLow(JSONUtil.optString(jo, "priceRangeLow"));
		itemConfig.setPriceRangeHigh(JSONUtil.optString(jo, "priceRangeHigh"));
		itemConfig.setInitialPrice(JSONUtil.optString(jo, "initialPrice"));
		
		JSONArray priceList = jo.optJSONArray("priceList");
		List<String> pList = new ArrayList<String>();
		// Each price is kept as a string, and optString gives an empty string for a missing
		// element.
		if (priceList != null && priceList.length()>0) {
			for (int i = 0; i < priceList.length(); i++) {
				pList.add(priceList.optString(i));
			}
		}
		itemConfig.setPriceList(pList);
		
		JSONArray style = jo.optJSONArray("styles");
		List<Style> styles = new ArrayList<Style>();
		if (style != null && style.length()>0) {
			for (int j = 0; j < style.length(); j++) {
				styles.add(StylesJSON.fromJSON(style.optJSONObject(j)));
			}
		}
		itemConfig.setStyles(styles);
		
		itemConfig.setOnCardRewardWalletCode(JSONUtil.optString(jo, "onCardRewardWalletCode"));
		itemConfig.setOnCardRewardAmount(JSONUtil.optString(jo, "onCardRewardAmount"));

		if (JSONUtil.optBoolean(jo, "onCardRewardGiftable") != null) {
			itemConfig.setOnCardRewardGiftable(JSONUtil.optBoolean(jo, "onCardRewardGiftable"));
		}
		return itemConfig;
	}
	
	/**
	 * Returns null without fetching when url is null. Otherwise it returns whatever
	 * RestClient.fetchBitMapImage yields and passes that method's exceptions up.
	 */
	static Bitmap retriveImage(Context ctx, String url) throws MalformedURLException, IOException {
		Bitmap imgBitMapLocal = null;
		if (url != null) {
			imgBitMapLocal = RestClient.fetchBitMapImage(ctx, url);
		}
		return imgBitMapLocal;
	}
}
