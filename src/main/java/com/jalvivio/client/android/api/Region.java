/*
 * Adds nothing to GeoRegions except its own serialVersionUID, so it has exactly the inherited
 * state.
 */
package com.jalvivio.client.android.api;

/**
 * The region of a region event (entering or leaving a store): a geo region of which only the
 * region type and store code are sent.
 */
public class Region extends GeoRegions {

	private static final long serialVersionUID = 1L;
}
