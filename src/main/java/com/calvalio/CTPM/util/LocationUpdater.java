package com.calvalio.CTPM.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;

import java.util.concurrent.TimeUnit;

/**
 * Runs location updates for the handheld's wearable requests and forwards every fix to one
 * listener. Updates come from the platform's GPS and network providers, whichever are enabled.
 * Without the location permission it gives no fix and starts no updates.
 */
public class LocationUpdater implements android.location.LocationListener {

    private static final long UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(5);
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final LocationListener listener;
    private boolean updating = false;

    public LocationUpdater(Context context, LocationListener listener) {
        // The application context keeps the manager from holding on to the caller.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
    }

    /**
     * Repeated calls while updates run do nothing.
     */
    public synchronized void startUpdates() {
        if (updating || locationManager == null)
            return;

        for (String provider : PROVIDERS) {
            try {
                // Only providers enabled now are requested. updating becomes true once at least
                // one is registered, so if none are enabled a later call tries again.
                if (locationManager.isProviderEnabled(provider)) {
                    // Minimum distance 0: a location arrives about every 5 s even when standing
                    // still.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
                    updating = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stopUpdates() {
        if (!updating || locationManager == null)
            return;

        // Removes this listener from every provider at once.
        locationManager.removeUpdates(this);
        updating = false;
    }

    /**
     * The newest last known fix of the providers, or null when there is none.
     */
    public Location getLastLocation() {
        if (locationManager == null)
            return null;

        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                // Newest by timestamp; accuracy is not compared.
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return newest;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every location is passed on unfiltered.
        listener.onLocationChanged(location);
    }
}
