/*
 * Parses a tender item by its type string: creditCard, giftCard or loyaltyCard each fills one
 * slot, parsed from the same object.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.TenderItemDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class TenderItemDetailJSON {
	public static TenderItemDetail fromJSON(JSONObject jo) throws JSONException {
		TenderItemDetail t;
		if (jo == null) {
			t = null;
		} else {
			t = new TenderItemDetail();
			// Any other type leaves every slot unset. Gift and loyalty cards share
			// TenderItemDetailParamsJSON and differ only in which setter receives the result.
			if (JSONUtil.optString(jo, "type").equals("creditCard")) {
				t.setCreditCardTenderItem(CreditCardTenderItemJSON.fromJSON(jo));
			} else if (JSONUtil.optString(jo, "type").equals("giftCard")) {
				t.setGiftCardTenderItem(TenderItemDetailParamsJSON.fromJSON(jo));
			} else if (JSONUtil.optString(jo, "type").equals("loyaltyCard")) {
				t.setLoyaltyCardTenderItem(TenderItemDetailParamsJSON
						.fromJSON(jo));
			}
		}

		return t;
	}
}
