/*
 * Pairs a label with a primitive int code, which reads 0 when never set rather than null, so an
 * unset code cannot be told apart from an explicit 0.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A perk that an account can hold; the code is compared as a number.
 */
public class Perk implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String label;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
