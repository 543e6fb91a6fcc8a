/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of core.service.ScheduleBusinessService: the
 * departures of a route at a stop, day by day, from the timetable, sent back (on the main looper)
 * through TransitLib.sendMessage(RouteSchedule[]) and sendMessage(RouteSchedule[], int, boolean).
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.core.service.ScheduleBusinessService;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScheduleBusinessService.class)
public class ShadowScheduleBusinessService {

    /** The pattern and stop index the schedule is for: the stop's own, or the route's current. */
    private static Object[] where(long routeRef, long stopRef, long recipeRef) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        EngineObjects.StopHandle stop = stopRef != 0 ? e.handle(stopRef, EngineObjects.StopHandle.class) : null;
        if (route != null) {
            TransitEngine.DirectionAt d = route.at.current();
            if (stop != null) {
                int i = e.net.indexOf(d.pattern, stop.stop.id);
                if (i >= 0) return new Object[]{d.pattern, i};
            }
            return new Object[]{d.pattern, d.stopIndex};
        }
        if (stop != null) return new Object[]{stop.pattern, stop.index};
        EngineObjects.RecipeHandle recipe = e.handle(recipeRef, EngineObjects.RecipeHandle.class);
        return recipe != null ? new Object[]{recipe.route.patterns.get(0), 0} : null;
    }

    @Implementation
    protected static void startScheduleUpdates(long routeRef, long stopRef, long recipeRef) {
        Object[] w = where(routeRef, stopRef, recipeRef);
        if (w == null) return;
        // Today and tomorrow, in one answer: no update follows.
        TransitEngine.get().onMain(() -> TransitLib.sendMessage(new RouteSchedule[]{
                EngineObjects.schedule((Pattern) w[0], (Integer) w[1], 0),
                EngineObjects.schedule((Pattern) w[0], (Integer) w[1], 1)}));
    }

    @Implementation
    protected static void stopScheduleUpdates(long routeRef, long recipeRef) {
        // Nothing is running between two answers.
    }

    @Implementation
    protected static void loadSchedulesForDay(long routeRef, long stopRef, long recipeRef, int dayOffset, boolean forward) {
        Object[] w = where(routeRef, stopRef, recipeRef);
        if (w == null) return;
        int day = forward ? dayOffset : -dayOffset;
        TransitEngine.get().onMain(() -> TransitLib.sendMessage(new RouteSchedule[]{
                EngineObjects.schedule((Pattern) w[0], (Integer) w[1], day)}, dayOffset, forward));
    }
}
