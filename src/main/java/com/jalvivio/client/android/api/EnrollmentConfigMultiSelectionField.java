/*
 * Adds minimum and maximum selection counts to a selection field. The constructor passes the given
 * field to the superclass, the two counts stay null until set, and nothing checks that the minimum
 * does not exceed the maximum.
 */
package com.jalvivio.client.android.api;

/**
 * Describes an enrollment config selection field that allows several values, with the number of
 * values that may be selected.
 */
public class EnrollmentConfigMultiSelectionField extends EnrollmentConfigSelectionField {

	private static final long serialVersionUID = 1L;

	private Integer minSelect;
	private Integer maxSelect;

	/**
	 * Constructor; the values of the selection field are kept.
	 * 
	 * @param eConfigField
	 *            The selection field.
	 */
	public EnrollmentConfigMultiSelectionField(EnrollmentConfigSelectionField eConfigField) {
		super(eConfigField);
	}

	public Integer getMinSelect() {
		return minSelect;
	}
	public void setMinSelect(Integer minSelect) {
		this.minSelect = minSelect;
	}
	public Integer getMaxSelect() {
		return maxSelect;
	}
	public void setMaxSelect(Integer maxSelect) {
		this.maxSelect = maxSelect;
	}
}
