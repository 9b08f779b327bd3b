/*
 * Reads walletCode, the "name" key as walletName, and scale into a new WalletInfo, one per element
 * of a history's walletInfo array.
 */
package com.jalvivio.client.android.json;

import android.util.Log;

import com.jalvivio.client.android.api.WalletInfo;

import org.json.JSONObject;

public class WalletInfoJSON {
	public static WalletInfo fromJSON(JSONObject jo)  {
		WalletInfo walletInfo = new WalletInfo();
		// Exceptions are logged, and the partly filled object is still returned.
		try{
		walletInfo.setWalletCode(JSONUtil.optInteger(jo,"walletCode"));
		walletInfo.setWalletName(JSONUtil.optString(jo,"name"));
		walletInfo.setScale(JSONUtil.optString(jo,"scale"));
		} catch (Exception e) {
			Log.e("WalletInfoJSON","Exception in WalletInfoJSON"+e);
		}
		return walletInfo;
	}

}
