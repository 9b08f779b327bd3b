/*
 * Describes one region as a serializable bean: a region type string, a store code, a Coordinates
 * object and a radius, each read and written through a plain getter and setter.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Information of the Geoloaction region details
 * 
 *
 */
public class GeoRegions implements Serializable{

	private static final long serialVersionUID = 209910563047483489L;

	private String regionType;
	private String storeCode;
	private Coordinates coordinates;
	/**
	 * Boxed, so a region with no radius keeps null rather than 0.
	 */
	private Integer radius;
	
	
	public String getRegionType() {
		return regionType;
	}
	public void setRegionType(String regionType) {
		this.regionType = regionType;
	}
	public String getStoreCode() {
		return storeCode;
	}
	public void setStoreCode(String storeCode) {
		this.storeCode = storeCode;
	}
	public Coordinates getCoordinates() {
		return coordinates;
	}
	public void setCoordinates(Coordinates coordinates) {
		this.coordinates = coordinates;
	}
	public Integer getRadius() {
		return radius;
	}
	public void setRadius(Integer radius) {
		this.radius = radius;
	}
	
}
