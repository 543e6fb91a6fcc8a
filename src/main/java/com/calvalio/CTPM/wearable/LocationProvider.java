/*
 * Keeps one shared cache of the device location. Callers get the last known fix at once; if it is
 * missing or not accurate enough, a location update stream starts, and it stops again as soon as
 * an accurate fix arrives.
 */
package com.calvalio.CTPM.wearable;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.calvalio.CTPM.util.LocationUpdater;
import com.calvalio.CTPM.util.WearableMessenger;

public class LocationProvider implements LocationListener {

    private volatile Location lastLocation;
    private static LocationProvider instance;
    private volatile LocationUpdater locationClient;

    public static LocationProvider getInstance(Context context) {
        if (instance == null) {
            // The context is only used on this first call; later calls ignore it.
            instance = new LocationProvider(context);
        }
        return instance;
    }

    private LocationProvider(Context context) {
        locationClient = new LocationUpdater(context, this);
        lastLocation = locationClient.getLastLocation();
    }

    public Location getLocation() {
        if (lastLocation == null || !WearableMessenger.isLocationAccurate(lastLocation)) {
            // The cached value is still returned now, possibly null or inaccurate, so the update
            // only helps later calls.
            locationClient.startUpdates();
        }

        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;

            if (WearableMessenger.isLocationAccurate(location)) {
                locationClient.stopUpdates();
            }
        }
    }
}
