/*
 * Describes one saved payment card: holder name, card type, last four digits, expiry, a saved card
 * code, a nickname, two default flags and a billing address. Every field is a boxed value or a
 * reference, starts null and is filled only through its setter, so any getter may return null.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class SavedCreditCardResponsePaymentMethod implements Serializable {
	private static final long serialVersionUID = 3590314245343153519L;
	private String nickName;
	private String cardType;
	private String cardHolderName;
	private String lastFour;
	/**
	 * Month and year are separate Integers; nothing here checks their range or compares them with
	 * the current date.
	 */
	private Integer expirationMonth;
	private Integer expirationYear;
	private String savedCardCode;
	private Boolean isAutoRechargeDefault;
	private Boolean isPayByMobileDefault;
	private Address2 address2;

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}
	public void setExpirationMonth(Integer expirationMonth) {
		this.expirationMonth = expirationMonth;
	}
	public void setExpirationYear(Integer expirationYear) {
		this.expirationYear = expirationYear;
	}
	/**
	 * The setters and getters for the two default flags drop the fields' "is" prefix, as in
	 * setAutoRechargeDefault and getAutoRechargeDefault.
	 */
	public void setAutoRechargeDefault(Boolean isAutoRechargeDefault) {
		this.isAutoRechargeDefault = isAutoRechargeDefault;
	}
	public void setPayByMobileDefault(Boolean isPayByMobileDefault) {
		this.isPayByMobileDefault = isPayByMobileDefault;
	}
	public void setSavedCardCode(String savedCardCode) {
		this.savedCardCode = savedCardCode;
	}
	/**
	 * The setter is named setAddress while the getter is getAddress2, so the pair do not share one
	 * property name.
	 */
	public void setAddress(Address2 address2) {
		this.address2 = address2;
	}
	
	public Address2 getAddress2(){
		return address2;
	}
	public String getNickName() {
		return nickName;
	}

	public String getCardType() {
		return cardType;
	}
	public String getCardHolderName() {
		return cardHolderName;
	}
	public String getLastFour() {
		return lastFour;
	}
	public Integer getExpirationMonth() {
		return expirationMonth;
	}
	public Integer getExpirationYear() {
		return expirationYear;
	}
	
	public String getSavedCardCode() {
		return savedCardCode;
	}
	public Boolean getAutoRechargeDefault() {
		return isAutoRechargeDefault;
	}

	public Boolean getPayByMobileDefault() {
		return isPayByMobileDefault;
	}


}
