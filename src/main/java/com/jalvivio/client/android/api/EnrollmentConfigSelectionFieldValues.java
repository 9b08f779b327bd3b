/*
 * Holds one selectable value as a code, a label and a map of extra string attributes. The map is
 * stored by reference, so later changes to it from either side are shared.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.Map;

/**
 * One value that a selection field of the enrollment config offers.
 */
public class EnrollmentConfigSelectionFieldValues implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String label;
	private Map<String, String> attributes;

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
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}
}
