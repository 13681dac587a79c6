// Stand-in for Google Play services: GeofencingRequest (geofences to add, and the initial trigger).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {
    /**
     * Play services also declares INITIAL_TRIGGER_ENTER (1) and INITIAL_TRIGGER_EXIT (2); only the
     * dwell flag exists here.
     */
    public static final int INITIAL_TRIGGER_DWELL = 4;

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        // Play services' default: enter (1) and dwell (4).
        private int initialTrigger = 1 | INITIAL_TRIGGER_DWELL;

        public Builder addGeofences(List<Geofence> geofences) {
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    if (geofence != null) {
                        this.geofences.add(geofence);
                    }
                }
            }
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /** Throws IllegalArgumentException when no geofence was added. */
        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(geofences);
        this.initialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }
}
