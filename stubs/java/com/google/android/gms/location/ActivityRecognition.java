// Stand-in for Google Play services location: com.google.android.gms.location.ActivityRecognition (not served by any registry).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of activity recognition. The stand-in has no motion sensors to read: it keeps the
 * intents asked to receive updates (and their intervals) and sends none by itself.
 */
public final class ActivityRecognition {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new Requests();

    private ActivityRecognition() {
    }

    private static final class Requests implements ActivityRecognitionApi {
        private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

        @Override
        public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            requests.put(callbackIntent, detectionIntervalMillis);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            requests.remove(callbackIntent);
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    }
}
