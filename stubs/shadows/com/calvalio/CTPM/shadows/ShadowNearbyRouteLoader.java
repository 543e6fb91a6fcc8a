/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.NearbyRouteLoader: the routes (and
 * sharing stations and cars) around the app's point, closest first, with their next departures,
 * then the ride-hailing products where they serve the point.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.loader.NearbyRouteLoader;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(NearbyRouteLoader.class)
public class ShadowNearbyRouteLoader {
    /** NearbyResult's error code for none; an empty list lets the screen tell why it is empty. */
    private static final int NO_ERROR = 0;
    /** Its code for a point in the flagship area, where the app offers the flagship instead. */
    private static final int REGION_IN_FLAGSHIP = 99;

    /** What the last full search was asked, for the updates that follow it. */
    private static boolean lastInactives;

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    static NearbyService[] services(boolean includeInactives) {
        TransitEngine e = engine();
        double[] p = e.searchPoint();
        if (p == null) return null;
        List<NearbyService> out = new ArrayList<>();
        // The modes hidden in the options are left out of every search.
        List<TransitEngine.NearbyRouteAt> routes = e.nearbyRoutes(p[0], p[1], includeInactives);
        List<TransitEngine.SharingAt> sharing = e.nearbySharing(p[0], p[1]);
        int s = 0;
        for (TransitEngine.NearbyRouteAt r : routes) {
            // A bike-share cell takes its place among the routes by the distance of its station.
            while (s < sharing.size() && sharing.get(s).distance < r.distance && !r.inactive) {
                out.add(EngineObjects.sharingCell(sharing.get(s++)));
            }
            out.add(EngineObjects.nearbyRoute(r));
        }
        while (s < sharing.size()) out.add(EngineObjects.sharingCell(sharing.get(s++)));
        NearbyService uber = EngineObjects.uber(p[0], p[1]);
        if (uber != null) out.add(uber);
        // The list ends with the footer row (null), which offers to show the inactive lines; the
        // screens count a list of the footer alone as empty.
        out.add(null);
        return out.toArray(new NearbyService[0]);
    }

    @Implementation
    protected NearbyResult findRoutesNearLocation(boolean includeInactives, boolean cached) {
        // The second flag, as the callers pass it, lets the engine answer from its last search
        // when the point is the device's own fix; the answer is the same list either way.
        lastInactives = includeInactives;
        NearbyService[] services = services(includeInactives);
        // No point to search around yet: no result, and the screen asks again.
        if (services == null) return null;
        return new NearbyResult(engine().inFlagship() ? REGION_IN_FLAGSHIP : NO_ERROR, services, crowdsourced(services));
    }

    /** Whether riders report on a line of the list (its agency is crowdsourced). */
    private static boolean crowdsourced(NearbyService[] services) {
        for (NearbyService s : services) {
            if (!(s instanceof NearbyRoute)) continue;
            TransitNetwork.Feed f = engine().net.feeds.get(((NearbyRoute) s).getFeedID());
            if (f != null && f.crowdsourced) return true;
        }
        return false;
    }

    @Implementation
    protected NearbyService[] updateRoutesNearLocation(int updateRequestId, int updateSequence) {
        // The same list as the last search, with the departures counted again from now, so that
        // the screen can merge it row by row.
        NearbyService[] services = services(lastInactives);
        return services != null ? services : new NearbyService[]{null};
    }

    @Implementation
    protected static void pushContext() {
        engine().pushContext();
    }

    @Implementation
    protected static void popContext() {
        engine().popContext();
    }
}
