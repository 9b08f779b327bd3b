/*
 * Holds one wallet balance as a mutable bean: a numeric wallet code, display names, an image
 * reference, the amount and its list of expiring parts, all stored and returned unchanged.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * One wallet balance of an account (stored value, charge, reward or points). The amount is a
 * BigDecimal, so it keeps its exact decimal value.
 */
public class Balance implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a boxed Integer, so an unset code is null rather than 0. Unboxing it into an int
	 * while it is null throws NullPointerException.
	 */
	private Integer walletCode;
	private String name;
	/**
	 * BigDecimal equality also compares scale, so 5.0 and 5.00 are not equal under equals, while
	 * compareTo treats them as the same.
	 */
	private BigDecimal balance;
	private String longName;
	private String image;
	private String shortName;
	private List<Expiration> expirations;

	public Integer getWalletCode() {
		return walletCode;
	}
	public void setWalletCode(Integer walletCode) {
		this.walletCode = walletCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public BigDecimal getBalance() {
		return balance;
	}
	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}
	public String getLongName() {
		return longName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public List<Expiration> getExpirations() {
		return expirations;
	}
	public void setExpirations(List<Expiration> expirations) {
		this.expirations = expirations;
	}
}
