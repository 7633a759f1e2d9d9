// Stand-in for Google Play Services location (not served by any registry): a circular region
// whose crossings LocationClient reports.
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    /** Elapsed-realtime millis after which the fence is gone; NEVER_EXPIRE for never. */
    private final long expiresAt;

    private Geofence(Builder b) {
        requestId = b.requestId;
        transitionTypes = b.transitionTypes;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        expiresAt = b.duration < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + b.duration;
    }

    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean reports(int transition) {
        return (transitionTypes & transition) != 0;
    }

    boolean isExpired() {
        return expiresAt != NEVER_EXPIRE && SystemClock.elapsedRealtime() > expiresAt;
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long duration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * The responsiveness is ignored: LocationClient checks every fence on each GPS fix as it
         * comes, instead of letting alerts wait up to this delay as the services may.
         */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            duration = millis;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0 || radius <= 0) {
                throw new IllegalArgumentException("Geofence needs a request id, transition types and a radius.");
            }
            return new Geofence(this);
        }
    }
}
