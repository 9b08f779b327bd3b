/*
 * Pairs a wallet code with the amounts accrued and redeemed in it, both kept as unparsed strings;
 * the wallet code is a boxed Integer that stays null until set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class TransactionHistoryDetail implements Serializable {

	private static final long serialVersionUID = 2676418907190883066L;

	private Integer mWalletCode;

	private String mAccrued;
	private String mRedeemed;

	public TransactionHistoryDetail() {
		super();
	}

	public void setWalletCode(Integer iWalletCode) {
		mWalletCode = iWalletCode;
	}

	public void setAccrued(String iAccrued) {
		mAccrued = iAccrued;
	}

	public void setRedeemed(String iRedeemed) {
		mRedeemed = iRedeemed;
	}

	public Integer getWalletCode() {
		return mWalletCode;
	}

	public String getAccrued() {
		return mAccrued;
	}

	public String getRedeemed() {
		return mRedeemed;
	}
}
