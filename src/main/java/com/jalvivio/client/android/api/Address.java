/*
 * Stores a postal address as seven independent text fields with plain getters and setters. Nothing
 * is parsed, validated or combined, so each value keeps exactly the text it was given and any may
 * be null.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Postal address of a store or of a reward shipment.
 */
public class Address implements Serializable {

	/**
	 * The value is fixed so that Java serialization does not depend on a computed one. If it
	 * changed, instances serialized earlier would be rejected on reading.
	 */
	private static final long serialVersionUID = 1L;

	private String address1;
	private String address2;
	private String city;
	private String stateProvince;
	private String postalCode;
	private String country;
	private String phone;

	public String getAddress1() {
		return address1;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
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
	public void setStateProvince(String stateProvince) {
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
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
}
