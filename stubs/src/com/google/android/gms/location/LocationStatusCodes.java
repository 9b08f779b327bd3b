/*
 * Stand-in for Google Play services' LocationStatusCodes, which is not served here: the status
 * that LocationClient reports for a geofence request.
 */
package com.google.android.gms.location;

public final class LocationStatusCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    private LocationStatusCodes() {
    }
}
