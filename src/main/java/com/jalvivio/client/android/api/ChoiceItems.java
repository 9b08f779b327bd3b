/*
 * Holds one answer option as a numeric code, a display label and a value string, with plain
 * accessors. The code is boxed, so it stays null until set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * One choice of a survey question.
 */
public class ChoiceItems implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer code;
	private String label;
	private String value;

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
