/*
 * Payment method value with a fixed type string and two card fields, the saved card code and the
 * last four digits, which stay null until their setters are called.
 */
package com.jalvivio.client.android.api;

/**
 * Payment with a credit card saved on the server, named by its saved card code and last four
 * digits. The code is set with setSavedCardCode and read with getSavedCard.
 */
public class SavedCreditCardPaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = 1L;

	private String savedCardCode;
	private String lastFour;

	public SavedCreditCardPaymentMethod() {
		// Every instance gets this type string; no constructor accepts a different one.
		super("SAVED_CREDIT_CARD");
	}

	public String getSavedCard() {
		return savedCardCode;
	}
	public void setSavedCardCode(String savedCardCode) {
		this.savedCardCode = savedCardCode;
	}
	public String getLastFour() {
		return lastFour;
	}
	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}
}
