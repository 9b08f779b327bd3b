/*
 * Adds a text pattern and length bounds to a base field. The constructor copies the base field's
 * four values, and the three extra values start null until their setters fill them in.
 */
package com.jalvivio.client.android.api;

/**
 * Describes an enrollment config field that is typed in, with its pattern and length limits.
 */
public class EnrollmentConfigEntryField extends EnrollmentConfigField {

	private static final long serialVersionUID = 1L;

	private String pattern;
	private Integer minLength;
	private Integer maxLength;

	/**
	 * Constructor.
	 * 
	 * @param eConfigField
	 *            The config field.
	 */
	public EnrollmentConfigEntryField(EnrollmentConfigField eConfigField) {
		// This delegates to the copy constructor, which calls getters on eConfigField, so a null
		// argument throws NullPointerException.
		super(eConfigField);
	}

	public String getPattern() {
		return pattern;
	}
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public Integer getMinLength() {
		return minLength;
	}
	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}
	public Integer getMaxLength() {
		return maxLength;
	}
	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}
}
