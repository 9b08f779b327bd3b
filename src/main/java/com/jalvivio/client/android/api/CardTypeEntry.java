/*
 * Holds a code and a display label as plain strings, stored and returned unchanged; nothing ties
 * the code to a known list of types.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A credit card type that may be used for a recharge.
 */
public class CardTypeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String label;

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
}
