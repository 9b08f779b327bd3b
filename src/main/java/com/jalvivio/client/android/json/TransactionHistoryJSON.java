/*
 * Parses a history response into a TransactionHistory. The "walletInfo" array goes through
 * WalletInfoJSON and the "transactions" array through TransactionsJSON, each into a list kept in
 * array order. A TransactionHistory is always returned, because every exception is caught and
 * logged.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.TransactionHistory;
import com.jalvivio.client.android.api.Transactions;
import com.jalvivio.client.android.api.WalletInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryJSON {
	public static TransactionHistory fromJSON(JSONObject jo) throws JSONException {
		TransactionHistory transactioHistory = new TransactionHistory();
		try{
			// getJSONArray throws when the key is absent or is not an array, so a missing
			// "walletInfo" skips both lists. A missing "transactions" leaves walletInfo set but no
			// transaction list. A null input fails here as well and is caught.
			JSONArray walletInfoArr = jo.getJSONArray("walletInfo");
			List<WalletInfo> walletInfoDetails = new ArrayList<WalletInfo>();
			for (int i = 0; i < walletInfoArr.length(); i++) {
				walletInfoDetails.add(WalletInfoJSON.fromJSON(walletInfoArr.getJSONObject(i)));
			}
			transactioHistory.setWalletInfo(walletInfoDetails);
			
			JSONArray transactions = jo.getJSONArray("transactions");
			// Logs the number of transactions at error level on every call.
			Log.e("transactions", "transactions"+transactions.length());
			List<Transactions> transactionDetails = new ArrayList<Transactions>();
			for (int i = 0; i < transactions.length(); i++) {
				transactionDetails.add(TransactionsJSON.fromJSON(transactions.getJSONObject(i)));
			}
			transactioHistory.setTransactionHistoryDetails(transactionDetails);
		} catch (Exception e) {
			Log.e("TransactionHistoryJSON","Exception in TransactionHistoryJSON"+e);
		}
		return transactioHistory;
	}

}
