/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * The engine's JNI side: it builds the app's model objects (with the constructors the native
 * library calls) from the stand-in engine's answers, and hands out the handles they carry.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.MapItinerary;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCellItem;
import com.calvalio.CTPM.model.cpp.MapLayerCondition;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.model.cpp.RouteRepresentation;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.ServiceAlert;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.shadows.TransitEngine.DirectionAt;
import com.calvalio.CTPM.shadows.TransitEngine.LegRec;
import com.calvalio.CTPM.shadows.TransitEngine.NearbyRouteAt;
import com.calvalio.CTPM.shadows.TransitEngine.PlanRec;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;
import com.calvalio.CTPM.shadows.TransitNetwork.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class EngineObjects {
    private EngineObjects() {
    }

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    /** Engine object behind a NearbyRoute handle: the route seen from a point, and the alarm it was handed out for. */
    public static final class RouteHandle {
        public NearbyRouteAt at;
        public TransitEngine.AlarmRec alarm;
    }

    /** Engine object behind a recipe handle: the route's patterns and timetables. */
    public static final class RecipeHandle {
        public Route route;
    }

    /** Engine object behind a ScheduleItem handle: one trip at one stop. */
    public static final class ScheduleHandle {
        public Trip trip;
        public int stopIndex;
    }

    /** Engine object behind a Stop handle: a stop of a pattern. */
    public static final class StopHandle {
        public Pattern pattern;
        public int index;
        public StopInfo stop;
    }

    /** Engine object behind a TripPlan (and Leg) handle. */
    public static final class PlanHandle {
        public PlanRec plan;
    }

    public static final class LegHandle {
    }

    /** Engine object behind a NearbyUber handle: the ride-hailing products at a point. */
    public static final class UberHandle {
        public double lat, lng;
    }

    // ------------------------------------------------------------------ routes

    public static String routeImage(Route r) {
        return "route-" + r.id;
    }

    public static String modeImage(Route r) {
        TransitNetwork.Mode m = engine().net.modes.get(r.mode);
        return m != null && m.image != null ? m.image : "mode-" + r.mode;
    }

    private static int routeTypeCode(Route r) {
        NearbyRoute.RouteType[] types = NearbyRoute.RouteType.values();
        for (int i = 0; i < types.length; i++) if (types[i].name().equalsIgnoreCase(r.type)) return i;
        return NearbyRoute.RouteType.BUS.ordinal();
    }

    private static int darker(int color, float f) {
        int a = color >>> 24, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        return (a << 24) | ((int) (r * f) << 16) | ((int) (g * f) << 8) | (int) (b * f);
    }

    private static String minutesText(long seconds) {
        if (seconds < 60) return "<1";
        return String.valueOf(seconds / 60);
    }

    /** The Java copy of a nearby route, with a handle of its own for the route seen from this point. */
    public static NearbyRoute nearbyRoute(NearbyRouteAt at) {
        TransitEngine e = engine();
        Route r = at.route;
        long now = e.now();
        RouteHandle h = new RouteHandle();
        h.at = at;
        long ref = e.newHandle(h);
        RecipeHandle recipe = new RecipeHandle();
        recipe.route = r;
        long recipeRef = e.keyedHandle("recipe:" + r.id, recipe);
        RouteDirection[] dirs = new RouteDirection[at.directions.size()];
        for (int i = 0; i < dirs.length; i++) {
            DirectionAt d = at.directions.get(i);
            String[] next = new String[d.departures.size()];
            boolean[] rt = new boolean[next.length];
            for (int j = 0; j < next.length; j++) {
                next[j] = minutesText(d.departures.get(j).expected(d.stopIndex, now) - now);
                rt[j] = d.departures.get(j).live(now);
            }
            // The departure is the last of the service day when no other trip follows it today.
            boolean last = d.departures.size() == 1;
            dirs[i] = new RouteDirection(d.pattern.headsign, null, routeImage(r), stop(d.pattern, d.stopIndex, true),
                    next, rt, new boolean[next.length], last, false, 1.0, null, r.id + "-" + d.pattern.index);
        }
        int color = TransitNetwork.parseColor(r.color), text = TransitNetwork.parseColor(r.textColor);
        List<TransitNetwork.Alert> alerts = e.alertsFor(r.id);
        boolean warning = false, downtime = false;
        for (TransitNetwork.Alert a : alerts) {
            if (a.severity == 0) downtime = true;
            if (a.severity == 1) warning = true;
        }
        TransitNetwork.Mode mode = e.net.modes.get(r.mode);
        TransitNetwork.Feed feed = e.net.feeds.get(r.feed);
        return new NearbyRoute(ref, recipeRef, now, r.feed, r.id,
                r.shortName, r.shortName, r.longName, r.shortName + " " + r.longName, mode != null ? mode.name : r.type,
                feed != null ? feed.name : null, routeTypeCode(r), modeImage(r), routeImage(r), modeImage(r),
                e.net.timeZone(r.feed).getID(), color, text, color, darker(color, 0.85f),
                color, darker(color, 0.9f), dirs, at.currentDirection, alerts.size(), e.favoriteRoutes.contains(r.id),
                r.shortName.length() > 3, feed == null || feed.alerts, feed != null && feed.crowdsourced, (text & 0xFFFFFF) == 0xFFFFFF,
                downtime, warning, 80, 0, r.id, r.id, 1, 0, 0f, r.mode == 2);
    }

    /** A route seen from the app's point (or its first stop when the point is too far). */
    public static NearbyRoute route(Route r) {
        TransitEngine e = engine();
        double[] p = e.searchPoint();
        NearbyRouteAt at = null;
        if (p != null) at = e.nearbyRoute(r, p[0], p[1], e.now());
        if (at == null) {
            StopInfo first = e.net.stops.get(r.patterns.get(0).stops[0]);
            at = e.nearbyRoute(r, first.lat, first.lng, e.now());
        }
        return nearbyRoute(at);
    }

    public static NearbyRoute[] routes(List<Route> routes) {
        NearbyRoute[] out = new NearbyRoute[routes.size()];
        for (int i = 0; i < out.length; i++) out[i] = route(routes.get(i));
        return out;
    }

    /** A bike-share system near the point, as a nearby cell. */
    public static NearbySimpleItems sharingCell(TransitEngine.SharingAt at) {
        TransitEngine e = engine();
        MapLayerPlacemark[] placemarks = new MapLayerPlacemark[at.stations.size()];
        for (int i = 0; i < placemarks.length; i++) placemarks[i] = station(at.system, at.stations.get(i));
        int color = TransitNetwork.parseColor(at.system.color);
        long ref = e.keyedHandle("sharing:" + at.system.id, at);
        return new NearbySimpleItems(ref, e.now(), at.system.id, at.system.name, at.system.icon, placemarks, 0,
                color, 0xFFFFFFFF, color, darker(color, 0.85f), color, darker(color, 0.9f), 0, false,
                e.favoriteSharing.contains(at.system.id), true, 80, 0, 1000 + at.system.id, 1000 + at.system.id, 1, 0, 0f, false);
    }

    /**
     * The ride-hailing products serving the point, one direction each (its minutes the pickup
     * wait), on the product last chosen there, a favourite if made one; null where no product serves.
     */
    public static NearbyUber uber(double lat, double lng) {
        TransitEngine e = engine();
        TransitNetwork.RideHailing rides = e.net.rideHailing;
        if (rides == null || !rides.serves(lat, lng)) return null;
        RouteDirection[] products = new RouteDirection[rides.products.size()];
        for (int i = 0; i < products.length; i++) {
            TransitNetwork.Product p = rides.products.get(i);
            products[i] = new RouteDirection(p.name, null, "ride-" + p.id, null, new String[]{String.valueOf(p.wait)},
                    new boolean[]{true}, new boolean[]{false}, false, true, 1.0, p.id, null);
        }
        UberHandle h = new UberHandle();
        h.lat = lat;
        h.lng = lng;
        long ref = e.keyedHandle("uber", h);
        Integer chosen;
        boolean favorite;
        synchronized (e) {
            chosen = e.selectedProducts.get(ref);
            favorite = e.favoriteServices.contains(ref);
        }
        int index = chosen != null && chosen >= 0 && chosen < products.length ? chosen : 0;
        NearbyUber uber = new NearbyUber(ref, e.now(), products, index, 0, index, 0, 0, 1, 0, 0f, false);
        // Its constructor takes no favourite flag: the card is given the one the engine keeps.
        uber.setFavorite(favorite);
        return uber;
    }

    // ------------------------------------------------------------------ stops and schedules

    public static Stop stop(Pattern p, int index, boolean closest) {
        StopInfo s = engine().net.stops.get(p.stops[index]);
        StopHandle h = new StopHandle();
        h.pattern = p;
        h.index = index;
        h.stop = s;
        long ref = engine().keyedHandle("stop:" + p.route.id + ":" + p.index + ":" + index, h);
        return new Stop(ref, s.id, s.name, s.lat, s.lng, closest, false);
    }

    public static ScheduleItem scheduleItem(Trip t, int stopIndex) {
        ScheduleHandle h = new ScheduleHandle();
        h.trip = t;
        h.stopIndex = stopIndex;
        long ref = engine().keyedHandle("trip:" + t.key() + ":" + stopIndex, h);
        long at = t.at(stopIndex), now = engine().now(), expected = t.expected(stopIndex, now);
        TransitEngine.AlarmRec alarm = engine().alarmFor(t.pattern.route.id, t.pattern.stops[stopIndex], expected);
        String info = stopIndex == t.pattern.stops.length - 1 ? "Arrival" : null;
        // A departure live data predicts comes at its expected time, with the timetable's after it.
        return new ScheduleItem(ref, expected, at, expected, 0, alarm != null ? alarm.id : -1, alarm != null ? alarm.delta : 0, t.pattern.headsign, info, false, false, t.live(now));
    }

    /** The departures at a stop of a pattern for the service day `dayOffset` days from today. */
    public static RouteSchedule schedule(Pattern p, int stopIndex, int dayOffset) {
        TransitEngine e = engine();
        long dayStart = TransitNetwork.midnight(e.net.timeZone(p.route.feed), e.now(), dayOffset).getTimeInMillis() / 1000;
        List<ScheduleItem> items = new ArrayList<>();
        for (Trip t : e.net.trips(p, dayStart + 43200, 0, 0)) items.add(scheduleItem(t, stopIndex));
        return new RouteSchedule(dayStart, items.toArray(new ScheduleItem[0]), true);
    }

    // ------------------------------------------------------------------ placemarks

    public static Placemark placemark(TransitEngine.PlacemarkRec p) {
        Placemark.LocationType lt = p.favoriteType != 0 ? Placemark.LocationType.FAVORITE
                : p.stopCode != null ? Placemark.LocationType.STOP_STATION : Placemark.LocationType.RECENT;
        int fav = p.favoriteType >= 0 && p.favoriteType < Placemark.FavoriteType.values().length ? p.favoriteType : 0;
        return new Placemark(p.id, p.name, p.favoriteName, p.address, p.city, p.neighborhood, p.country, p.countryCode,
                p.lat, p.lng, p.feedId, p.routeId, 1f, false, p.image, lt.ordinal(), fav, p.matchStopCode,
                p.stopCode, null, p.stopRef);
    }

    public static Placemark stopPlacemark(StopInfo s, boolean codeMatch, float probability) {
        TransitEngine e = engine();
        StringBuilder routes = new StringBuilder();
        for (Route r : e.routesAt(s.id)) {
            if (routes.length() > 0) routes.append(" \u00b7 ");
            routes.append(r.shortName);
        }
        Pattern p = null;
        int index = 0;
        for (Route r : e.routesAt(s.id)) {
            for (Pattern pt : r.patterns) {
                int i = e.net.indexOf(pt, s.id);
                if (i >= 0 && p == null) {
                    p = pt;
                    index = i;
                }
            }
        }
        long stopRef = p != null ? stop(p, index, false).get_ref() : 0;
        TransitNetwork.Feed f = e.net.feeds.get(s.feed);
        return new Placemark(-1, s.name, null, routes.toString(), e.net.regionName, null, null, null, s.lat, s.lng,
                s.feed, -1, probability, false, p != null ? routeImage(p.route) : null,
                Placemark.LocationType.STOP_STATION.ordinal(), 0, codeMatch, s.code,
                routes.length() > 0 ? routes.toString() : (f != null ? f.shortName : null), stopRef);
    }

    private static Placemark point(double lat, double lng, String name, Placemark.LocationType type) {
        Placemark p = new Placemark(name != null ? name : "", lat, lng);
        p.setLocationType(type);
        return p;
    }

    // ------------------------------------------------------------------ trip plans

    public static TripPlan tripPlan(PlanRec plan) {
        TransitEngine e = engine();
        PlanHandle h = new PlanHandle();
        h.plan = plan;
        long ref = e.newHandle(h);
        Leg[] legs = new Leg[plan.legs.size()];
        String tz = null;
        for (int i = 0; i < legs.length; i++) {
            LegRec l = plan.legs.get(i);
            LegHandle lh = new LegHandle();
            Placemark from = point(l.fromLat, l.fromLng, l.fromName, i == 0 ? Placemark.LocationType.START : Placemark.LocationType.STOP_STATION);
            Placemark to = point(l.toLat, l.toLng, l.toName, i == legs.length - 1 ? Placemark.LocationType.END : Placemark.LocationType.STOP_STATION);
            if (l.type == TransitEngine.LEG_TRANSIT) {
                NearbyRouteAt at = e.nearbyRoute(l.pattern.route, l.fromLat, l.fromLng, l.start);
                if (at != null) {
                    for (int d = 0; d < at.directions.size(); d++) {
                        if (at.directions.get(d).pattern == l.pattern) at.currentDirection = d;
                    }
                }
                NearbyRoute route = at != null ? nearbyRoute(at) : route(l.pattern.route);
                tz = route.getTimeZone();
                List<RouteRepresentation> others = new ArrayList<>();
                for (Route r : e.routesAt(l.pattern.stops[l.fromIndex])) {
                    if (r != l.pattern.route && e.routesAt(l.pattern.stops[l.toIndex]).contains(r)) {
                        others.add(new RouteRepresentation(r.shortName, TransitNetwork.parseColor(r.color), TransitNetwork.parseColor(r.textColor)));
                    }
                }
                String shape = TransitNetwork.encodePolyline(e.net.shapePoints(l.pattern, l.fromIndex, l.toIndex));
                legs[i] = new Leg(e.newHandle(lh), l.start, l.end, from, to, Leg.Type.TRANSIT.ordinal(), route,
                        others.toArray(new RouteRepresentation[0]), false, shape);
            } else {
                List<double[]> pts = new ArrayList<>();
                pts.add(new double[]{l.fromLat, l.fromLng});
                pts.add(new double[]{l.toLat, l.toLng});
                legs[i] = new Leg(e.newHandle(lh), l.start, l.end, from, to, Leg.Type.WALK.ordinal(), null, null, false,
                        TransitNetwork.encodePolyline(pts));
            }
        }
        if (tz == null) tz = e.timeZoneId != null ? e.timeZoneId : TimeZone.getDefault().getID();
        String tzName = TimeZone.getTimeZone(tz).getDisplayName(false, TimeZone.SHORT, Locale.getDefault());
        Placemark start = point(plan.fromLat, plan.fromLng, plan.fromName, Placemark.LocationType.START);
        Placemark end = point(plan.toLat, plan.toLng, plan.toName, Placemark.LocationType.END);
        LegRec ride = plan.transit();
        // The headway of the period the ride's trip runs in; a trip with no ride has none (-1).
        int headway = ride != null ? ride.trip.period.every * 60 : -1;
        // GO (riding mode) is offered when the trip starts within reach of the user.
        boolean showGo = ride != null && (!e.hasUserLocation || TransitNetwork.distance(e.userLat, e.userLng, plan.fromLat, plan.fromLng) < 1500);
        return new TripPlan(ref, legs, plan.start(), plan.end(), tzName, showGo, start, end, headway, headway,
                plan.hasAlternatives, false);
    }

    // ------------------------------------------------------------------ itineraries and vehicles

    public static MapItinerary itinerary(Pattern p, int closestIndex, Trip trip) {
        TransitEngine e = engine();
        Stop[] stops = new Stop[p.stops.length];
        for (int i = 0; i < stops.length; i++) stops[i] = stop(p, i, i == closestIndex);
        List<ScheduleItem> items = new ArrayList<>();
        if (trip != null) {
            for (int i = 0; i < p.stops.length; i++) items.add(scheduleItem(trip, i));
        }
        String shape = TransitNetwork.encodePolyline(e.net.shapePoints(p, 0, p.stops.length - 1));
        return new MapItinerary(shape, stops, items.toArray(new ScheduleItem[0]));
    }

    public static VehicleLocation vehicle(Trip t, long now) {
        TransitEngine e = engine();
        double[] pos = e.net.positionOf(t, now);
        Route r = t.pattern.route;
        int next = Math.min((int) pos[2] + 1, t.pattern.stops.length - 1);
        String subtitle = "Next stop: " + e.net.stops.get(t.pattern.stops[next]).name;
        return new VehicleLocation("vehicle-" + t.key(), r.shortName + " " + t.pattern.headsign, subtitle, pos[0], pos[1],
                routeImage(r), TransitNetwork.parseColor(r.color), r.feed, r.id, now,
                VehicleLocation.SourceType.Schedule.ordinal(), false, String.valueOf(t.key()), null);
    }

    // ------------------------------------------------------------------ alerts, banners

    public static ServiceAlert alert(TransitNetwork.Alert a) {
        TransitEngine e = engine();
        long now = e.now();
        long synced = e.alertsSyncedAt > 0 ? e.alertsSyncedAt : now;
        return new ServiceAlert(a.id, a.severity, a.type, a.content, false, a.source, a.created, a.start, a.end, synced,
                severityColor(a.severity), a.start > now);
    }

    public static int severityColor(int severity) {
        switch (severity) {
            case 0:
                return 0xFFD32F2F; // downtime
            case 1:
                return 0xFFF5A623; // warning
            default:
                return 0xFF1E88E5; // information
        }
    }

    public static Banner banner(int id, String title, String message, String url, int color) {
        return new Banner(id, title, message, url, null, color, 0xFFFFFFFF);
    }

    // ------------------------------------------------------------------ modes, sharing, legal

    /** The modes an agency runs, in the order getTransitModes() lists them. */
    public static List<Integer> feedModes(int feedId) {
        TransitEngine e = engine();
        List<Integer> out = new ArrayList<>();
        for (TransitNetwork.Mode m : e.net.modes.values()) {
            for (Route r : e.net.routes.values()) {
                if (r.feed == feedId && r.mode == m.id) {
                    out.add(m.id);
                    break;
                }
            }
        }
        return out;
    }

    public static TransitMode[] transitModes() {
        TransitEngine e = engine();
        List<TransitMode> out = new ArrayList<>();
        int order = 0;
        for (TransitNetwork.Feed f : e.net.feeds.values()) {
            List<TransitMode> children = new ArrayList<>();
            boolean anyShown = false;
            for (int modeId : feedModes(f.id)) {
                TransitNetwork.Mode m = e.net.modes.get(modeId);
                boolean shown = e.modeShown(f.id, m.id);
                anyShown |= shown;
                children.add(new TransitMode(m.id, TransitMode.Type.TRANSIT.ordinal(), m.name, f.shortName, m.image, shown,
                        null, f.id, m.id));
            }
            out.add(new TransitMode(f.id, TransitMode.Type.TRANSIT.ordinal(), f.name, e.net.regionName, "feed-" + f.id, anyShown,
                    children.toArray(new TransitMode[0]), order++, 0));
        }
        return out.toArray(new TransitMode[0]);
    }

    public static SharingSystem[] sharingSystems() {
        TransitEngine e = engine();
        SharingSystem[] out = new SharingSystem[e.net.sharing.size()];
        for (int i = 0; i < out.length; i++) {
            TransitNetwork.Sharing s = e.net.sharing.get(i);
            // The options screen tells a sharing system from a mode by its display order -1 and no icon.
            SharingSystem system = new SharingSystem(s.id, TransitMode.Type.TRANSIT.ordinal(), s.name, s.description, null,
                    false, 1, -1, true, false, null);
            system.setEnabled(e.sharingShown(s.id));
            out[i] = system;
        }
        return out;
    }

    public static MapLayerPlacemark station(TransitNetwork.Sharing s, TransitNetwork.Station st) {
        int color = TransitNetwork.parseColor(s.color);
        String subtitle = st.car ? st.fuel + "% " + s.unit : st.bikes + " " + s.unit + " \u00b7 " + st.docks + " " + s.spaceUnit;
        // The system's actions on this station or car, their arguments filled in for it.
        MapLayerAction[] actions = new MapLayerAction[s.actions.size()];
        for (int i = 0; i < actions.length; i++) {
            TransitNetwork.Action a = s.actions.get(i);
            String args = a.args.replace("{id}", st.id).replace("{name}", st.name).replace("{lat}", String.valueOf(st.lat))
                    .replace("{lng}", String.valueOf(st.lng)).replace("{account}", s.accountUrl != null ? s.accountUrl : "");
            MapLayerCondition[] when = new MapLayerCondition[0];
            if (a.when != null) {
                String[] w = a.when.split("\\|", 2);
                when = new MapLayerCondition[]{new MapLayerCondition(w[0], w.length > 1 ? w[1] : "", false)};
            }
            actions[i] = new MapLayerAction(a.id, a.title, a.icon, args.isEmpty() ? null : args, when);
        }
        MapLayerCellItem[] items = st.car ? new MapLayerCellItem[]{new MapLayerCellItem(st.fuel + "%", s.unit)}
                : new MapLayerCellItem[]{new MapLayerCellItem(String.valueOf(st.bikes), s.unit), new MapLayerCellItem(String.valueOf(st.docks), s.spaceUnit)};
        // A station with no bike is shown grey.
        int annotationColor = !st.car && st.bikes == 0 ? 0xFF9E9E9E : color;
        // As MapLayerAnnotationInfo reads them: the fill level (bikes over places, or a car's
        // fuel), the icon and its colours, the overlay alpha and border, the centre offsets and
        // the layouts; then the model (city, station, vehicle model, bookable until) and the cell
        // (title icon, items, actions). A car of a station is bookable for its hours from now.
        double level = st.car ? st.fuel / 100.0 : st.bikes + st.docks > 0 ? st.bikes / (double) (st.bikes + st.docks) : 0;
        long until = st.hours > 0 ? engine().now() + st.hours * 3600L : 0;
        return new MapLayerPlacemark(st.id, st.name, st.lat, st.lng, st.name, subtitle, level, s.icon, annotationColor, 0xFFFFFFFF,
                1.0, 0xFFFFFFFF, 0, 0, st.car ? "pin" : "level|pin", engine().net.regionName, st.id, st.model, until, actions, s.icon, items);
    }

    public static MapLayer[] mapLayers() {
        TransitEngine e = engine();
        List<MapLayer> out = new ArrayList<>();
        // The layers are updated as they are made, on the device's clock that the app compares
        // them with, even while a test pins the engine's clock for the timetables.
        long since2001 = System.currentTimeMillis() / 1000 - 978307200L;
        for (TransitNetwork.Sharing s : e.net.sharing) {
            if (!e.sharingShown(s.id)) continue;
            MapLayerPlacemark[] pms = new MapLayerPlacemark[s.stations.size()];
            for (int i = 0; i < pms.length; i++) pms[i] = station(s, s.stations.get(i));
            out.add(new MapLayer(s.id, s.name, s.serviceId, pms, s.updatePeriod, 13, 11, since2001, TransitNetwork.parseColor(s.color),
                    s.icon, s.accountUrl, s.passwordRecoveryUrl));
        }
        // The saved places, layer 500 (drawn on top): each one's pin shows the bundled icon of its
        // kind ("favorite-location-<type>"), and its action edits it (rename, remove) by its id.
        List<TransitEngine.PlacemarkRec> favorites = e.favorites();
        MapLayerPlacemark[] saved = new MapLayerPlacemark[favorites.size()];
        MapLayerAction[] edit = {new MapLayerAction("edit-location", "Edit", null, null, null)};
        for (int i = 0; i < saved.length; i++) {
            TransitEngine.PlacemarkRec p = favorites.get(i);
            String name = p.favoriteName != null ? p.favoriteName : p.name;
            saved[i] = new MapLayerPlacemark(String.valueOf(p.id), name, p.lat, p.lng, name, p.address, 0, "favorite-location-" + p.favoriteType,
                    0xFF1B75BB, 0xFFFFFFFF, 1.0, 0xFFFFFFFF, 0, 0, "saved-location", e.net.regionName, null, null, 0, edit, null, new MapLayerCellItem[0]);
        }
        out.add(new MapLayer(500, "Saved places", null, saved, 60, 13, 11, since2001, 0xFF1B75BB, null, null, null));
        return out.toArray(new MapLayer[0]);
    }
}
