/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.TripPlanLoader: walk - ride - walk
 * plans for the times asked, their updates, similar trips and the trip of a route.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(TripPlanLoader.class)
public class ShadowTripPlanLoader {
    /** TripPlans error codes (positions of TripPlans.Error): none, and no results. */
    private static final int NONE = 0, NO_RESULTS = 3;

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    static TripPlans plans(List<TransitEngine.PlanRec> recs) {
        TripPlan[] plans = new TripPlan[recs.size()];
        for (int i = 0; i < plans.length; i++) plans[i] = EngineObjects.tripPlan(recs.get(i));
        return new TripPlans(plans.length == 0 ? NO_RESULTS : NONE, plans);
    }

    @Implementation
    protected TripPlans plan(double fromLatitude, double fromLongitude, String fromAddress, double toLatitude, double toLongitude, String toAddress, long arriveBy_t, long departBy_t, boolean showAlternatives, boolean useDepartureTime) {
        TransitEngine.PlanRequest q = new TransitEngine.PlanRequest(fromLatitude, fromLongitude, fromAddress, toLatitude, toLongitude, toAddress);
        q.arriveBy = arriveBy_t;
        // A departure time is kept as given only when the caller says to use it; otherwise a
        // "leave by" in the past means "leave now".
        long now = engine().now();
        q.departBy = departBy_t > 0 && (useDepartureTime || departBy_t > now) ? departBy_t : -1;
        q.alternatives = showAlternatives;
        q.useDepartureTime = useDepartureTime;
        return plans(engine().plan(q));
    }

    @Implementation
    protected TripPlans updatePlan() {
        TransitEngine e = engine();
        TransitEngine.PlanRequest q = e.lastRequest;
        if (q == null) return new TripPlans(NO_RESULTS, new TripPlan[0]);
        if (!q.useDepartureTime && q.departBy > 0 && q.departBy < e.now()) q.departBy = -1;
        return plans(e.plan(q));
    }

    @Implementation
    protected TripPlan[] getSimilarTrips(long ref) {
        TransitEngine e = engine();
        EngineObjects.PlanHandle h = e.handle(ref, EngineObjects.PlanHandle.class);
        if (h == null) return new TripPlan[0];
        List<TransitEngine.PlanRec> recs = e.similar(h.plan);
        TripPlan[] out = new TripPlan[recs.size()];
        for (int i = 0; i < out.length; i++) out[i] = EngineObjects.tripPlan(recs.get(i));
        return out;
    }

    @Implementation
    protected static TripPlan getRouteTrip(long routeRef, long scheduleRef) {
        TransitEngine e = engine();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        EngineObjects.ScheduleHandle schedule = scheduleRef != 0 ? e.handle(scheduleRef, EngineObjects.ScheduleHandle.class) : null;
        TransitEngine.PlanRec rec;
        if (schedule != null) {
            rec = e.routeTrip(schedule.trip.pattern, schedule.stopIndex, schedule.trip);
        } else if (route != null) {
            TransitEngine.DirectionAt d = route.at.current();
            rec = e.routeTrip(d.pattern, d.stopIndex, null);
        } else {
            return null;
        }
        return rec != null ? EngineObjects.tripPlan(rec) : null;
    }
}
