/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.UberLoader: the ride-hailing products
 * of the sample network where they serve the start (null elsewhere), and each product's driving
 * time at its average speed over 1.3 times the straight line (-1 where it does not serve).
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.loader.UberLoader;
import com.calvalio.CTPM.model.cpp.NearbyUber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UberLoader.class)
public class ShadowUberLoader {

    @Implementation
    protected NearbyUber getUberProducts(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        return EngineObjects.uber(fromLatitude, fromLongitude);
    }

    @Implementation
    protected long getUberTripDuration(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String productId) {
        TransitNetwork.RideHailing rides = TransitEngine.get().net.rideHailing;
        if (rides == null || !rides.serves(fromLatitude, fromLongitude)) return -1;
        for (TransitNetwork.Product p : rides.products) {
            if (p.id.equals(productId)) {
                return Math.round(1.3 * TransitNetwork.distance(fromLatitude, fromLongitude, toLatitude, toLongitude) / (p.speed / 3.6));
            }
        }
        return -1;
    }
}
