/*
 * Extends PaymentMethod with the fields of a typed-in card. Its no-argument constructor fixes the
 * inherited type to CREDIT_CARD, and the setters fill in the card data afterwards, each stored
 * unchanged.
 */
package com.jalvivio.client.android.api;

/**
 * Payment with a credit card typed in; savedCard asks the server to keep the card.
 */
public class CreditCardPaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = 1L;

	private String cardType;
	private String cardHolderName;
	private String cardNumber;
	/**
	 * Month and year are boxed Integers with no range check, so a month of 13 or a two-digit year
	 * is stored as given.
	 */
	private Integer expirationMonth;
	private Integer expirationYear;
	private String cardSecurityCode;
	private boolean savedCard;

	/**
	 * The type string is passed up once here, and PaymentMethod keeps it in a final field, so an
	 * instance can never change its type.
	 */
	public CreditCardPaymentMethod() {
		super("CREDIT_CARD");
	}

	public String getCardType() {
		return cardType;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public String getCardHolderName() {
		return cardHolderName;
	}
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public Integer getExpirationMonth() {
		return expirationMonth;
	}
	public void setExpirationMonth(Integer expirationMonth) {
		this.expirationMonth = expirationMonth;
	}
	public Integer getExpirationYear() {
		return expirationYear;
	}
	public void setExpirationYear(Integer expirationYear) {
		this.expirationYear = expirationYear;
	}
	public String getCardSecurityCode() {
		return cardSecurityCode;
	}
	public void setCardSecurityCode(String cardSecurityCode) {
		this.cardSecurityCode = cardSecurityCode;
	}
	public boolean getSavedCard() {
		return savedCard;
	}
	public void setSavedCard(boolean savedCard) {
		this.savedCard = savedCard;
	}
}
