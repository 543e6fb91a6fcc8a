package com.calvalio.CTPM.core.controller.impl;

import com.calvalio.CTPM.TransitApp;
import com.calvalio.CTPM.core.controller.CoreComponent;
import com.calvalio.CTPM.core.service.ScheduleBusinessService;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.Stop;

import javax.inject.Inject;

import io.reactivex.Observable;

/**
 * CoreComponent backed by the engine's schedules. It is created by AppModule and fills its own
 * ScheduleBusinessService through the app component, so the app component must exist first.
 */
public class ScheduleController implements CoreComponent {
    @Inject
    ScheduleBusinessService scheduleService;

    public ScheduleController() {
        // scheduleService stays null until this call returns. The app component must already exist
        // when the controller is built.
        TransitApp.getAppComponent().injectController(this);
    }

    @Override
    public Observable<RouteSchedule[]> getSchedules(NearbyRoute route, Stop stop) {
        return scheduleService.getSchedules(route, stop);
    }

    @Override
    public void trackRoute(NearbyRoute route) {
        // Ignored unless the route is the one whose schedules are being followed.
        scheduleService.loadNextDay(route);
    }
}
