package com.calvalio.CTPM.trips;

import com.calvalio.CTPM.loader.UberLoader;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.RouteDirection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * For the ride-hailing test only: the engine's answer where rides are served, two products with
 * their pickup waits, each a 15 minute drive.
 */
@Implements(UberLoader.class)
public class UberServed {
    static final String X = "p-x", XL = "p-xl";

    @Implementation
    protected NearbyUber getUberProducts(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        RouteDirection x = new RouteDirection("UberX", null, null, null, new String[]{"4"}, null, null, false, true, 1, X, "0");
        RouteDirection xl = new RouteDirection("UberXL", null, null, null, new String[]{"7"}, null, null, false, true, 1, XL, "1");
        NearbyUber uber = new NearbyUber();
        uber.setDirections(java.util.Arrays.asList(x, xl));
        return uber;
    }

    @Implementation
    protected long getUberTripDuration(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String productId) {
        return 900;
    }
}
