package com.calvalio.CTPM.core.controller;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.Stop;

import io.reactivex.Observable;

/**
 * The schedule data store that SchedulesScreen and ScheduleAdapter are injected with.
 */
public interface CoreComponent {
    /**
     * Departures of the route at the stop, one RouteSchedule per day. The observable keeps
     * emitting the whole list whenever the engine updates it or more days arrive, until it is
     * disposed.
     */
    Observable<RouteSchedule[]> getSchedules(NearbyRoute route, Stop stop);

    /**
     * Called when the schedule list has been scrolled to its end: asks for the departures of the
     * next day, which then arrive through the observable of getSchedules.
     */
    void trackRoute(NearbyRoute route);
}
