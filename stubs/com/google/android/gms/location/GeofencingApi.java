// Stand-in for Google Play services: GeofencingApi (adds and removes geofences).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the registered geofences (by request id) and the PendingIntent their events go to, so
 * a test (the "device") can read them and fire the PendingIntent with a GeofencingEvent. State is
 * shared by the whole process.
 */
public final class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private PendingIntent pendingIntent;
    private GeofencingRequest lastRequest;

    GeofencingApi() {
    }

    /** A geofence with an already registered request id replaces the old one. */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
            GeofencingRequest geofencingRequest, PendingIntent pendingIntent) {
        client.checkConnected();
        for (Geofence geofence : geofencingRequest.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        this.pendingIntent = pendingIntent;
        this.lastRequest = geofencingRequest;
        return new PendingResult<>(new Status(0));
    }

    /**
     * Forgets every geofence if they were added with an equal PendingIntent; succeeds either way.
     */
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client,
            PendingIntent pendingIntent) {
        client.checkConnected();
        if (this.pendingIntent == null || this.pendingIntent.equals(pendingIntent)) {
            reset();
        }
        return new PendingResult<>(new Status(0));
    }

    /** Registered geofences by request id, in the order they were added (a copy). */
    public synchronized Map<String, Geofence> getGeofences() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(geofences));
    }

    /** The PendingIntent geofence events go to, or null when none are registered. */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The last request passed to addGeofences, or null after removal. */
    public synchronized GeofencingRequest getLastRequest() {
        return lastRequest;
    }

    /** Forgets everything (for tests sharing the process). */
    public synchronized void reset() {
        geofences.clear();
        pendingIntent = null;
        lastRequest = null;
    }
}
