// Stand-in for Google Play services location: com.google.android.gms.location.ActivityRecognitionResult (not served by any registry).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The activities detected at one time, most probable first. It rides in the intent that
 * activity recognition sends, under {@link #EXTRA_ACTIVITY_RESULT}.
 */
public class ActivityRecognitionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        // time and elapsedRealtimeMillis are dropped; the SDK keeps them and returns them from
        // getTime and getElapsedRealtimeMillis.
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) instanceof ActivityRecognitionResult;
    }

    /** The result carried by the intent, or null when it has none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
