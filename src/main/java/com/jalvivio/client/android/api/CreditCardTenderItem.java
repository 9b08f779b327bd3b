/*
 * Stores the card side of a tender: holder, card type, expiration text and iin as strings, plus a
 * reference to a TenderItemDetailParams, all returned as set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Credit card details of a tender on a check.
 */
public class CreditCardTenderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cardHolder;
	private String cardType;
	/**
	 * The expiration is kept as raw text, not split into month and year as in
	 * CreditCardPaymentMethod, so its format is whatever was set.
	 */
	private String expiration;
	private String iin;
	private TenderItemDetailParams tenderItem;

	public String getCardHolder() {
		return cardHolder;
	}
	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}
	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	public String getIin() {
		return iin;
	}
	public void setIin(String iin) {
		this.iin = iin;
	}
	public TenderItemDetailParams getTenderItem() {
		return tenderItem;
	}
	public void setTenderItem(TenderItemDetailParams tenderItem) {
		this.tenderItem = tenderItem;
	}
}
