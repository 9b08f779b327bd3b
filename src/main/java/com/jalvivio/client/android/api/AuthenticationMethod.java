/*
 * Describes one sign-in option as data: a type string, a flag and two lists of field names. The
 * class only stores and returns them, and any check of supplied fields is left to its callers.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * One way of signing in that the server offers, with the fields it requires and accepts.
 */
public class AuthenticationMethod implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a primitive boolean, so it reads false when never set, unlike the lists, which stay
	 * null.
	 */
	private boolean confirmationRequired;
	private String type;
	private List<String> requiredFields;
	private List<String> optionalFields;

	public boolean isConfirmationRequired() {
		return confirmationRequired;
	}
	public void setConfirmationRequired(boolean confirmationRequired) {
		this.confirmationRequired = confirmationRequired;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List<String> getRequiredFields() {
		return requiredFields;
	}
	public void setRequiredFields(List<String> requiredFields) {
		this.requiredFields = requiredFields;
	}
	public List<String> getOptionalFields() {
		return optionalFields;
	}
	public void setOptionalFields(List<String> optionalFields) {
		this.optionalFields = optionalFields;
	}
}
