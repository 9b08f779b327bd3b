/*
 * Reads one charge history entry, as returned by the payment processor, into a
 * ChargeHistoryResponse.
 */
package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.ChargeHistoryResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeHistoryResponseJSON {
	
	/**
	 * creates ChargeHistoryResponse from JSONObject
	 * @param JSONObject jo
	 * @return ChargeHistoryResponse
	 * @throws JSONException
	 */
	public static ChargeHistoryResponse fromJSON (JSONObject jo) throws JSONException {
		// There is no null guard here, so jo must be non-null.
		ChargeHistoryResponse chistoryresponse = new ChargeHistoryResponse();
		chistoryresponse.setTransactionDatetime(jo.optString("transactionDatetime"));
		chistoryresponse.setTransactionState(jo.optString("transactionState"));
		// optInt yields 0 when the response code is missing. org.json's optString yields "" for
		// missing text keys.
		chistoryresponse.setProcessorResponseCode(jo.optInt("processorResponseCode"));
		chistoryresponse.setProcessorReferenceNumber(jo.optString("processorReferenceNumber"));
		chistoryresponse.setProcessorResponseMessage(jo.optString("processorResponseMessage"));
		chistoryresponse.setAuthCode(jo.optString("authCode"));
		// amount is the only required key. getDouble throws JSONException when it is absent or not
		// numeric, which fails the whole entry.
		chistoryresponse.setAmount(jo.getDouble("amount"));
		chistoryresponse.setCardType(jo.optString("cardType"));
		chistoryresponse.setLastFour(jo.optString("lastFour"));
		chistoryresponse.setExpDate(jo.optString("expDate"));
		
		return chistoryresponse;
	}
}
