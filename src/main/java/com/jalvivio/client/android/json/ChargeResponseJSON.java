/*
 * Reads a single charge result from the payment processor into a ChargeResponse.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ChargeResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeResponseJSON {
	
	/**
	 * creates ChargeResponse from JSONObject
	 * @param JSONObject jo
	 * @return ChargeResponse
	 * @throws JSONException
	 */
	public static ChargeResponse fromJSON (JSONObject jo) throws JSONException {
		// jo must be non-null, since it is dereferenced without a check.
		ChargeResponse chargeresponse = new ChargeResponse();
		chargeresponse.setTransactionDatetime(jo.optString("transactionDatetime"));
		chargeresponse.setTransactionState(jo.optString("transactionState"));
		// A missing response code reads as 0, and missing text keys read as "" through org.json's
		// optString.
		chargeresponse.setProcessorResponseCode(jo.optInt("processorResponseCode"));
		chargeresponse.setProcessorResponseMessage(jo.optString("processorResponseMessage"));
		chargeresponse.setProcessorReferenceNumber(jo.optString("processorReferenceNumber"));
		chargeresponse.setAuthCode(jo.optString("authCode"));
		// getDouble makes amount mandatory: an absent or non-numeric value throws JSONException
		// instead of defaulting.
		chargeresponse.setAmount(jo.getDouble("amount"));
		chargeresponse.setCardType(jo.optString("cardType"));
		chargeresponse.setLastFour(jo.optString("lastFour"));
		chargeresponse.setExpDate(jo.optString("expDate"));
		
		return chargeresponse;
	}
}
