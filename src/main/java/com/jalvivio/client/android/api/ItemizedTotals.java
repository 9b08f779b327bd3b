/*
 * Declares no fields or methods, so every instance carries no data of its own.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * One entry of the itemized totals of a check.
 */
public class ItemizedTotals implements Serializable {

	private static final long serialVersionUID = 1L;
}
