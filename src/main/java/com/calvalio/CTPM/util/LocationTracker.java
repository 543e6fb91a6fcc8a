package com.calvalio.CTPM.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationListener;

import java.util.List;

/**
 * Delivers the device's locations from Android's location service to one listener, between
 * {@link #resume()} and {@link #pause()}. Both the GPS and the network provider are used, and a
 * fix is passed on only when it is better than the last one (see {@link #isBetterLocation}).
 */
public class LocationTracker implements android.location.LocationListener {
    /**
     * Request code of the location permission request; the activity's result handler knows it.
     */
    public static final int PERMISSION_REQUEST_CODE = 89;
    /**
     * Updates are asked for at most every 5 s, and only after 5 m of movement.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5f;
    /**
     * A fix older than this is replaced by any newer one, whatever its accuracy.
     */
    private static final long STALE_MS = 2 * 60 * 1000;

    private final Context context;
    private final LocationListener listener;
    private final LocationManager locationManager;
    private Location location;
    private boolean running;

    public LocationTracker(Context context, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        // The manager can be null; every method checks for that before using it.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the app may read the location (fine or coarse). When it may not and request is
     * set, the permission is asked for if the context is an activity.
     */
    public static boolean checkPermission(Context context, boolean request) {
        if (context == null) {
            return false;
        }
        // Either grant is enough.
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Only an activity can show the request; the answer reaches its result handler under
        // PERMISSION_REQUEST_CODE. This call still returns false.
        if (!granted && request && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, PERMISSION_REQUEST_CODE);
        }
        return granted;
    }

    /**
     * Whether location services are switched on (GPS or network).
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The last location delivered, or while none has been, the best last known one; null when
     * there is none.
     */
    public Location getLocation() {
        // The last known location is taken without comparison, since nothing has been delivered
        // yet.
        if (location == null) {
            Location lastKnown = getLastKnownLocation();
            if (lastKnown != null) {
                location = lastKnown;
            }
        }
        return location;
    }

    /**
     * Starts the updates, if the permission is granted; the last known location is delivered at
     * once.
     */
    @SuppressLint("MissingPermission")
    public void resume() {
        if (locationManager == null || !checkPermission(context, false)) {
            return;
        }
        // running keeps the listener from being registered twice. The current location is still
        // passed on at every resume.
        if (!running) {
            running = true;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    // Only providers present on the device are asked for; updates arrive on the
                    // main looper.
                    if (locationManager.getProvider(provider) != null) {
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    }
                } catch (IllegalArgumentException | SecurityException e) {
                    // provider missing on this device, or permission withdrawn
                }
            }
        }
        Location lastKnown = getLastKnownLocation();
        // Replaces the held location only if better, so a newer delivered one is not overwritten
        // by an older cached one.
        if (lastKnown != null && isBetterLocation(lastKnown, location)) {
            location = lastKnown;
        }
        if (location != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Stops the updates; the last location is kept.
     */
    public void pause() {
        // running is cleared even without a manager, so the next resume registers again.
        if (running && locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                // permission withdrawn; nothing to remove
            }
        }
        running = false;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Worse locations are dropped and never reach the listener.
        if (newLocation != null && isBetterLocation(newLocation, location)) {
            location = newLocation;
            listener.onLocationChanged(newLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        if (locationManager == null || !checkPermission(context, false)) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are listed.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && isBetterLocation(candidate, best)) {
                    best = candidate;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /**
     * A fix is better when there is no current one, when it is much newer, or when it is newer and
     * not less accurate, or about as recent and more accurate.
     */
    static boolean isBetterLocation(Location candidate, Location current) {
        if (current == null) {
            return true;
        }
        // STALE_MS is 120 000 ms. A candidate 3 min newer wins whatever its accuracy; one 3 min
        // older always loses.
        long timeDelta = candidate.getTime() - current.getTime();
        if (timeDelta > STALE_MS) {
            return true;
        } else if (timeDelta < -STALE_MS) {
            return false;
        }
        // Accuracy is a radius in metres, so smaller is better. Example: 20 m against 50 m gives
        // -30, and the candidate wins.
        float accuracyDelta = candidate.getAccuracy() - current.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        }
        // Here accuracyDelta is at least 0, so this takes a newer location of equal accuracy.
        // Further down, 30 s newer and 150 m worse from the same provider still wins; 250 m worse
        // does not.
        if (timeDelta > 0 && accuracyDelta <= 0) {
            return true;
        }
        // Newer but somewhat less accurate: still taken from the same provider, unless far worse.
        return timeDelta > 0 && accuracyDelta <= 200
                && (candidate.getProvider() == null ? current.getProvider() == null : candidate.getProvider().equals(current.getProvider()));
    }
}
