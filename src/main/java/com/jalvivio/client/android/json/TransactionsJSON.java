/*
 * Turns one transaction object into a Transactions instance. Fourteen scalar fields are copied,
 * then each element of the "details" array is parsed by TransactionHistoryDetailJSON. Failures are
 * logged rather than thrown, so callers always get an instance back.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.TransactionHistoryDetail;
import com.jalvivio.client.android.api.Transactions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsJSON {
	public static Transactions fromJSON(JSONObject jo) throws JSONException {
		Transactions trans = new Transactions();
		try{
		   // Setters run in this order with no null checks. If one throws, the remaining fields
		   // and the details list are skipped, but the instance is still returned.
		   trans.setAuthorized(JSONUtil.optBoolean(jo,"authorized"));
		   trans.setDatetime(JSONUtil.optString(jo,"datetime"));
		   trans.setGuestType(JSONUtil.optBoolean(jo,"guestType"));
		   trans.setOperatorId(JSONUtil.optInteger(jo,"operatorId"));
		   trans.setPosTransactionNumber(JSONUtil.optString(jo,"posTransactionNumber"));
		   trans.setPromotionName(JSONUtil.optString(jo,"promotionName"));
		   trans.setPxAuthCode(JSONUtil.optString(jo,"pxAuthCode"));
		   trans.setSender(JSONUtil.optString(jo,"sender"));
		   trans.setStoreCode(JSONUtil.optString(jo,"storeCode"));
		   trans.setStoreMerchant(JSONUtil.optString(jo,"storeMerchant"));
		   trans.setStoreName(JSONUtil.optString(jo,"storeName"));
		   trans.setTerminalId(JSONUtil.optString(jo,"terminalId"));
		   trans.setTransactionId(JSONUtil.optInteger(jo,"transactionId"));
		   trans.setTransactionType(JSONUtil.optString(jo,"transactionType"));
		   
		   // A missing or non-array "details" key makes getJSONArray throw, so the list stays
		   // unset even though every scalar field was filled. An empty array gives an empty list.
		   JSONArray transactionDetailArr = jo.getJSONArray("details");
			List<TransactionHistoryDetail> transactionDetail = new ArrayList<TransactionHistoryDetail>();
			for (int i = 0; i < transactionDetailArr.length(); i++) {
				transactionDetail.add(TransactionHistoryDetailJSON.fromJSON(transactionDetailArr.getJSONObject(i)));
			}
			trans.setTransactionsList(transactionDetail);
		}catch(Exception e){
			Log.e("TransactionsJSON","Exception in TransactionsJSON"+e);
		}
		return trans;
	}

}
