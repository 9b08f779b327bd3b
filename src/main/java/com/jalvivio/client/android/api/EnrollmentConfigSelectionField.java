package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Describes an enrollment config field that has a set of values to select
 * from.
 * 
 * 
 */
public class EnrollmentConfigSelectionField extends EnrollmentConfigField
		implements Serializable {

	/**
	 * Bumping this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	// The selectable values.
	private EnrollmentConfigSelectionFieldValues[] values;

	
	/**
	 * Default Constructor.
	 */
	public EnrollmentConfigSelectionField() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param eConfigField
	 *            The config field.
	 */
	public EnrollmentConfigSelectionField(
			EnrollmentConfigField eConfigField) {
		// The super copy constructor runs first; values are copied only when the source is a
		// selection field, otherwise they stay null.
		super(eConfigField);
		if (eConfigField instanceof EnrollmentConfigSelectionField) {
			// This shares the source's array instead of copying it, so both fields see the same
			// elements.
			setValues(((EnrollmentConfigSelectionField) eConfigField)
					.getValues());
		}
	}

	/**
	 * Returns the selectable values.
	 * @return The values.
	 */
	public EnrollmentConfigSelectionFieldValues[] getValues() {
		return values;
	}

	/**
	 * Sets the selectable values.
	 * @param values The values.
	 */
	public void setValues(EnrollmentConfigSelectionFieldValues[] values) {
		this.values = values;
	}

}
