/*
 * Stand-in for Google Play services' Geofence, which is not served here: a circular region with a
 * request id, built by Geofence.Builder and watched by the LocationClient stand-in.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    class Builder {
        private final Fence fence = new Fence();

        public Builder setRequestId(String requestId) {
            fence.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            fence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            fence.latitude = latitude;
            fence.longitude = longitude;
            fence.radius = radius;
            return this;
        }

        /** Only -1 (never expire) is used, so the duration is not tracked. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Geofence build() {
            // Only the request id is checked here. The library's build also throws when the
            // region, the transition types or the expiration are not set.
            if (fence.requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return fence;
        }
    }

    /** The region a Builder makes; the LocationClient stand-in reads its fields. */
    class Fence implements Geofence {
        String requestId;
        int transitionTypes;
        double latitude;
        double longitude;
        float radius;

        Fence() {
        }

        Fence(String requestId) {
            this.requestId = requestId;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
