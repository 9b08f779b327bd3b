/*
 * Pairs a card's printed number with its masked form as two independent strings. Nothing here
 * derives one from the other, so each must be set on its own.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A card of an account: its printed number and the masked form shown to the user.
 */
public class CardInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String printedCardNumber;
	private String maskedCardNumber;

	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}
	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}
	public void setMaskedCardNumber(String maskedCardNumber) {
		this.maskedCardNumber = maskedCardNumber;
	}
}
