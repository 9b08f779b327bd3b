/*
 * Pairs an exact BigDecimal amount with an expiration date; both are stored and returned as given.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * An amount of a balance and the day it expires. The date is a java.sql.Date, whose toString
 * is "yyyy-MM-dd".
 */
public class Expiration implements Serializable {

	private static final long serialVersionUID = 1L;

	private BigDecimal amount;
	/**
	 * java.sql.Date is mutable through setTime, and the getter returns this same instance, so
	 * changing the returned date changes this object.
	 */
	private Date expirationDate;

	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
}
