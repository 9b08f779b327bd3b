/*
 * Serializable holder of three text fields, code, label and price, each null until set. No field
 * is parsed or checked, so the price is whatever text was stored.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A shipping option of a sale program; the price stays text.
 */
public class ShippingOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String label;
	private String price;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
}
