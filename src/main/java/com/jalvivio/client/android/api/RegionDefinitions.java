/*
 * Pairs an access token string with a list of GeoRegions. Both are stored and returned by
 * reference, so the list a caller sets is the one later readers see.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * The regions to watch, with the token that region events are sent with.
 */
public class RegionDefinitions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String regionEventAccessToken;
	private List<GeoRegions> geoRegions;

	public String getRegionEventAccessToken() {
		return regionEventAccessToken;
	}
	public void setRegionEventAccessToken(String regionEventAccessToken) {
		this.regionEventAccessToken = regionEventAccessToken;
	}
	public List<GeoRegions> getGeoRegions() {
		return geoRegions;
	}
	public void setGeoRegions(List<GeoRegions> geoRegions) {
		this.geoRegions = geoRegions;
	}
}
