/*
 * Serializable holder pairing a DiscountAndServiceChargeItem with a full price; nothing here
 * parses or validates either field.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A service charge line of a check.
 */
public class ServiceChargeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private DiscountAndServiceChargeItem serviceChargeItem;
	/**
	 * Kept as a String, so any number formatting or arithmetic is left to callers.
	 */
	private String fullPrice;

	public DiscountAndServiceChargeItem getServiceChargeItem() {
		return serviceChargeItem;
	}
	public void setServiceChargeItem(DiscountAndServiceChargeItem serviceChargeItem) {
		this.serviceChargeItem = serviceChargeItem;
	}
	public String getFullPrice() {
		return fullPrice;
	}
	public void setFullPrice(String fullPrice) {
		this.fullPrice = fullPrice;
	}
}
