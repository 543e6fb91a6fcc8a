/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.UberLoader. Ride-hailing does not
 * serve the sample region: no products (null, "uber does not serve the place"), no durations.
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
        return null;
    }

    @Implementation
    protected long getUberTripDuration(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String productId) {
        return -1;
    }
}
