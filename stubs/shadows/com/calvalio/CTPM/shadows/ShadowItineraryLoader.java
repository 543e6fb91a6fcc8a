/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.ItineraryLoader: a route's
 * itineraries (stops, shape, times of a trip) and its vehicles' positions along the shape,
 * sent every few seconds through TransitLib.sendMessage(VehicleLocation[]).
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ItineraryLoader;
import com.calvalio.CTPM.model.cpp.MapItinerary;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.Trip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ItineraryLoader.class)
public class ShadowItineraryLoader {
    static final long VEHICLE_PERIOD_MS = 5000;

    private static Route routeOf(long routeRef, long recipeRef) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        if (route != null) return route.at.route;
        EngineObjects.RecipeHandle recipe = e.handle(recipeRef, EngineObjects.RecipeHandle.class);
        return recipe != null ? recipe.route : null;
    }

    @Implementation
    protected static MapItinerary[] loadItineraries(long routeRef, long scheduleRef, long recipeRef) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        EngineObjects.ScheduleHandle schedule = scheduleRef != 0 ? e.handle(scheduleRef, EngineObjects.ScheduleHandle.class) : null;
        Route r = routeOf(routeRef, recipeRef);
        if (r == null) return null;
        // The route's current direction first (the screen lists the stops in its order), then the
        // others its cell shows, then any other.
        List<Pattern> patterns = new ArrayList<>();
        List<Integer> closest = new ArrayList<>();
        if (route != null) {
            TransitEngine.DirectionAt current = route.at.current();
            patterns.add(current.pattern);
            closest.add(current.stopIndex);
            for (TransitEngine.DirectionAt d : route.at.directions) {
                if (d == current) continue;
                patterns.add(d.pattern);
                closest.add(d.stopIndex);
            }
        }
        double[] point = e.searchPoint();
        for (Pattern p : r.patterns) {
            if (patterns.contains(p)) continue;
            patterns.add(p);
            closest.add(point != null ? e.net.closestIndex(p, point[0], point[1]) : 0);
        }
        long now = e.now();
        MapItinerary[] out = new MapItinerary[patterns.size()];
        for (int i = 0; i < out.length; i++) {
            Pattern p = patterns.get(i);
            int at = closest.get(i);
            Trip trip = null;
            if (schedule != null && schedule.trip.pattern == p) {
                trip = schedule.trip;
                at = schedule.stopIndex;
            } else {
                List<Trip> next = e.net.nextTrips(p, at, now, 1);
                if (!next.isEmpty()) trip = next.get(0);
            }
            out[i] = EngineObjects.itinerary(p, at, trip);
        }
        return out;
    }

    @Implementation
    protected static void startVehicleLocationUpdate(long routeRef, long scheduleRef, long recipeRef) {
        TransitEngine e = TransitEngine.get();
        Route r = routeOf(routeRef, recipeRef);
        if (r == null) return;
        e.startVehicleUpdates("vehicles:" + r.id, () -> {
            long now = e.now();
            List<VehicleLocation> out = new ArrayList<>();
            for (Pattern p : r.patterns) {
                for (Trip t : e.net.runningTrips(p, now)) out.add(EngineObjects.vehicle(t, now));
            }
            TransitLib.sendMessage(out.toArray(new VehicleLocation[0]));
        }, VEHICLE_PERIOD_MS);
    }

    @Implementation
    protected static void stopVehicleLocationUpdate(long routeRef, long recipeRef) {
        Route r = routeOf(routeRef, recipeRef);
        if (r != null) TransitEngine.get().stopVehicleUpdates("vehicles:" + r.id);
    }
}
