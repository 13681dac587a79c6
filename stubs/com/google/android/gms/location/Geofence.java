// Stand-in for Google Play services: Geofence (a circular region to watch).
package com.google.android.gms.location;

/**
 * Play services declares Geofence as an interface, but here it is a final class with a private
 * constructor. Instances come only from Builder or from withRequestIdOnly.
 */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public static final class Builder {
        private String requestId;
        private boolean hasRegion;
        private double latitude;
        private double longitude;
        private float radius;
        private Long expirationDuration;
        private int transitionTypes;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.hasRegion = true;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /** Throws IllegalArgumentException when something needed is missing. */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (!hasRegion) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (expirationDuration == null) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Loitering delay not set for a dwell geofence.");
            }
            // Play services rejects an out-of-range latitude or longitude, or a radius that is not
            // positive, with IllegalArgumentException. This stub passes the region through
            // unchecked.
            return new Geofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, loiteringDelay);
        }
    }

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int transitionTypes;
    private final int loiteringDelay;

    private Geofence(String requestId, double latitude, double longitude, float radius,
            long expirationDuration, int transitionTypes, int loiteringDelay) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.transitionTypes = transitionTypes;
        this.loiteringDelay = loiteringDelay;
    }

    /** A geofence known only by its request id, as rebuilt by GeofencingEvent. */
    static Geofence withRequestIdOnly(String requestId) {
        return new Geofence(requestId, Double.NaN, Double.NaN, Float.NaN, NEVER_EXPIRE, 0, -1);
    }

    public String getRequestId() {
        return requestId;
    }

    // The getters below are for tests; Play services' Geofence only has getRequestId().

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Radius in metres. */
    public float getRadius() {
        return radius;
    }

    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    /** Loitering delay in ms, or -1 when not set. */
    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    @Override
    public String toString() {
        return "Geofence(" + requestId + " @ " + latitude + "," + longitude + " r=" + radius
                + " transitions=" + transitionTypes + " loitering=" + loiteringDelay
                + " expiration=" + expirationDuration + ")";
    }
}
