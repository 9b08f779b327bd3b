/*
 * Builds a PaymentConfig from a JSON object. The auto-recharge flag and three amounts are read
 * through JSONUtil's optional readers. Each element of the "cardTypes" array is converted by
 * CardTypeEntryJSON, in array order.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.CardTypeEntry;
import com.jalvivio.client.android.api.PaymentConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversion for {@link PaymentConfig}; amounts are read as BigDecimal.
 */
public class PaymentConfigJSON {

	public static PaymentConfig fromJSON(JSONObject jo) throws JSONException {
		// A null object gives null, not an empty config.
		if (jo == null) {
			return null;
		}
		PaymentConfig config = new PaymentConfig();
		config.setAutoRechargeEnabled(JSONUtil.optBoolean(jo, "autoRechargeEnabled"));
		config.setAutoRechargeThreshold(JSONUtil.optBigDecimal(jo, "autoRechargeThreshold"));
		config.setRechargeMinAmount(JSONUtil.optBigDecimal(jo, "rechargeMinAmount"));
		config.setRechargeMaxAmount(JSONUtil.optBigDecimal(jo, "rechargeMaxAmount"));

		// When "cardTypes" is missing or is not an array, optJSONArray gives null and setCardTypes
		// is never called. An empty array still sets an empty list. getJSONObject throws if an
		// element is not an object.
		JSONArray a = jo.optJSONArray("cardTypes");
		if (a != null) {
			List<CardTypeEntry> cardTypes = new ArrayList<CardTypeEntry>();
			for (int i = 0; i < a.length(); i++) {
				cardTypes.add(CardTypeEntryJSON.fromJSON(a.getJSONObject(i)));
			}
			config.setCardTypes(cardTypes);
		}
		return config;
	}
}
