/*
 * Holds a discount's code, description, amount and price. The two numbers are boxed Doubles, so
 * they may be null and carry binary floating-point rounding.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A discount applied to a modifier.
 */
public class Discount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A Double cannot hold most decimal fractions exactly; for example, 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	private Double amount;
	private String code;
	private String description;
	private Double price;

	public Double getAmount() {
		return amount;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
}
