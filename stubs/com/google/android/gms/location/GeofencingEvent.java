// Stand-in for Google Play services: GeofencingEvent (a geofence transition delivered in an Intent).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {
    private static final String EXTRA_ERROR = "com.google.android.gms.location.stand_in.GEOFENCE_ERROR";
    private static final String EXTRA_TRANSITION =
            "com.google.android.gms.location.stand_in.GEOFENCE_TRANSITION";
    private static final String EXTRA_REQUEST_IDS =
            "com.google.android.gms.location.stand_in.GEOFENCE_REQUEST_IDS";
    private static final String EXTRA_LOCATION =
            "com.google.android.gms.location.stand_in.GEOFENCE_LOCATION";

    private final int errorCode;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * Device side: stores a transition (Geofence.GEOFENCE_TRANSITION_*) of the geofences with these
     * request ids. triggering may be null.
     */
    public static void putInto(Intent intent, int transition, List<String> requestIds,
            Location triggering) {
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<>(requestIds));
        if (triggering != null) {
            intent.putExtra(EXTRA_LOCATION, triggering);
        }
    }

    /** Device side: stores an error event with this (non-negative) error code. */
    public static void putErrorInto(Intent intent, int errorCode) {
        intent.putExtra(EXTRA_ERROR, errorCode);
    }

    /** Returns null when the intent is null or holds no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        if (errorCode >= 0) {
            return new GeofencingEvent(errorCode, Collections.<Geofence>emptyList());
        }
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            geofences.add(Geofence.withRequestIdOnly(id));
        }
        return new GeofencingEvent(-1, Collections.unmodifiableList(geofences));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** Only the request id of each geofence is known; its region getters give NaN. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
