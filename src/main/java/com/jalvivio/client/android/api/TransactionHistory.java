/*
 * Serializable holder of two lists, WalletInfo entries and Transactions entries. Both are stored
 * by reference and stay null until set, so callers check for null before iterating over them; no
 * default list is created.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * The wallets and transactions of an account history.
 */
public class TransactionHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WalletInfo> walletInfo;
	private List<Transactions> transactionHistoryDetails;

	public List<WalletInfo> getWalletInfo() {
		return walletInfo;
	}
	public void setWalletInfo(List<WalletInfo> walletInfo) {
		this.walletInfo = walletInfo;
	}
	public List<Transactions> getTransactionHistoryDetails() {
		return transactionHistoryDetails;
	}
	public void setTransactionHistoryDetails(List<Transactions> transactionHistoryDetails) {
		this.transactionHistoryDetails = transactionHistoryDetails;
	}
}
