/*
 * Describes one transaction: its type, guest and authorized flags, ids, date-time, store and
 * terminal data, sender, promotion name, an auth code, and a list of TransactionHistoryDetail
 * entries. Each field is set only through its own setter; none is validated or derived from
 * another.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

public class Transactions implements Serializable {

	private static final long serialVersionUID = -5056013204616612914L;
	private String mTransactionType;
	/**
	 * Primitive booleans default to false, so an unset flag reads as false rather than null.
	 */
	private boolean isGuestType;
	private boolean isAuthorized;
	/**
	 * Boxed Integer, null until set, unlike the boolean flags.
	 */
	private Integer mTransactionId;
	private String mPosTransactionNumber;
	/**
	 * Kept as the string it was given; no date parsing or format check happens here.
	 */
	private String mDatetime;

	private String mStoreMerchant;
	private String mStoreCode;
	/**
	 * The field's spelling differs from the getStoreName and setStoreName pair that read and write
	 * it.
	 */
	private String mstoreName;
	private String mTerminalId;
	private Integer mOperatorId;

	private String mSender;
	private String mPromotionName;

	private String mPxAuthCode;

	/**
	 * The list is stored by reference, not copied; a caller that mutates it after
	 * setTransactionsList changes what getTransactionsList returns.
	 */
	private List<TransactionHistoryDetail> mTransactionsList;

	public String getTransactionType() {
		return mTransactionType;
	}

	public void setTransactionType(String iTransactionType) {
		mTransactionType = iTransactionType;
	}

	public boolean isGuestType() {
		return isGuestType;
	}

	/**
	 * The parameter shadows the field, so "this." is needed; without it the assignment would set
	 * the parameter to itself.
	 */
	public void setGuestType(boolean isGuestType) {
		this.isGuestType = isGuestType;
	}

	public boolean isAuthorized() {
		return isAuthorized;
	}

	public void setAuthorized(boolean isAuthorized) {
		this.isAuthorized = isAuthorized;
	}

	public Integer getTransactionId() {
		return mTransactionId;
	}

	public void setTransactionId(Integer iTransactionId) {
		mTransactionId = iTransactionId;
	}

	public String getPosTransactionNumber() {
		return mPosTransactionNumber;
	}

	public void setPosTransactionNumber(String iPosTransactionNumber) {
		mPosTransactionNumber = iPosTransactionNumber;
	}

	public String getDatetime() {
		return mDatetime;
	}

	public void setDatetime(String iDatetime) {
		mDatetime = iDatetime;
	}

	public String getStoreMerchant() {
		return mStoreMerchant;
	}

	public void setStoreMerchant(String iStoreMerchant) {
		mStoreMerchant = iStoreMerchant;
	}

	public String getStoreCode() {
		return mStoreCode;
	}

	public void setStoreCode(String iStoreCode) {
		mStoreCode = iStoreCode;
	}

	public String getStoreName() {
		return mstoreName;
	}

	public void setStoreName(String iStoreName) {
		mstoreName = iStoreName;
	}

	public String getTerminalId() {
		return mTerminalId;
	}

	public void setTerminalId(String pTerminalId) {
		mTerminalId = pTerminalId;
	}

	public Integer getOperatorId() {
		return mOperatorId;
	}

	public void setOperatorId(Integer pOperatorId) {
		mOperatorId = pOperatorId;
	}

	public String getSender() {
		return mSender;
	}

	public void setSender(String iSender) {
		mSender = iSender;
	}

	public String getPromotionName() {
		return mPromotionName;
	}

	public void setPromotionName(String iPromotionName) {
		mPromotionName = iPromotionName;
	}

	public String getPxAuthCode() {
		return mPxAuthCode;
	}

	public void setPxAuthCode(String iPxAuthCode) {
		mPxAuthCode = iPxAuthCode;
	}

	public List<TransactionHistoryDetail> getTransactionsList() {
		return mTransactionsList;
	}

	public void setTransactionsList(
			List<TransactionHistoryDetail> iTransactionsList) {
		mTransactionsList = iTransactionsList;
	}
}
