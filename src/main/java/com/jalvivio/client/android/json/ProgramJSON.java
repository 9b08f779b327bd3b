/*
 * Builds a Program from a server JSON object by copying two string fields and then turning four
 * arrays into lists, each element going to its own per-type parser. Reward item configs also get
 * the Context and image base URL, so parsing them may fetch images while the program is being
 * built. Every list is set on the program even when its array is missing or empty, so getters see
 * an empty list rather than none.
 */
package com.jalvivio.client.android.json;

import android.content.Context;

import com.jalvivio.client.android.api.CardTypeEntry;
import com.jalvivio.client.android.api.PaymentMethodTypeEntry;
import com.jalvivio.client.android.api.Program;
import com.jalvivio.client.android.api.RewardItemConfig;
import com.jalvivio.client.android.api.ShippingOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramJSON {
	public static Program fromJSON(JSONObject jo, Context ctx, String imgUrl) throws JSONException{
		Program program = new Program();
		program.setProgramType(JSONUtil.optString(jo, "programType"));
		program.setLabel(JSONUtil.optString(jo, "label"));

		// A missing key makes optJSONArray return null, and the guard below then leaves the list
		// empty.
		JSONArray itemConfig = jo.optJSONArray("itemConfigs");
		List<RewardItemConfig> rewardItemConfig = new ArrayList<RewardItemConfig>();
		if (itemConfig != null && itemConfig.length()>0) {
			for (int i = 0; i < itemConfig.length(); i++) {
				// optJSONObject returns null for an element that is not an object, and that null
				// is passed on to the element parser as is.
				rewardItemConfig.add(RewardItemConfigJSON.fromJSON(itemConfig.optJSONObject(i), ctx, imgUrl));
			}
		}
		program.setItemConfig(rewardItemConfig);
		
		JSONArray paymentMethod = jo.optJSONArray("paymentMethodTypes");
		List<PaymentMethodTypeEntry> paymentMethodList = new ArrayList<PaymentMethodTypeEntry>();
		if (paymentMethod != null && paymentMethod.length()>0) {
			for (int j = 0; j < paymentMethod.length(); j++) {
				paymentMethodList.add(PaymentMethodTypeEntryJSON.fromJSON(paymentMethod.optJSONObject(j)));
			}
		}
		program.setPaymentMethodType(paymentMethodList);
		
		JSONArray jaPayment = jo.optJSONArray("paymentMethodTypes");
		List<ShippingOption> listShippingOptions = new ArrayList<ShippingOption>();
		if (jaPayment != null && jaPayment.length()>0) {
			for (int k= 0; k<jaPayment.length();k++) {
				listShippingOptions.add(ShippingOptionJSON.fromJSON(jaPayment.optJSONObject(k)));
			}
		}
		program.setShippingOptions(listShippingOptions);
				
		JSONArray jaCardType = jo.optJSONArray("cardTypes");
		List<CardTypeEntry> cardTypeEntryList = new ArrayList<CardTypeEntry>();
		if (jaCardType != null && jaCardType.length()>0) {
			for (int l= 0; l<jaCardType.length();l++) {
				cardTypeEntryList.add(CardTypeEntryJSON.fromJSON(jaCardType.optJSONObject(l)));
			}
		}
		program.setCardtypeEntry(cardTypeEntryList);
		
		return program;
	}
}
