/*
 * Carries one reward wallet entry as a serializable bean: a numeric wallet code, several name
 * variants, a description, a current balance plus a separate expiring balance, and two optional
 * flags. All state is set and read through independent setters and getters that only store or
 * return the field, with setters grouped before getters.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Information about the available rewards.
 * 
 *
 */
public class AvailableRewards implements Serializable{

	private static final long serialVersionUID = 8976853410368538244L;

	private int walletCode;
	private String name;
	/**
	 * Primitive doubles default to 0.0, so an unset balance cannot be told apart from a zero
	 * balance, unlike the Boolean fields below, which stay null until set.
	 */
	private double balance;
	private double additionalExpiringBalance;
	private Boolean giftable;
	private String shortName;
	private String longName;
	private Boolean isCustomerVisible;
	private String description;
	private String tinyName;
	
	
	public void setWalletCode(int walletCode) {
		this.walletCode = walletCode;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setBalance(double balance) {
		this.balance = balance;
	}
	public void setAdditionalExpiringBalance(double additionalExpiringBalance) {
		this.additionalExpiringBalance = additionalExpiringBalance;
	}
	/**
	 * The giftable field is exposed under the accessor names setGiftTable and getGiftTable.
	 */
	public void setGiftTable(Boolean gifttable) {
		this.giftable = gifttable;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public void setIsCustomerVisible(Boolean isCustomerVisible) {
		this.isCustomerVisible = isCustomerVisible;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setTinyName(String tinyName) {
		this.tinyName = tinyName;
	}

	
	public int getWalletCode() {
		return walletCode;
	}
	public String getName() {
		return name;
	}
	public double getBalance() {
		return balance;
	}
	public double getAdditionalExpiringBalance() {
		return additionalExpiringBalance;
	}
	public Boolean getGiftTable() {
		return giftable;
	}
	public String getShortName() {
		return shortName;
	}
	public String getLongname() {
		return longName;
	}
	public Boolean getIsCustomerVisible() {
		return isCustomerVisible;
	}
	public String getDescription() {
		return description;
	}
	public String getTinyName() {
		return tinyName;
	}
	
}
