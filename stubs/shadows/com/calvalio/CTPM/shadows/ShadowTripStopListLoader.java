/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.TripStopListLoader: the stops a
 * planned trip rides through, and walking times.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.loader.TripStopListLoader;
import com.calvalio.CTPM.model.cpp.Stop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(TripStopListLoader.class)
public class ShadowTripStopListLoader {

    @Implementation
    protected Stop[] getStopList(long ref) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.PlanHandle h = e.handle(ref, EngineObjects.PlanHandle.class);
        if (h == null) return null;
        List<Stop> out = new ArrayList<>();
        for (TransitEngine.LegRec l : h.plan.legs) {
            if (l.type != TransitEngine.LEG_TRANSIT) continue;
            for (int i = l.fromIndex; i <= l.toIndex; i++) {
                // The boarding stop is the closest one; the stop to get off at is announced.
                Stop s = EngineObjects.stop(l.pattern, i, i == l.fromIndex);
                s.setTripAnnouncement(i == l.toIndex);
                s.setNextDeparture(l.trip.at(i) * 1000);
                out.add(s);
            }
        }
        return out.toArray(new Stop[0]);
    }

    @Implementation
    protected double getWalkTime(double fLatitude, double fLongitude, double tLatitude, double tLongitude) {
        return TransitNetwork.walkSeconds(fLatitude, fLongitude, tLatitude, tLongitude);
    }
}
