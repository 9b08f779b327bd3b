/*
 * Wraps a single DiscountAndServiceChargeItem, stored and returned by reference; the wrapper adds
 * no fields of its own.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A discount line of a check.
 */
public class DiscountItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private DiscountAndServiceChargeItem discountItem;

	public DiscountAndServiceChargeItem getDiscountItem() {
		return discountItem;
	}
	public void setDiscountItem(DiscountAndServiceChargeItem discountItem) {
		this.discountItem = discountItem;
	}
}
