// Stand-in for Google Play services location: com.google.android.gms.location.ActivityRecognitionApi (not served by any registry).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Asks for activity recognition results, sent to a PendingIntent as an
 * {@link ActivityRecognitionResult} extra.
 */
public interface ActivityRecognitionApi {
    PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent);

    PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
