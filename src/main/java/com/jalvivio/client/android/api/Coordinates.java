/*
 * Holds latitude and longitude as boxed Doubles, each null until set. No range check is made, so
 * out-of-range degrees are stored as given.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A position as latitude and longitude in degrees.
 */
public class Coordinates implements Serializable {

	private static final long serialVersionUID = 1L;

	private Double latitude;
	private Double longitude;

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
}
