/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * The engine's riding mode (GO): one ride along a trip plan, advanced by the locations the app
 * reports, which tells its TransitRide.Observer (on the main looper) what to show: the map
 * region, lines and stops, the header, the legs, the summary, banners, and the end of the ride.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.LocalNotification;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.ActionViewModel;
import com.calvalio.CTPM.model.cpp.riding.BannerViewModel;
import com.calvalio.CTPM.model.cpp.riding.HeaderViewModel;
import com.calvalio.CTPM.model.cpp.riding.LegViewModel;
import com.calvalio.CTPM.model.cpp.riding.ListViewModel;
import com.calvalio.CTPM.model.cpp.riding.MapViewModel;
import com.calvalio.CTPM.model.cpp.riding.PlacemarkViewModel;
import com.calvalio.CTPM.model.cpp.riding.PolylineViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.shadows.TransitEngine.LegRec;
import com.calvalio.CTPM.shadows.TransitEngine.PlanRec;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class RideSession {
    enum State { READY, WALKING, WAITING, RIDING, ARRIVING, ARRIVED, COMPLETED, STOPPED }

    private static RideSession active;

    static synchronized RideSession active() {
        return active != null && active.started ? active : null;
    }

    static synchronized RideSession current() {
        return active;
    }

    private final TransitEngine engine;
    private PlanRec plan;
    private final TransitRide.Observer observer;
    private State state = State.READY;
    private boolean started, stopPredicted = true, locationLost, reminded;
    private int walkDuration = -1, alarmOffset;
    private long startedAt;
    /** Index, in the transit leg's pattern, of the stop the rider gets off at. */
    private int alightIndex;
    /** Index, in the transit leg's pattern, of the last stop passed. */
    private int passedIndex = -1;
    private double progress;
    private long bannerRef;
    private String bannerText;
    private int lastAnnounced = -1;

    RideSession(TransitEngine engine, PlanRec plan, StopInfo destination, TransitRide.Observer observer) {
        this.engine = engine;
        this.plan = plan;
        this.observer = observer;
        LegRec ride = plan.transit();
        if (ride != null) {
            alightIndex = ride.toIndex;
            if (destination != null) setDestination(destination);
            passedIndex = ride.fromIndex - 1;
        }
        synchronized (RideSession.class) {
            active = this;
        }
        publish();
    }

    // ------------------------------------------------------------------ controls

    synchronized void start() {
        started = true;
        startedAt = engine.now();
        state = plan.transit() != null && plan.legs.get(0).type == TransitEngine.LEG_WALK ? State.WALKING : State.WAITING;
        if (engine.hasUserLocation) onLocation(engine.userLat, engine.userLng);
        else publish();
        // A ride on a stretch that other lines share asks the rider which line it is on.
        presentAlternates();
    }

    synchronized void stop() {
        started = false;
        if (state != State.COMPLETED) state = State.STOPPED;
        // A prompt of the overlapping lines left unanswered goes with the ride: told at once, while
        // the riding screen, which leaves on the main looper's next turn, still listens.
        observer.onDismissAlternateRoutes();
    }

    synchronized void cleanup() {
        started = false;
        synchronized (RideSession.class) {
            if (active == this) active = null;
        }
    }

    /** The stand-in's ride does not depend on the network. */
    synchronized void setNetworkAvailable(boolean available) {
    }

    synchronized void setWalkDuration(int seconds) {
        walkDuration = seconds;
        publish();
    }

    /** The reminder before departure, in seconds (0 for none). */
    synchronized void setAlarmOffset(int offset) {
        alarmOffset = offset;
        engine.ridingAlarmOffset = offset;
        reminded = false;
        publish();
    }

    synchronized int alarmOffset() {
        return alarmOffset;
    }

    synchronized void setDestination(StopInfo stop) {
        LegRec ride = plan.transit();
        if (ride == null || stop == null) return;
        int i = engine.net.indexOf(ride.pattern, stop.id);
        if (i > ride.fromIndex) {
            alightIndex = i;
            stopPredicted = false;
            publish();
        }
    }

    synchronized void confirmRoute(Route route) {
        if (route != null) engine.rideConfirmations.merge(route.id, 1, Integer::sum);
        LegRec ride = plan.transit();
        if (ride == null || route == null || route == ride.pattern.route) {
            engine.onMain(observer::onDismissAlternateRoutes);
            return;
        }
        // Ride the other route between the same stops, on its next trip.
        StopInfo from = engine.net.stops.get(ride.pattern.stops[ride.fromIndex]);
        StopInfo to = engine.net.stops.get(ride.pattern.stops[alightIndex]);
        for (TransitNetwork.Pattern p : route.patterns) {
            int a = engine.net.closestIndex(p, from.lat, from.lng), b = engine.net.closestIndex(p, to.lat, to.lng);
            if (a < b) {
                List<TransitNetwork.Trip> next = engine.net.nextTrips(p, a, engine.now(), 1);
                if (next.isEmpty()) continue;
                TransitEngine.PlanRequest q = new TransitEngine.PlanRequest(plan.fromLat, plan.fromLng, plan.fromName, plan.toLat, plan.toLng, plan.toName);
                plan = engine.planWith(p, next.get(0), a, b, q);
                alightIndex = b;
                passedIndex = a - 1;
                break;
            }
        }
        engine.onMain(observer::onDismissAlternateRoutes);
        publish();
    }

    /**
     * The routes that also link the boarding stop to the destination in the rider's direction,
     * offered instead, each seen from the boarding stop in that direction.
     */
    synchronized void presentAlternates() {
        LegRec ride = plan.transit();
        if (ride == null) return;
        StopInfo from = engine.net.stops.get(ride.pattern.stops[ride.fromIndex]);
        StopInfo to = engine.net.stops.get(ride.pattern.stops[alightIndex]);
        List<NearbyRoute> routes = new ArrayList<>();
        for (Route r : engine.net.routes.values()) {
            for (TransitNetwork.Pattern p : r.patterns) {
                int a = engine.net.closestIndex(p, from.lat, from.lng), b = engine.net.closestIndex(p, to.lat, to.lng);
                StopInfo sa = engine.net.stops.get(p.stops[a]), sb = engine.net.stops.get(p.stops[b]);
                if (a < b && TransitNetwork.distance(sa.lat, sa.lng, from.lat, from.lng) < 250
                        && TransitNetwork.distance(sb.lat, sb.lng, to.lat, to.lng) < 250) {
                    TransitEngine.NearbyRouteAt at = engine.nearbyRoute(r, from.lat, from.lng, engine.now());
                    for (int d = 0; at != null && d < at.directions.size(); d++) {
                        if (at.directions.get(d).pattern == p) {
                            at.currentDirection = d;
                            routes.add(EngineObjects.nearbyRoute(at));
                        }
                    }
                    break;
                }
            }
        }
        if (routes.size() < 2) return; // only the ride's own line
        NearbyRoute[] array = routes.toArray(new NearbyRoute[0]);
        engine.onMain(() -> observer.onPresentAlternateRoutes(array, false));
    }

    synchronized void dismissBanner(long ref) {
        if (ref == bannerRef) {
            bannerText = null;
            bannerRef = 0;
            engine.onMain(() -> observer.onBannerViewModelChanged(null));
        }
    }

    synchronized void onLocationLost() {
        if (!started || locationLost) return;
        locationLost = true;
        showBanner("Location lost", "Progress is estimated from the timetable until your location is found again.");
        publish();
    }

    // ------------------------------------------------------------------ progress

    /** A reported location moves the ride along its plan. */
    synchronized void onLocation(double lat, double lng) {
        if (!started || state == State.COMPLETED) return;
        if (locationLost) {
            locationLost = false;
            dismissBanner(bannerRef);
        }
        LegRec ride = plan.transit();
        double toEnd = TransitNetwork.distance(lat, lng, plan.toLat, plan.toLng);
        if (ride == null) {
            double total = Math.max(1, TransitNetwork.distance(plan.fromLat, plan.fromLng, plan.toLat, plan.toLng));
            progress = Math.max(progress, Math.min(1, 1 - toEnd / total));
            state = toEnd < 60 ? State.ARRIVED : State.WALKING;
        } else {
            StopInfo board = engine.net.stops.get(ride.pattern.stops[ride.fromIndex]);
            double toBoard = TransitNetwork.distance(lat, lng, board.lat, board.lng);
            int closest = engine.net.closestIndex(ride.pattern, lat, lng);
            StopInfo closestStop = engine.net.stops.get(ride.pattern.stops[closest]);
            boolean onLine = TransitNetwork.distance(lat, lng, closestStop.lat, closestStop.lng) < 150;
            if (state == State.WALKING && toBoard < 50) state = State.WAITING;
            remind(ride);
            if ((state == State.WAITING || state == State.WALKING) && onLine && closest > ride.fromIndex) state = State.RIDING;
            if (state == State.RIDING || state == State.ARRIVING) {
                if (onLine && closest > passedIndex && closest <= alightIndex) passedIndex = closest;
                int left = alightIndex - passedIndex;
                announce(left);
                if (left <= 1) state = State.ARRIVING;
                if (passedIndex >= alightIndex) state = State.ARRIVED;
            }
            if (state == State.ARRIVED && toEnd < 60) state = State.COMPLETED;
            int stops = Math.max(1, alightIndex - ride.fromIndex);
            double rideShare = Math.max(0, Math.min(1, (passedIndex - ride.fromIndex) / (double) stops));
            progress = state == State.WALKING || state == State.WAITING ? 0 : rideShare;
        }
        if (state == State.COMPLETED || (ride == null && state == State.ARRIVED)) {
            state = State.COMPLETED;
            int minutes = rideMinute();
            engine.onMain(() -> observer.onRideCompleted(minutes));
        }
        publish();
    }

    /** Stop announcements as the rider nears the stop to get off at. */
    private void announce(int stopsLeft) {
        if (stopsLeft == lastAnnounced || stopsLeft > 2 || stopsLeft < 0) return;
        lastAnnounced = stopsLeft;
        LegRec ride = plan.transit();
        Stop stop = EngineObjects.stop(ride.pattern, alightIndex, false);
        int arg = stopsLeft == 2 ? 2 : stopsLeft == 1 ? 1 : 3;
        engine.onMain(() -> TransitLib.sendMessage(stop, arg));
        if (stopsLeft == 1) {
            String name = stop.getName();
            LocalNotification n = new LocalNotification("Get off at the next stop", name, "ding-ding-ding.caf", null,
                    "Get off at the next stop, " + name, true, true);
            engine.onMain(() -> TransitLib.sendNotification(n));
        }
    }

    /** The reminder, alarmOffset seconds before the bus leaves the stop to board at. */
    private void remind(LegRec ride) {
        long departure = ride.trip.at(ride.fromIndex), now = engine.now();
        if (alarmOffset <= 0 || reminded || (state != State.WALKING && state != State.WAITING) || now < departure - alarmOffset) return;
        reminded = true;
        LocalNotification n = new LocalNotification(ride.pattern.route.shortName + " " + ride.pattern.headsign,
                "Leaves " + ride.fromName + " in " + Math.max(0, (departure - now) / 60) + " min", "chime.caf", null, null, false, true);
        engine.onMain(() -> TransitLib.sendNotification(n));
    }

    private void showBanner(String title, String message) {
        bannerText = title;
        bannerRef = engine.newHandle(this);
        BannerViewModel b = new BannerViewModel(bannerRef, title, message, 0xFFF5A623, true);
        engine.onMain(() -> observer.onBannerViewModelChanged(b));
    }

    // ------------------------------------------------------------------ queries

    synchronized PlanRec plan() {
        return plan;
    }

    synchronized String state() {
        return state.name().toLowerCase(Locale.ROOT);
    }

    synchronized String bannerText() {
        return bannerText;
    }

    synchronized String firstStopName() {
        LegRec ride = plan.transit();
        return ride != null ? ride.fromName : plan.toName;
    }

    synchronized boolean arrivingOrArrived() {
        return state == State.ARRIVING || state == State.ARRIVED || state == State.COMPLETED;
    }

    synchronized boolean stopPredicted() {
        return stopPredicted;
    }

    synchronized int estimatedWalkSeconds() {
        if (walkDuration >= 0) return walkDuration;
        LegRec first = plan.legs.get(0);
        return first.type == TransitEngine.LEG_WALK ? (int) (first.end - first.start) : 0;
    }

    synchronized float percentage() {
        return (float) (progress * 100.0);
    }

    synchronized int rideMinute() {
        return started || startedAt > 0 ? (int) ((engine.now() - startedAt) / 60) : 0;
    }

    synchronized int allRideMinute() {
        return (int) ((plan.end() - plan.start()) / 60);
    }

    // ------------------------------------------------------------------ view models

    private String time(long seconds) {
        LegRec ride = plan.transit();
        TimeZone tz = ride != null ? engine.net.timeZone(ride.pattern.route.feed) : TimeZone.getDefault();
        SimpleDateFormat f = new SimpleDateFormat(engine.is24Hour ? "HH:mm" : "h:mm a", Locale.getDefault());
        f.setTimeZone(tz);
        return f.format(new Date(seconds * 1000));
    }

    /** Sends the whole picture of the ride to the observer. */
    private void publish() {
        LegRec ride = plan.transit();
        long now = engine.now();
        double south = Math.min(plan.fromLat, plan.toLat), north = Math.max(plan.fromLat, plan.toLat);
        double west = Math.min(plan.fromLng, plan.toLng), east = Math.max(plan.fromLng, plan.toLng);
        List<PolylineViewModel> lines = new ArrayList<>();
        List<PlacemarkViewModel> stops = new ArrayList<>();
        List<LegViewModel> legs = new ArrayList<>();
        for (int i = 0; i < plan.legs.size(); i++) {
            LegRec l = plan.legs.get(i);
            south = Math.min(south, Math.min(l.fromLat, l.toLat));
            north = Math.max(north, Math.max(l.fromLat, l.toLat));
            west = Math.min(west, Math.min(l.fromLng, l.toLng));
            east = Math.max(east, Math.max(l.fromLng, l.toLng));
            boolean transit = l.type == TransitEngine.LEG_TRANSIT;
            int to = transit && l == ride ? alightIndex : l.toIndex;
            List<double[]> pts;
            if (transit) {
                pts = engine.net.shapePoints(l.pattern, l.fromIndex, to);
            } else {
                pts = new ArrayList<>();
                pts.add(new double[]{l.fromLat, l.fromLng});
                pts.add(new double[]{l.toLat, l.toLng});
            }
            int color = transit ? TransitNetwork.parseColor(l.pattern.route.color) : 0xFF9E9E9E;
            // Style code: 0 a solid line, 1 a dotted walk.
            lines.add(new PolylineViewModel(transit ? 0 : 1, TransitNetwork.encodePolyline(pts), 0xFFFFFFFF, transit ? 2 : 1,
                    transit ? 6f : 4f, 0f, 22f, -1, -1, -1, -1, null, null, null, null, 1f));
            if (transit) {
                for (int s = l.fromIndex; s <= to; s++) {
                    StopInfo st = engine.net.stops.get(l.pattern.stops[s]);
                    stops.add(new PlacemarkViewModel("stop-" + st.id, st.name, time(l.trip.at(s)), null, st.lat, st.lng,
                            null, color, l.pattern.route.feed, l.pattern.route.id));
                }
            }
            String title = transit ? l.pattern.route.shortName + " " + l.pattern.headsign : "Walk to " + l.toName;
            String duration = ((l.end - l.start) / 60) + " min";
            String subtitle = transit ? (to - l.fromIndex) + " stops" : null;
            boolean isCurrent = transit ? (state == State.RIDING || state == State.ARRIVING)
                    : (i == 0 ? state == State.WALKING || state == State.READY : state == State.ARRIVED);
            legs.add(new LegViewModel(title, isCurrent, time(l.start), time(l.end), subtitle,
                    transit ? EngineObjects.routeImage(l.pattern.route) : "walk", transit ? 1 : -1, color, 0,
                    0, false,
                    transit ? l.fromName : l.toName, subtitle, duration, null, false, isCurrent, color, false, false,
                    // The stop to get off at, which the rider taps to choose another.
                    transit ? engine.net.stops.get(l.pattern.stops[to]).name : null, null, null, null, false, false, color, false, transit));
        }
        double s = south, n = north, w = west, e = east;
        MapViewModel map = new MapViewModel(lines.toArray(new PolylineViewModel[0]), false, state());
        PlacemarkViewModel[] placemarks = stops.toArray(new PlacemarkViewModel[0]);
        // The crowd count: the riders' confirmations of the ride's line that the engine has received.
        int riders = ride != null ? engine.rideConfirmations.getOrDefault(ride.pattern.route.id, 0) : 0;
        ListViewModel list = new ListViewModel(riders, true, legs.toArray(new LegViewModel[0]));
        HeaderViewModel header;
        SummaryViewModel summary;
        String remaining = Math.max(0, (plan.end() - now) / 60) + " min";
        if (ride != null) {
            Route r = ride.pattern.route;
            NearbyRoute route = EngineObjects.route(r);
            int color = TransitNetwork.parseColor(r.color);
            header = new HeaderViewModel(r.shortName + " " + ride.pattern.headsign, r.longName, null, color, route);
            String alight = engine.net.stops.get(ride.pattern.stops[alightIndex]).name;
            String title;
            switch (state) {
                case WALKING:
                case READY:
                    title = "Walk to " + ride.fromName;
                    break;
                case WAITING:
                    title = "Board at " + ride.fromName + " at " + time(ride.trip.at(ride.fromIndex));
                    break;
                case ARRIVING:
                    title = "Get off at " + alight;
                    break;
                case ARRIVED:
                case COMPLETED:
                    title = "Arrived at " + alight;
                    break;
                default:
                    title = Math.max(0, alightIndex - Math.max(passedIndex, ride.fromIndex)) + " stops to " + alight;
            }
            ActionViewModel destination = new ActionViewModel(ActionViewModel.Type.Destination.ordinal(), "destination", "Destination", alight);
            ActionViewModel alarm = new ActionViewModel(ActionViewModel.Type.Alarm.ordinal(), "alarm|" + alarmOffset,
                    alarmOffset > 0 ? "Alarm " + alarmOffset / 60 + " min before departure" : "Alarm", null);
            // The summary shows the first action: Start until the ride starts, then the reminder.
            ActionViewModel[] actions = started ? new ActionViewModel[]{alarm, destination}
                    : new ActionViewModel[]{new ActionViewModel(ActionViewModel.Type.Start.ordinal(), "start", "Start", null), destination, alarm};
            summary = new SummaryViewModel(title, "Arrival " + time(plan.end()), remaining, EngineObjects.routeImage(r), plan.toName,
                    estimatedWalkSeconds(), (int) (plan.end() - plan.start()), SummaryViewModel.ImageType.TRANSIT.ordinal(), color,
                    SummaryViewModel.ReminderType.BeforeDeparture.ordinal(), 0, true, actions);
        } else {
            header = new HeaderViewModel("Walk to " + plan.toName, null, null, 0xFF9E9E9E, null);
            summary = new SummaryViewModel("Walk to " + plan.toName, "Arrival " + time(plan.end()), remaining, "walk", plan.toName,
                    estimatedWalkSeconds(), (int) (plan.end() - plan.start()), SummaryViewModel.ImageType.LOCAL.ordinal(), 0xFF9E9E9E,
                    SummaryViewModel.ReminderType.BeforeLeaving.ordinal(), 0, true, new ActionViewModel[0]);
        }
        engine.onMain(() -> {
            observer.onMapRegionViewModelChanged(s, w, n, e);
            observer.onMapViewModelChanged(map);
            observer.onMapPlacemarksViewModelChanged("ride-stops", placemarks);
            observer.onHeaderViewModelChanged(header);
            observer.onListViewModelChanged(list);
            observer.onSummaryViewModelChanged(summary);
        });
    }

    void forceUpdate() {
        publish();
    }
}
