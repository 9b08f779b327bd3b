/*
 * Payment method with no fields of its own; only the fixed type string passed to PaymentMethod
 * sets it apart.
 */
package com.jalvivio.client.android.api;

/**
 * Payment with the account's stored value balance.
 */
public class StoredValuePaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = 1L;

	public StoredValuePaymentMethod() {
		super("STORED_VALUE");
	}
}
