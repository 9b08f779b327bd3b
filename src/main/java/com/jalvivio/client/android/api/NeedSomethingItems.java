/*
 * Has no fields or methods, so an instance holds no data beyond its type.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * One category of the items that can be ordered at a store.
 */
public class NeedSomethingItems implements Serializable {

	private static final long serialVersionUID = 1L;
}
