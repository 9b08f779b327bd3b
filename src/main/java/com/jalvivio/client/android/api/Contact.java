/*
 * Stores a person's first name, last name, email and phone as four strings with plain getters and
 * setters. None is checked for format, so any may be empty, null or malformed.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Contact details for a reward shipment.
 */
public class Contact implements Serializable {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String email;
	private String phone;

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
