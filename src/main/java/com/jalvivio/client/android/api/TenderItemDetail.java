/*
 * Serializable holder with one slot per tender kind: a CreditCardTenderItem for card payments and
 * TenderItemDetailParams for gift and loyalty cards. A caller finds the kind by checking which
 * slot is non-null.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The detail of a tender; only the one that matches its type is set.
 */
public class TenderItemDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private CreditCardTenderItem creditCardTenderItem;
	/**
	 * Gift and loyalty details use the same class, so only the slot they occupy distinguishes
	 * them.
	 */
	private TenderItemDetailParams giftCardTenderItem;
	private TenderItemDetailParams loyaltyCardTenderItem;

	public CreditCardTenderItem getCreditCardTenderItem() {
		return creditCardTenderItem;
	}
	public void setCreditCardTenderItem(CreditCardTenderItem creditCardTenderItem) {
		this.creditCardTenderItem = creditCardTenderItem;
	}
	public TenderItemDetailParams getGiftCardTenderItem() {
		return giftCardTenderItem;
	}
	public void setGiftCardTenderItem(TenderItemDetailParams giftCardTenderItem) {
		this.giftCardTenderItem = giftCardTenderItem;
	}
	public TenderItemDetailParams getLoyaltyCardTenderItem() {
		return loyaltyCardTenderItem;
	}
	public void setLoyaltyCardTenderItem(TenderItemDetailParams loyaltyCardTenderItem) {
		this.loyaltyCardTenderItem = loyaltyCardTenderItem;
	}
}
