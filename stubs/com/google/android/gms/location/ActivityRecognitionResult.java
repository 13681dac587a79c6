// Stand-in for Google Play services: ActivityRecognitionResult (activities delivered in an Intent).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActivityRecognitionResult {
    private static final String EXTRA_TYPES = "com.google.android.gms.location.stand_in.ACTIVITY_TYPES";
    private static final String EXTRA_CONFIDENCES =
            "com.google.android.gms.location.stand_in.ACTIVITY_CONFIDENCES";

    private final List<DetectedActivity> activities;

    private ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = activities;
    }

    /** Device side: stores the activities in the intent as two int arrays (type, confidence). */
    public static void putInto(Intent intent, List<DetectedActivity> activities) {
        if (activities.isEmpty()) {
            throw new IllegalArgumentException("at least one activity is needed");
        }
        int[] types = new int[activities.size()];
        int[] confidences = new int[activities.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = activities.get(i).getType();
            confidences[i] = activities.get(i).getConfidence();
        }
        intent.putExtra(EXTRA_TYPES, types);
        intent.putExtra(EXTRA_CONFIDENCES, confidences);
    }

    /** Returns null when the intent holds no result. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        // This stub reads only the two int arrays written by putInto. Play services delivers the
        // result as a single Parcelable extra, so an intent built the real way yields null here.
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        if (types == null || confidences == null || types.length == 0) {
            return null;
        }
        List<DetectedActivity> list = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            list.add(new DetectedActivity(types[i], confidences[i]));
        }
        return new ActivityRecognitionResult(Collections.unmodifiableList(list));
    }

    /** The activity with the highest confidence; the earliest one on a tie. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult" + activities;
    }
}
