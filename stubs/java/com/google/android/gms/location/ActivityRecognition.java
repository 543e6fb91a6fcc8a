// Stand-in for Google Play services location: com.google.android.gms.location.ActivityRecognition (not served by any registry).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Entry point of activity recognition. The stand-in has no motion sensors to read: it takes
 * requests for updates and sends none by itself.
 */
public final class ActivityRecognition {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new Requests();

    private ActivityRecognition() {
    }

    private static final class Requests implements ActivityRecognitionApi {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    }
}
