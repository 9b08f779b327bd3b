/*
 * Serializable pair of a numeric choice code and its text, both null until set; nothing here
 * checks or converts either value.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A choice selected in a survey answer.
 */
public class SelectedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer code;
	private String value;

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
