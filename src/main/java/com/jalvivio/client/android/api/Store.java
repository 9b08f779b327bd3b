/*
 * Serializable holder of a store's code, name, address, hours, coordinates and pay-by-mobile flag.
 * Every field is a reference or boxed type, so any of them may be null when absent.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A store location. The distance, in miles, is null until it is known.
 */
public class Store implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private Address address;
	private String hoursOfOperation;
	/**
	 * Latitude and longitude are boxed Doubles; check them for null before unboxing them into
	 * arithmetic, or a NullPointerException is thrown.
	 */
	private Double latitude;
	private Double longitude;
	private Double distance;
	/**
	 * Boxed Boolean, so null (never set) is distinct from false; testing a null value directly in
	 * an if throws NullPointerException.
	 */
	private Boolean isPayByMobileActive;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Address getAddress() {
		return address;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
	public String getHoursOfOperation() {
		return hoursOfOperation;
	}
	public void setHoursOfOperation(String hoursOfOperation) {
		this.hoursOfOperation = hoursOfOperation;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Double getDistance() {
		return distance;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}
	public Boolean getIsPayByMobileActive() {
		return isPayByMobileActive;
	}
	public void setIsPayByMobileActive(Boolean isPayByMobileActive) {
		this.isPayByMobileActive = isPayByMobileActive;
	}
}
