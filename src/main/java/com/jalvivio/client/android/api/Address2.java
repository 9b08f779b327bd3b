/*
 * Keeps five text fields for a billing address, each stored and returned unchanged with no
 * validation.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Billing address of a credit card. The state is set with setState and read with
 * getStateProvince; both name the same value.
 */
public class Address2 implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The street is a single line; unlike Address, there is no second address line or phone.
	 */
	private String street;
	private String city;
	private String stateProvince;
	private String postalCode;
	private String country;

	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		this.street = street;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getStateProvince() {
		return stateProvince;
	}
	/**
	 * Tools that pair getters and setters by JavaBeans property name will see stateProvince as
	 * read-only and state as write-only, because the names here differ.
	 */
	public void setState(String stateProvince) {
		this.stateProvince = stateProvince;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
}
