// Stand-in for Google Play services: ActivityRecognitionApi (requests and removes activity updates).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Remembers the one active request so a test (the "device") can read it and fire the
 * PendingIntent with an ActivityRecognitionResult. State is shared by the whole process.
 */
public final class ActivityRecognitionApi {
    private PendingIntent pendingIntent;
    private long intervalMillis = -1;

    ActivityRecognitionApi() {
    }

    public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
            long detectionIntervalMillis, PendingIntent callbackIntent) {
        client.checkConnected();
        pendingIntent = callbackIntent;
        intervalMillis = detectionIntervalMillis;
        return new PendingResult<>(new Status(0));
    }

    /** Forgets the request if it was made with an equal PendingIntent; succeeds either way. */
    public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
            PendingIntent callbackIntent) {
        client.checkConnected();
        if (pendingIntent != null && pendingIntent.equals(callbackIntent)) {
            pendingIntent = null;
            intervalMillis = -1;
        }
        return new PendingResult<>(new Status(0));
    }

    /** The PendingIntent updates go to, or null when no updates are requested. */
    public synchronized PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    /** The requested interval, or -1 when no updates are requested. */
    public synchronized long getIntervalMillis() {
        return intervalMillis;
    }

    /** Forgets any request (for tests sharing the process). */
    public synchronized void reset() {
        pendingIntent = null;
        intervalMillis = -1;
    }
}
