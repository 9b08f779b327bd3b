/*
 * Subclasses pass a fixed type string to the protected constructor. The final field keeps it for
 * the instance's lifetime, and the getter reads it back.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A way of paying; each kind fixes its payment method type, the value sent as
 * "paymentMethodType".
 */
public abstract class PaymentMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String paymentMethodType;

	protected PaymentMethod(String paymentMethodType) {
		this.paymentMethodType = paymentMethodType;
	}

	public String getPaymentMethodType() {
		return paymentMethodType;
	}
}
