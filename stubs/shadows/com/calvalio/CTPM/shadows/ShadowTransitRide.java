/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of model.cpp.riding.TransitRide: each ride is
 * a RideSession of the stand-in engine, advanced by the locations the app reports.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TransitRide.class)
public class ShadowTransitRide {
    @RealObject
    private TransitRide ride;
    private RideSession session;

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    @Implementation
    protected void init(long tripPlanRef, int context, long distinationRef, TransitRide.Observer observer) {
        TransitEngine e = engine();
        EngineObjects.PlanHandle plan = e.handle(tripPlanRef, EngineObjects.PlanHandle.class);
        EngineObjects.StopHandle stop = e.handle(distinationRef, EngineObjects.StopHandle.class);
        if (plan == null) return;
        session = new RideSession(e, plan.plan, stop != null ? stop.stop : null, observer);
    }

    @Implementation
    protected void startRidingMode() {
        if (session != null) session.start();
    }

    @Implementation
    protected void stopRidingMode() {
        if (session != null) session.stop();
    }

    @Implementation
    protected void cleanup() {
        if (session != null) session.cleanup();
    }

    @Implementation
    protected void forceUpdate() {
        if (session != null) session.forceUpdate();
    }

    @Implementation
    protected void setNetworkConnectionAvailable(boolean networkAvailable) {
        if (session != null) session.setNetworkAvailable(networkAvailable);
    }

    @Implementation
    protected void setInitialWalkDuration(int walkDuration) {
        if (session != null) session.setWalkDuration(walkDuration);
    }

    @Implementation
    protected void setDestination(long ref) {
        EngineObjects.StopHandle stop = engine().handle(ref, EngineObjects.StopHandle.class);
        if (session != null && stop != null) session.setDestination(stop.stop);
    }

    @Implementation
    protected void confirmRidingRoute(long routeRef) {
        EngineObjects.RouteHandle route = engine().handle(routeRef, EngineObjects.RouteHandle.class);
        if (session == null) return;
        session.confirmRoute(route != null ? route.at.route : null);
        // The ride's plan, as the app holds it, now rides the line confirmed.
        TripPlan plan = EngineObjects.tripPlan(session.plan());
        if (ride.tripPlan != null) {
            ride.tripPlan.legs = plan.legs;
            ride.tripPlan.startTime = plan.startTime;
            ride.tripPlan.endTime = plan.endTime;
        }
    }

    @Implementation
    protected static void dismissBanner(long bannerViewRef) {
        RideSession s = RideSession.current();
        if (s != null) s.dismissBanner(bannerViewRef);
    }

    @Implementation
    protected void showOverlappingLinesDialog() {
        if (session != null) session.presentAlternates();
    }

    @Implementation
    protected String getState() {
        return session != null ? session.state() : "none";
    }

    @Implementation
    protected String getFirstStopName() {
        return session != null ? session.firstStopName() : null;
    }

    @Implementation
    protected boolean isArrivingOrArrivedAtFinalStop() {
        return session != null && session.arrivingOrArrived();
    }

    @Implementation
    protected boolean isStopPredicted() {
        return session != null && session.stopPredicted();
    }

    @Implementation
    protected int getAlarmOffset() {
        return session != null ? session.alarmOffset() : engine().ridingAlarmOffset;
    }

    @Implementation
    protected void setAlarmOffset(int alramOffset) {
        if (session != null) session.setAlarmOffset(alramOffset);
        else engine().ridingAlarmOffset = alramOffset;
    }

    @Implementation
    protected int getEstimatedWalkDuration() {
        return session != null ? session.estimatedWalkSeconds() : 0;
    }

    @Implementation
    protected static boolean hasActiveRide() {
        return RideSession.active() != null;
    }

    @Implementation
    protected static float getRidePercentage() {
        RideSession s = RideSession.current();
        return s != null ? s.percentage() : 0f;
    }

    @Implementation
    protected static int getRideMinute() {
        RideSession s = RideSession.current();
        return s != null ? s.rideMinute() : 0;
    }

    @Implementation
    protected static int getAllRideMinute() {
        RideSession s = RideSession.current();
        return s != null ? s.allRideMinute() : 0;
    }
}
