/*
 * Describes one enrollment field with four values and two constructors: an empty one for building
 * a field step by step, and a copy constructor that subclasses call to carry the base values over.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Describes one field of the enrollment config: its name, label, type and whether it is
 * required.
 */
public class EnrollmentConfigField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String field;
	private String label;
	private Boolean required;
	private String type;

	/**
	 * Default Constructor.
	 */
	public EnrollmentConfigField() {
	}

	/**
	 * Copy constructor, used to build a field of a more specific type from a parsed base field.
	 * 
	 * @param eConfigField
	 *            The config field.
	 */
	public EnrollmentConfigField(EnrollmentConfigField eConfigField) {
		// The copy goes through the getters and setters, so it shares only the String and Boolean
		// values, which are immutable. A null argument throws NullPointerException on the first
		// call.
		setField(eConfigField.getField());
		setLabel(eConfigField.getLabel());
		setRequired(eConfigField.getRequired());
		setType(eConfigField.getType());
	}

	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Boolean getRequired() {
		return required;
	}
	public void setRequired(Boolean required) {
		this.required = required;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
