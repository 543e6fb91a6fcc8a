/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of data.ScheduleAlarm: departure alarms kept
 * by the engine while the app runs. Where the engine would register an alarm with the push
 * service, it posts the warning itself, as a local notification, at the chosen time.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.LocalNotification;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScheduleAlarm.class)
public class ShadowScheduleAlarm {

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    /** The stop of a Stop handle, or else the stop the route handle is seen from. */
    static StopInfo stopOf(long routeRef, long stopRef) {
        TransitEngine e = engine();
        EngineObjects.StopHandle stop = stopRef != 0 ? e.handle(stopRef, EngineObjects.StopHandle.class) : null;
        if (stop != null) return stop.stop;
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        if (route == null) return null;
        TransitEngine.DirectionAt d = route.at.current();
        return e.net.stops.get(d.pattern.stops[d.stopIndex]);
    }

    private static void schedule(TransitEngine e, TransitEngine.AlarmRec a) {
        Route r = e.net.routes.get(a.routeId);
        StopInfo s = e.net.stops.get(a.stopId);
        if (r == null || s == null) return;
        long warnAt = a.departure - a.delta;
        long delayMs = Math.max(0, (warnAt - e.now()) * 1000);
        a.pending = () -> {
            synchronized (e) {
                if (!a.enabled || a.dismissed) return;
            }
            long minutes = Math.max(0, (a.departure - e.now()) / 60);
            LocalNotification n = new LocalNotification(r.shortName + " " + r.longName,
                    "Leaves " + s.name + " in " + minutes + " min", "chime.caf", null, null, false, true);
            TransitLib.sendNotification(n);
        };
        e.onMainDelayed(a.pending, delayMs);
    }

    @Implementation
    protected static void addAlarmForRoute(String deviceId, String deviceToken, long routeRef, long stopRef, long departureTime, int delta, ScheduleAlarm.ScheduleAlarmListener listener) {
        TransitEngine e = engine();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        StopInfo stop = stopOf(routeRef, stopRef);
        if (route == null || stop == null || departureTime <= e.now()) {
            if (listener != null) e.onMain(() -> listener.onAlarmAdded(false, -1, -1));
            return;
        }
        TransitEngine.AlarmRec a = e.addAlarm(route.at.route.id, stop.id, departureTime, delta, deviceToken);
        schedule(e, a);
        if (listener != null) e.onMain(() -> listener.onAlarmAdded(true, a.id, stop.id));
    }

    @Implementation
    protected static void removeAlarmForRoute(int alarmId, long routeRef, ScheduleAlarm.ScheduleAlarmListener listener) {
        TransitEngine e = engine();
        TransitEngine.AlarmRec a;
        synchronized (e) {
            a = e.alarms.remove(alarmId);
        }
        if (a != null && a.pending != null) e.cancelOnMain(a.pending);
        boolean ok = a != null;
        if (listener != null) e.onMain(() -> listener.onAlarmRemoved(ok));
    }

    @Implementation
    protected static void toggleAlarmForRoute(long routeRef, ScheduleAlarm.ScheduleAlarmListener listener) {
        TransitEngine e = engine();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        TransitEngine.AlarmRec a = route != null ? route.alarm : null;
        if (a == null) {
            if (listener != null) e.onMain(() -> listener.onAlarmRemoved(false));
            return;
        }
        boolean enabled;
        synchronized (e) {
            a.enabled = !a.enabled;
            enabled = a.enabled;
        }
        if (enabled) {
            schedule(e, a);
            if (listener != null) e.onMain(() -> listener.onAlarmAdded(true, a.id, a.stopId));
        } else {
            if (a.pending != null) e.cancelOnMain(a.pending);
            if (listener != null) e.onMain(() -> listener.onAlarmRemoved(true));
        }
    }

    @Implementation
    protected static void dismissAlarmForRoute(int alarmId, long routeRef, ScheduleAlarm.ScheduleAlarmListener listener) {
        TransitEngine e = engine();
        TransitEngine.AlarmRec a;
        synchronized (e) {
            a = e.alarms.get(alarmId);
            if (a != null) a.dismissed = true;
        }
        if (a != null && a.pending != null) e.cancelOnMain(a.pending);
        boolean ok = a != null;
        if (listener != null) e.onMain(() -> listener.onAlarmRemoved(ok));
    }

    @Implementation
    protected static int getAlarmDeltaForStop(long routeRef, long stopRef) {
        TransitEngine e = engine();
        EngineObjects.RouteHandle route = e.handle(routeRef, EngineObjects.RouteHandle.class);
        StopInfo stop = stopOf(routeRef, stopRef);
        if (route == null || stop == null) return -1;
        synchronized (e) {
            Integer d = e.alarmDeltas.get(route.at.route.id + ":" + stop.id);
            return d != null ? d : -1;
        }
    }

    @Implementation
    protected static NearbyRoute getRouteForAlarm(int alarmId) {
        TransitEngine e = engine();
        TransitEngine.AlarmRec a;
        synchronized (e) {
            a = e.alarms.get(alarmId);
        }
        if (a == null) return null;
        Route r = e.net.routes.get(a.routeId);
        StopInfo s = e.net.stops.get(a.stopId);
        if (r == null || s == null) return null;
        TransitEngine.NearbyRouteAt at = e.nearbyRoute(r, s.lat, s.lng, e.now());
        NearbyRoute route = at != null ? EngineObjects.nearbyRoute(at) : EngineObjects.route(r);
        // The route stays tied to the alarm: toggling it toggles this alarm.
        e.handle(route.get_ref(), EngineObjects.RouteHandle.class).alarm = a;
        return route;
    }

    @Implementation
    protected static NearbyRoute getRouteForAlarmInfo(int globalRouteId, double latitude, double longitude, int directionType, String groupingHeadsign) {
        TransitEngine e = engine();
        Route r = e.net.routes.get(globalRouteId);
        if (r == null) return null;
        TransitEngine.NearbyRouteAt at = e.routeAt(r, latitude, longitude);
        // The direction named by the headsign, else the one of that type (index).
        for (int i = 0; i < at.directions.size(); i++) {
            Pattern p = at.directions.get(i).pattern;
            if (groupingHeadsign != null ? groupingHeadsign.equalsIgnoreCase(p.headsign) : p.index == directionType) {
                at.currentDirection = i;
            }
        }
        return EngineObjects.nearbyRoute(at);
    }
}
