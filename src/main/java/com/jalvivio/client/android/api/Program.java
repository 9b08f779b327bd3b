/*
 * Describes a sale program as a type, a label and four lists. Each is stored and returned by
 * reference with no copying or checks, so empty, null and shared lists all pass through unchanged.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A sale program: its reward items and the payment methods, shipping options and card types it
 * allows.
 */
public class Program implements Serializable {

	private static final long serialVersionUID = 1L;

	private String programType;
	private String label;
	private List<RewardItemConfig> itemConfig;
	/**
	 * Despite the singular name, this field holds a list of PaymentMethodTypeEntry objects.
	 */
	private List<PaymentMethodTypeEntry> paymentMethodType;
	private List<ShippingOption> shippingOptions;
	/**
	 * The accessors are getCardtypeEntry and setCardtypeEntry, with a lower-case t, and code that
	 * looks them up by name must match that spelling.
	 */
	private List<CardTypeEntry> cardtypeEntry;

	public String getProgramType() {
		return programType;
	}
	public void setProgramType(String programType) {
		this.programType = programType;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public List<RewardItemConfig> getItemConfig() {
		return itemConfig;
	}
	public void setItemConfig(List<RewardItemConfig> itemConfig) {
		this.itemConfig = itemConfig;
	}
	public List<PaymentMethodTypeEntry> getPaymentMethodType() {
		return paymentMethodType;
	}
	public void setPaymentMethodType(List<PaymentMethodTypeEntry> paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}
	public List<ShippingOption> getShippingOptions() {
		return shippingOptions;
	}
	public void setShippingOptions(List<ShippingOption> shippingOptions) {
		this.shippingOptions = shippingOptions;
	}
	public List<CardTypeEntry> getCardtypeEntry() {
		return cardtypeEntry;
	}
	public void setCardtypeEntry(List<CardTypeEntry> cardtypeEntry) {
		this.cardtypeEntry = cardtypeEntry;
	}
}
