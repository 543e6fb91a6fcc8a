package com.calvalio.CTPM.data;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;

/**
 * Departure alarms. The engine keeps them and registers them with the alert push service, which
 * later sends the alarm as a push (handled by TransitBroadcastReceiver). Adding, removing, toggling
 * and dismissing are asynchronous: the engine answers through the ScheduleAlarmListener, possibly
 * from a thread other than the main one. The native library must already be loaded, which
 * TransitLib.getInstance does.
 */
public class ScheduleAlarm {

    /**
     * These callbacks may run off the main thread; UI changes must be posted to it.
     */
    public interface ScheduleAlarmListener {
        /**
         * @param success    whether the alarm was registered
         * @param scheduleId the engine's id of the alarm's departure
         * @param stopId     the engine's id of the alarm's stop
         */
        void onAlarmAdded(boolean success, int scheduleId, int stopId);

        void onAlarmRemoved(boolean success);
    }

    /**
     * Static access only; no instances.
     */
    private ScheduleAlarm() {
    }

    /**
     * @param deviceId      the app's package name, which identifies the device registration
     * @param deviceToken   the push token the alarm is delivered to
     * @param departureTime departure time of the trip, in Unix seconds
     * @param delta         how long before the departure to warn, in seconds
     */
    public static void addAlarm(String deviceId, String deviceToken, NearbyRoute route, Stop stop, long departureTime, int delta, ScheduleAlarmListener listener) {
        // route must not be null; stop may be null (see stopRef).
        addAlarmForRoute(deviceId, deviceToken, route.get_ref(), stopRef(stop), departureTime, delta, listener);
    }

    public static void removeAlarm(int alarmId, NearbyRoute route, ScheduleAlarmListener listener) {
        removeAlarmForRoute(alarmId, route.get_ref(), listener);
    }

    /**
     * Switches the route's alarm off when it is on and back on when it is off; the listener hears
     * onAlarmRemoved or onAlarmAdded accordingly.
     */
    public static void toggleAlarm(NearbyRoute route, ScheduleAlarmListener listener) {
        // No alarm id is passed; the engine looks up the route's alarm itself.
        toggleAlarmForRoute(route.get_ref(), listener);
    }

    /**
     * Marks an alarm whose push has arrived as done, so it is no longer listed as pending. The
     * listener may be null.
     */
    public static void dismissAlarm(int alarmId, NearbyRoute route, ScheduleAlarmListener listener) {
        // Only this call is documented as taking a null listener.
        dismissAlarmForRoute(alarmId, route.get_ref(), listener);
    }

    /**
     * The warning delay last used for this route and stop, in seconds, or -1 when none was set.
     */
    public static int getAlarmDelta(NearbyRoute route, Stop stop) {
        // A null stop gives 0 here too, so the lookup uses the route's current stop.
        return getAlarmDeltaForStop(route.get_ref(), stopRef(stop));
    }

    /**
     * The route an alarm was set on, or null when the engine no longer knows the alarm.
     */
    public static native NearbyRoute getRouteForAlarm(int alarmId);

    /**
     * Rebuilds the route of an alarm push from its payload: the global route id, the position of
     * the alarm's stop, the direction type and the grouping headsign. Null when no route matches.
     */
    public static native NearbyRoute getRouteForAlarmInfo(int globalRouteId, double latitude, double longitude, int directionType, String groupingHeadsign);

    private static long stopRef(Stop stop) {
        // A stop built on the Java side has no engine object; 0 lets the engine use the route's
        // current stop.
        return stop != null ? stop.get_ref() : 0;
    }

    private static native void addAlarmForRoute(String deviceId, String deviceToken, long routeRef, long stopRef, long departureTime, int delta, ScheduleAlarmListener listener);

    private static native void removeAlarmForRoute(int alarmId, long routeRef, ScheduleAlarmListener listener);

    private static native void toggleAlarmForRoute(long routeRef, ScheduleAlarmListener listener);

    private static native void dismissAlarmForRoute(int alarmId, long routeRef, ScheduleAlarmListener listener);

    private static native int getAlarmDeltaForStop(long routeRef, long stopRef);
}
