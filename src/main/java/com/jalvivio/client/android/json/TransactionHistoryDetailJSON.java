/*
 * Reads walletCode, accrued and redeemed into a new TransactionHistoryDetail, one per element of a
 * transaction's "details" array.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.TransactionHistoryDetail;

import org.json.JSONObject;

public class TransactionHistoryDetailJSON {
	
	public static TransactionHistoryDetail fromJSON(JSONObject jo) {
		TransactionHistoryDetail transaction = new TransactionHistoryDetail();
		
		// Any exception is logged, and the object is returned holding only what the setters set
		// before the exception.
		try {
			transaction.setWalletCode(JSONUtil.optInteger(jo,"walletCode"));
			transaction.setAccrued(JSONUtil.optString(jo,"accrued"));
			transaction.setRedeemed(JSONUtil.optString(jo,"redeemed"));
		} catch (Exception e) {
			Log.e("TransactionHistoryDetailJSON","Exception in TransactionHistoryDetailJSON"+e);
		}
		return transaction;
	}

}
