/*
 * Stand-in for Google Play services' Marker, which is not served here: the handle of a marker
 * the GoogleMap stand-in placed, passed back to its listener.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * The options are dropped, so the marker keeps no position or title.
     */
    public Marker(MarkerOptions options) {
    }
}
