package com.calvalio.CTPM.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvalio.CTPM.service.DetectedMotionIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks Play services' activity recognition to tell DetectedMotionIntentService how the user is
 * moving, between {@link #start()} and {@link #stop()}.
 */
public class MotionDetection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * How the user moves, in the order the native library expects it (the ordinal is passed on).
     */
    public enum Type {
        /**
         * The ordinal is passed on, so adding or reordering constants changes the values the
         * native library receives.
         */
        AUTOMOTIVE, CYCLING, WALKING, STILL, UNKNOWN
    }

    /**
     * EventBus event: a motion was detected with the given confidence (0 to 100).
     */
    public static class MotionDetected {
        public final Type type;

        public MotionDetected(Type type, int confidence) {
            this.type = type;
        }
    }

    private static final long DETECTION_INTERVAL_MS = 10 * 1000;

    private final Context context;
    private GoogleApiClient apiClient;
    private PendingIntent pendingIntent;
    private boolean started;

    public MotionDetection(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        // Set before connecting so onConnected knows whether updates are still wanted.
        started = true;
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // Connected: ask now. Connecting: onConnected will ask. Otherwise, connect.
        if (apiClient.isConnected()) {
            requestUpdates();
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (apiClient != null) {
            // Updates can only be removed through a connected client. Before the connection no
            // request was made, so there is nothing to remove.
            if (apiClient.isConnected() && pendingIntent != null) {
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
            }
            apiClient.disconnect();
        }
    }

    private void requestUpdates() {
        // One PendingIntent is kept so removeActivityUpdates matches the one that was registered.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, DetectedMotionIntentService.class);
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Asks for a report about every 10 s.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, DETECTION_INTERVAL_MS, pendingIntent);
    }

    @Override
    public synchronized void onConnected(Bundle bundle) {
        // stop may have run while connecting; the new connection is then closed instead of asking
        // for updates.
        if (started) {
            requestUpdates();
        } else {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Play services reconnects the client by itself and the updates resume.
    }

    @Override
    public synchronized void onConnectionFailed(ConnectionResult result) {
        // Without Play services there is no detection; a later start tries again.
        started = false;
    }
}
