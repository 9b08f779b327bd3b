/*
 * Adds no fields; its constructor only fixes the inherited payment type to POINTS.
 */
package com.jalvivio.client.android.api;

/**
 * Payment with the account's points.
 */
public class PointsPaymentMethod extends PaymentMethod {

	private static final long serialVersionUID = 1L;

	public PointsPaymentMethod() {
		super("POINTS");
	}
}
