/*
 * Declares no fields or methods, so instances carry no data beyond their type.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A payment method type offered by a sale program.
 */
public class PaymentMethodTypeEntry implements Serializable {

	private static final long serialVersionUID = 1L;
}
