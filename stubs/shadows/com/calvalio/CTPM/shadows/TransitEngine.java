/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * This is the engine's state and work, kept in Java: the locations reported by the app, nearby
 * routes, departures from the clock and the timetable, search, trip plans, favourites and
 * placemarks, alert subscriptions, and the handles ("c++ objects") the Java models carry.
 * The shadows (Shadow*.java) turn its answers into the app's model objects.
 */
package com.calvalio.CTPM.shadows;

import android.os.Handler;
import android.os.Looper;

import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;
import com.calvalio.CTPM.shadows.TransitNetwork.Trip;

import java.io.File;
import java.io.FileOutputStream;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class TransitEngine {
    /** Routes are listed when one of their stops is within this walk of the point. */
    public static final double NEARBY_RADIUS = 1000;
    /** How many departures a direction shows. */
    public static final int DEPARTURES = 3;
    /** A route with no departure in this many seconds is inactive. */
    public static final long INACTIVE_AFTER = 2 * 3600;
    /** Walks to and from a stop longer than this are not planned. */
    public static final double MAX_WALK = 1500;

    private static TransitEngine instance;

    public static synchronized TransitEngine get() {
        if (instance == null) instance = new TransitEngine(TransitNetwork.load());
        return instance;
    }

    /** Drops the engine, as a new process would (used between tests). */
    public static synchronized void reset() {
        if (instance != null) instance.stopAllVehicleUpdates();
        instance = null;
    }

    public final TransitNetwork net;
    private Handler main;

    private TransitEngine(TransitNetwork net) {
        this.net = net;
    }

    // ------------------------------------------------------------------ clock and main looper

    /** Tests may pin the engine's clock (seconds since 1970); 0 follows the wall clock. */
    public static volatile long pinnedNow;

    public long now() {
        return pinnedNow > 0 ? pinnedNow : System.currentTimeMillis() / 1000;
    }

    private synchronized Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    /** The engine calls back into Java on the main looper. */
    public void onMain(Runnable r) {
        main().post(r);
    }

    public void onMainDelayed(Runnable r, long delayMs) {
        main().postDelayed(r, delayMs);
    }

    public void cancelOnMain(Runnable r) {
        main().removeCallbacks(r);
    }

    // ------------------------------------------------------------------ launch state

    public boolean launched;
    public String docsPath, cachePath, lang = "en", osVersion, appVersion, deviceName, deviceId;
    public String timeZoneId, timeZoneName, configJson, certificatePath;
    public boolean is24Hour, closed;
    public int launchCount;

    public synchronized void launch(String docsPath, String cachePath, float imageScale, String osVersion, String appVersion,
                                    String deviceName, String deviceId, String appName, String lang, String configJson,
                                    String timeZoneId, String timeZoneName, boolean is24Hour) {
        this.docsPath = docsPath;
        this.cachePath = cachePath;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.lang = lang;
        this.configJson = configJson;
        this.timeZoneId = timeZoneId;
        this.timeZoneName = timeZoneName;
        this.is24Hour = is24Hour;
        this.launched = true;
        this.closed = false;
        // The launch count is the one thing the engine keeps across runs, in its docs folder.
        File f = docsPath != null ? new File(docsPath, "launch_count") : null;
        int previous = 0;
        try {
            if (f != null && f.exists()) {
                previous = Integer.parseInt(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim());
            }
        } catch (Exception ignored) {
        }
        launchCount = previous + 1;
        try {
            if (f != null) {
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(String.valueOf(launchCount).getBytes("UTF-8"));
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ------------------------------------------------------------------ handles

    /**
     * Shared by every engine since the process began: a Java object of a dropped engine (see
     * reset) that is collected later releases a handle no newer engine has given out.
     */
    private static final AtomicLong nextRef = new AtomicLong(0x5100);
    private final Map<Long, Object> handles = new HashMap<>();
    private final Map<Long, Integer> handleCounts = new HashMap<>();
    private final Map<String, Long> keyedHandles = new HashMap<>();

    /** A new handle for an engine object, counted once for the Java object that will carry it. */
    public synchronized long newHandle(Object o) {
        long ref = nextRef.incrementAndGet();
        handles.put(ref, o);
        handleCounts.put(ref, 1);
        return ref;
    }

    /**
     * The handle of the engine object named `key`: the same object keeps the same handle, so
     * two Java copies of it are equal. Each call counts one more Java object holding it.
     */
    public synchronized long keyedHandle(String key, Object o) {
        Long ref = keyedHandles.get(key);
        if (ref == null || !handles.containsKey(ref)) {
            ref = nextRef.incrementAndGet();
            keyedHandles.put(key, ref);
            handleCounts.put(ref, 0);
        }
        handles.put(ref, o);
        handleCounts.put(ref, handleCounts.get(ref) + 1);
        return ref;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T handle(long ref, Class<T> type) {
        Object o = handles.get(ref);
        return type.isInstance(o) ? (T) o : null;
    }

    /** A Java object carrying the handle was collected. */
    public synchronized void release(long ref) {
        Integer c = handleCounts.get(ref);
        if (c == null) return;
        if (c <= 1) {
            handleCounts.remove(ref);
            handles.remove(ref);
            keyedHandles.values().remove(ref);
        } else {
            handleCounts.put(ref, c - 1);
        }
    }

    // ------------------------------------------------------------------ locations

    public double userLat, userLng, userAccuracy = -1;
    public boolean hasUserLocation, locatingFailed;
    public double appLat, appLng;
    public boolean hasAppLocation, appLocationIsUser;
    public int motionType;
    private final Deque<double[]> contexts = new ArrayDeque<>();

    public synchronized void userLocation(double lat, double lng, double speed, double accuracy, long time, double bearing) {
        userLat = lat;
        userLng = lng;
        userAccuracy = accuracy;
        hasUserLocation = true;
        locatingFailed = false;
    }

    public synchronized void appLocation(double lat, double lng, boolean userLocation) {
        appLat = lat;
        appLng = lng;
        hasAppLocation = true;
        appLocationIsUser = userLocation;
    }

    /** The point nearby routes are found around: the app's point, else the user's. */
    public synchronized double[] searchPoint() {
        if (hasAppLocation) return new double[]{appLat, appLng};
        if (hasUserLocation) return new double[]{userLat, userLng};
        return null;
    }

    public synchronized void pushContext() {
        contexts.push(hasAppLocation ? new double[]{appLat, appLng, appLocationIsUser ? 1 : 0} : new double[0]);
    }

    public synchronized void popContext() {
        if (contexts.isEmpty()) return;
        double[] c = contexts.pop();
        if (c.length == 0) {
            hasAppLocation = false;
        } else {
            appLocation(c[0], c[1], c[2] != 0);
        }
    }

    public boolean inSupportedRegion() {
        double[] p = searchPoint();
        return p == null || net.contains(p[0], p[1], 20000);
    }

    /** Whether the search point lies in the network's flagship area. */
    public boolean inFlagship() {
        double[] p = searchPoint();
        return p != null && net.inFlagshipArea(p[0], p[1]);
    }

    // ------------------------------------------------------------------ settings kept while running

    public final Set<String> hiddenModes = new HashSet<>();          // "feed:mode"
    public final Map<Integer, Boolean> sharingEnabled = new HashMap<>();
    public final Set<Integer> favoriteRoutes = new HashSet<>();      // route ids
    public final Set<Integer> favoriteSharing = new HashSet<>();     // sharing system ids
    public final Set<Long> favoriteServices = new HashSet<>();       // other services, by handle
    public final Map<Integer, Integer> subscriptions = new HashMap<>(); // route id -> type ordinal
    public final Map<Long, Integer> selectedProducts = new HashMap<>();
    public final LinkedList<Integer> agencyInteractions = new LinkedList<>();
    public final List<String> votes = new ArrayList<>();
    public boolean speechMuted;
    public int ridingAlarmOffset;
    public final Map<Integer, Integer> rideConfirmations = new HashMap<>(); // route id -> riders who confirmed riding it
    public boolean globalAlertsRead;
    public boolean overlaysReady;
    public long alertsSyncedAt;

    public synchronized boolean modeShown(int feed, int mode) {
        return !hiddenModes.contains(feed + ":" + mode);
    }

    public synchronized boolean sharingShown(int id) {
        Boolean b = sharingEnabled.get(id);
        return b == null || b;
    }

    public synchronized void addAgencyInteraction(int feed) {
        agencyInteractions.remove((Integer) feed);
        agencyInteractions.addFirst(feed);
        while (agencyInteractions.size() > 5) agencyInteractions.removeLast();
    }

    // ------------------------------------------------------------------ placemarks

    public static final class PlacemarkRec {
        public int id;
        public String name, favoriteName, address, city, neighborhood, country, countryCode, stopCode, image;
        public double lat, lng;
        public int feedId = -1, routeId = -1, favoriteType;
        public boolean matchStopCode;
        public long stopRef, lastUsed;
    }

    private final Map<Integer, PlacemarkRec> placemarks = new LinkedHashMap<>();
    private int nextPlacemarkId = 1;

    public synchronized int newPlacemark(PlacemarkRec p) {
        // A placemark at the same spot with the same name is the same one, selected again; saved
        // as a favourite of another kind than the one it is, it gets a record of its own.
        for (PlacemarkRec old : placemarks.values()) {
            if (old.name != null && old.name.equals(p.name)
                    && TransitNetwork.distance(old.lat, old.lng, p.lat, p.lng) < 30
                    && (p.favoriteType == 0 || old.favoriteType == 0 || old.favoriteType == p.favoriteType)) {
                if (p.favoriteType != 0 || old.favoriteType == 0) {
                    old.favoriteType = p.favoriteType;
                    old.favoriteName = p.favoriteName;
                }
                old.lastUsed = System.currentTimeMillis();
                return old.id;
            }
        }
        p.id = nextPlacemarkId++;
        p.lastUsed = System.currentTimeMillis();
        // A favourite type is one per user (home, work...), except the generic ones.
        if (p.favoriteType == 1 || p.favoriteType == 2) {
            for (PlacemarkRec old : placemarks.values()) {
                if (old.favoriteType == p.favoriteType) old.favoriteType = 0;
            }
        }
        placemarks.put(p.id, p);
        return p.id;
    }

    public synchronized void selectPlacemark(int id, String favoriteName, int type) {
        PlacemarkRec p = placemarks.get(id);
        if (p == null) return;
        if (type == 1 || type == 2) {
            for (PlacemarkRec old : placemarks.values()) {
                if (old != p && old.favoriteType == type) old.favoriteType = 0;
            }
        }
        p.favoriteName = favoriteName;
        p.favoriteType = type;
        p.lastUsed = System.currentTimeMillis();
    }

    public synchronized void removePlacemark(int id) {
        placemarks.remove(id);
    }

    public synchronized List<PlacemarkRec> favorites() {
        List<PlacemarkRec> out = new ArrayList<>();
        for (PlacemarkRec p : placemarks.values()) if (p.favoriteType != 0) out.add(p);
        Collections.sort(out, (a, b) -> Integer.compare(a.favoriteType, b.favoriteType));
        return out;
    }

    /** The recent (not favourite) placemarks, latest first, near the point unless it is 0,0. */
    public synchronized List<PlacemarkRec> recents(double lat, double lng) {
        List<PlacemarkRec> out = new ArrayList<>();
        for (PlacemarkRec p : placemarks.values()) {
            if (p.favoriteType != 0) continue;
            if ((lat != 0 || lng != 0) && TransitNetwork.distance(lat, lng, p.lat, p.lng) > 100000) continue;
            out.add(p);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.lastUsed, a.lastUsed));
        return out.size() > 10 ? out.subList(0, 10) : out;
    }

    public synchronized void migrateHomeWork(String home, String work) {
        // Favourites named like the old home/work entries become those types.
        for (PlacemarkRec p : placemarks.values()) {
            if (p.favoriteType == 0 && home != null && home.equalsIgnoreCase(p.favoriteName)) p.favoriteType = 1;
            if (p.favoriteType == 0 && work != null && work.equalsIgnoreCase(p.favoriteName)) p.favoriteType = 2;
        }
    }

    /**
     * The hours commute-hours subscribers hear about alerts ("6:00 - 9:30, 15:30 - 19:00"): the
     * network's morning and evening windows; with a home and a work place saved, a window opens
     * instead at the quarter hour an hour before the rider has to leave (home in the morning,
     * work in the evening) to arrive by its end.
     */
    public synchronized String commuteHours() {
        PlacemarkRec home = null, work = null;
        for (PlacemarkRec p : placemarks.values()) {
            if (p.favoriteType == 1) home = p;
            if (p.favoriteType == 2) work = p;
        }
        long midnight = TransitNetwork.midnight(net.timeZone(net.feeds.keySet().iterator().next()), now(), 0).getTimeInMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < net.commuteHours.size(); i++) {
            String[] w = net.commuteHours.get(i).split("-");
            int from = TransitNetwork.minutes(w[0].trim()), to = TransitNetwork.minutes(w[1].trim());
            if (home != null && work != null) {
                PlacemarkRec a = i == 0 ? home : work, b = i == 0 ? work : home;
                PlanRequest q = new PlanRequest(a.lat, a.lng, null, b.lat, b.lng, null);
                q.arriveBy = midnight + to * 60L;
                PlanRequest last = lastRequest;
                List<PlanRec> plans = plan(q);
                lastRequest = last;
                if (!plans.isEmpty()) from = Math.max(0, (int) Math.floorDiv(plans.get(0).start() - midnight, 60L) - 60) / 15 * 15;
            }
            if (sb.length() > 0) sb.append(", ");
            sb.append(String.format(Locale.US, "%d:%02d - %d:%02d", from / 60, from % 60, to / 60, to % 60));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ nearby routes

    /** One direction of a nearby route: the pattern, its stop closest to the point, departures. */
    public static final class DirectionAt {
        public Pattern pattern;
        public int stopIndex;
        public double distance;
        public List<Trip> departures = new ArrayList<>();
    }

    /** A route near the point with each of its directions. */
    public static final class NearbyRouteAt {
        public Route route;
        public List<DirectionAt> directions = new ArrayList<>();
        public double distance;
        public boolean inactive;
        public int currentDirection;
        public double lat, lng;

        public DirectionAt current() {
            return directions.get(Math.min(currentDirection, directions.size() - 1));
        }
    }

    /** A bike-share system with its stations near the point. */
    public static final class SharingAt {
        public TransitNetwork.Sharing system;
        public List<TransitNetwork.Station> stations = new ArrayList<>();
        public double distance;
    }

    private final Map<Integer, Integer> chosenDirections = new HashMap<>();

    public synchronized void chooseDirection(int routeId, int index) {
        chosenDirections.put(routeId, index);
    }

    /** The routes with a stop within NEARBY_RADIUS of the point, closest first, but those of hidden modes. */
    public synchronized List<NearbyRouteAt> nearbyRoutes(double lat, double lng, boolean includeInactives) {
        long now = now();
        List<NearbyRouteAt> out = new ArrayList<>();
        for (Route r : net.routes.values()) {
            if (!modeShown(r.feed, r.mode)) continue;
            NearbyRouteAt n = nearbyRoute(r, lat, lng, now);
            if (n == null) continue;
            if (n.inactive && !includeInactives) continue;
            out.add(n);
        }
        // Closest first; an inactive route goes after every active one.
        Collections.sort(out, (a, b) -> a.inactive != b.inactive ? (a.inactive ? 1 : -1) : Double.compare(a.distance, b.distance));
        return out;
    }

    /** The route seen from the point, or null when none of its stops is near enough. */
    public synchronized NearbyRouteAt nearbyRoute(Route r, double lat, double lng, long now) {
        NearbyRouteAt n = new NearbyRouteAt();
        n.route = r;
        n.distance = Double.MAX_VALUE;
        n.lat = lat;
        n.lng = lng;
        boolean any = false;
        for (Pattern p : r.patterns) {
            DirectionAt d = new DirectionAt();
            d.pattern = p;
            // The last stop of a direction has no departures, so it is never the boarding stop.
            d.distance = Double.MAX_VALUE;
            for (int i = 0; i < p.stops.length - 1; i++) {
                StopInfo s = net.stops.get(p.stops[i]);
                double dist = TransitNetwork.distance(lat, lng, s.lat, s.lng);
                if (dist < d.distance) {
                    d.distance = dist;
                    d.stopIndex = i;
                }
            }
            if (d.distance > NEARBY_RADIUS) continue;
            d.departures = net.nextTrips(p, d.stopIndex, now, DEPARTURES);
            n.directions.add(d);
            n.distance = Math.min(n.distance, d.distance);
            if (!d.departures.isEmpty() && d.departures.get(0).at(d.stopIndex) - now <= INACTIVE_AFTER) any = true;
        }
        if (n.directions.isEmpty()) return null;
        n.inactive = !any;
        Integer chosen = chosenDirections.get(r.id);
        n.currentDirection = chosen != null && chosen < n.directions.size() ? chosen : 0;
        return n;
    }

    /** A route looked up by id: seen from the point, or from its stop closest to it when none is near. */
    public synchronized NearbyRouteAt routeAt(Route r, double lat, double lng) {
        NearbyRouteAt n = nearbyRoute(r, lat, lng, now());
        if (n != null) return n;
        StopInfo s = closestStop(-1, lat, lng, r.id);
        return nearbyRoute(r, s.lat, s.lng, now());
    }

    /** The sharing systems with a station within NEARBY_RADIUS, closest stations first. */
    public synchronized List<SharingAt> nearbySharing(double lat, double lng) {
        List<SharingAt> out = new ArrayList<>();
        for (TransitNetwork.Sharing s : net.sharing) {
            if (!sharingShown(s.id)) continue;
            SharingAt a = new SharingAt();
            a.system = s;
            a.distance = Double.MAX_VALUE;
            for (TransitNetwork.Station st : s.stations) {
                double d = TransitNetwork.distance(lat, lng, st.lat, st.lng);
                if (d <= NEARBY_RADIUS) a.stations.add(st);
                a.distance = Math.min(a.distance, d);
            }
            a.stations.sort((x, y) -> Double.compare(TransitNetwork.distance(lat, lng, x.lat, x.lng), TransitNetwork.distance(lat, lng, y.lat, y.lng)));
            if (!a.stations.isEmpty()) out.add(a);
        }
        return out;
    }

    // ------------------------------------------------------------------ search

    public static String fold(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(Locale.ROOT).trim();
    }

    /** Routes whose short or long name matches, the exact short name first. */
    public List<Route> searchRoutes(String query) {
        String q = fold(query);
        List<Route> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (Route r : net.routes.values()) {
            if (fold(r.shortName).equals(q)) out.add(r);
        }
        for (Route r : net.routes.values()) {
            if (out.contains(r)) continue;
            if (fold(r.shortName).startsWith(q) || fold(r.longName).contains(q)) out.add(r);
        }
        return out;
    }

    /** Stops matching by code (exact or prefix) or by name, closest to the app's point first. */
    public List<StopInfo> searchStops(String query, int feedId) {
        String q = fold(query);
        List<StopInfo> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        boolean feedFilter = net.feeds.containsKey(feedId);
        for (StopInfo s : net.stops.values()) {
            if (feedFilter && s.feed != feedId) continue;
            if (s.code != null && fold(s.code).startsWith(q)) out.add(s);
        }
        for (StopInfo s : net.stops.values()) {
            if (feedFilter && s.feed != feedId) continue;
            if (!out.contains(s) && fold(s.name).contains(q)) out.add(s);
        }
        double[] p = searchPoint();
        if (p != null) {
            final double lat = p[0], lng = p[1];
            Collections.sort(out, (a, b) -> {
                boolean ca = isCodeMatch(a, q), cb = isCodeMatch(b, q);
                if (ca != cb) return ca ? -1 : 1;
                return Double.compare(TransitNetwork.distance(lat, lng, a.lat, a.lng), TransitNetwork.distance(lat, lng, b.lat, b.lng));
            });
        }
        return out;
    }

    public static boolean isCodeMatch(StopInfo s, String foldedQuery) {
        return s.code != null && fold(s.code).startsWith(foldedQuery);
    }

    /** The routes serving a stop, in network order. */
    public List<Route> routesAt(int stopId) {
        List<Route> out = new ArrayList<>();
        for (Route r : net.routes.values()) {
            for (Pattern p : r.patterns) {
                if (net.indexOf(p, stopId) >= 0) {
                    out.add(r);
                    break;
                }
            }
        }
        return out;
    }

    public List<StopInfo> stopsIn(double west, double east, double south, double north) {
        List<StopInfo> out = new ArrayList<>();
        for (StopInfo s : net.stops.values()) {
            if (s.lat >= south && s.lat <= north && s.lng >= west && s.lng <= east) out.add(s);
        }
        return out;
    }

    public StopInfo closestStop(int feedId, double lat, double lng, int routeId) {
        StopInfo best = null;
        double bestD = Double.MAX_VALUE;
        Route r = net.routes.get(routeId);
        for (StopInfo s : net.stops.values()) {
            if (feedId >= 0 && net.feeds.containsKey(feedId) && s.feed != feedId) continue;
            if (r != null && !routesAt(s.id).contains(r)) continue;
            double d = TransitNetwork.distance(lat, lng, s.lat, s.lng);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ alerts

    public List<TransitNetwork.Alert> alertsFor(int routeId) {
        long now = now();
        List<TransitNetwork.Alert> out = new ArrayList<>();
        for (TransitNetwork.Alert a : net.alerts) {
            if (a.end > 0 && a.end < now) continue;
            for (int r : a.routes) {
                if (r == routeId) {
                    out.add(a);
                    break;
                }
            }
        }
        return out;
    }

    public List<TransitNetwork.Alert> activeAlerts() {
        long now = now();
        List<TransitNetwork.Alert> out = new ArrayList<>();
        for (TransitNetwork.Alert a : net.alerts) {
            if (a.end > 0 && a.end < now) continue;
            out.add(a);
        }
        return out;
    }

    // ------------------------------------------------------------------ trip planning

    public static final int LEG_WALK = 0, LEG_TRANSIT = 1;

    public static final class LegRec {
        public int type;
        public long start, end;
        public double fromLat, fromLng, toLat, toLng;
        public String fromName, toName;
        public Pattern pattern;
        public Trip trip;
        public int fromIndex, toIndex;
    }

    public static final class PlanRec {
        public List<LegRec> legs = new ArrayList<>();
        public double fromLat, fromLng, toLat, toLng;
        public String fromName, toName;
        public boolean hasAlternatives;

        public long start() {
            return legs.get(0).start;
        }

        public long end() {
            return legs.get(legs.size() - 1).end;
        }

        public LegRec transit() {
            for (LegRec l : legs) if (l.type == LEG_TRANSIT) return l;
            return null;
        }
    }

    /** The request the last plan answered, for updatePlan(). */
    public static final class PlanRequest {
        public double fLat, fLng, tLat, tLng;
        public String fName, tName;
        public long arriveBy, departBy;
        public boolean alternatives, useDepartureTime;

        PlanRequest(double fLat, double fLng, String fName, double tLat, double tLng, String tName) {
            this.fLat = fLat;
            this.fLng = fLng;
            this.fName = fName;
            this.tLat = tLat;
            this.tLng = tLng;
            this.tName = tName;
        }
    }

    public PlanRequest lastRequest;

    /**
     * Plans walk - ride - walk trips between two points: for each direction of each route, the
     * best stop to board near the origin and to leave near the destination, and the first trip
     * that can be caught (or, arriving by a time, the last one that arrives in time).
     * Returns one plan per route, best first; a plain walk when that is quicker or nothing rides.
     */
    public synchronized List<PlanRec> plan(PlanRequest q) {
        lastRequest = q;
        long now = now();
        boolean arrive = q.arriveBy > 0;
        long when = arrive ? q.arriveBy : (q.departBy > 0 ? q.departBy : now);
        List<PlanRec> plans = new ArrayList<>();
        for (Route r : net.routes.values()) {
            if (!modeShown(r.feed, r.mode)) continue;
            PlanRec best = null;
            for (Pattern p : r.patterns) {
                PlanRec pr = planOn(p, q, arrive, when);
                if (pr != null && (best == null || better(pr, best, arrive))) best = pr;
            }
            if (best != null) plans.add(best);
        }
        final boolean arr = arrive;
        Collections.sort(plans, (a, b) -> better(a, b, arr) ? -1 : better(b, a, arr) ? 1 : 0);
        double direct = TransitNetwork.distance(q.fLat, q.fLng, q.tLat, q.tLng);
        int walk = TransitNetwork.walkSeconds(q.fLat, q.fLng, q.tLat, q.tLng);
        if (direct <= 2500 && (plans.isEmpty() || walk <= plans.get(0).end() - plans.get(0).start())) {
            PlanRec w = new PlanRec();
            LegRec l = leg(LEG_WALK, q.fLat, q.fLng, q.fName, q.tLat, q.tLng, q.tName, arrive ? when - walk : when, walk);
            w.legs.add(l);
            fill(w, q);
            plans.add(0, w);
        }
        int max = q.alternatives ? 5 : 3;
        if (plans.size() > max) plans = new ArrayList<>(plans.subList(0, max));
        for (PlanRec p : plans) p.hasAlternatives = plans.size() > 1;
        return plans;
    }

    private static boolean better(PlanRec a, PlanRec b, boolean arriveBy) {
        // Leaving by a time: the earliest arrival wins. Arriving by a time: the latest departure.
        if (arriveBy) return a.start() > b.start() || (a.start() == b.start() && a.end() < b.end());
        return a.end() < b.end() || (a.end() == b.end() && a.start() > b.start());
    }

    private PlanRec planOn(Pattern p, PlanRequest q, boolean arrive, long when) {
        int board = -1, alight = -1;
        double boardD = MAX_WALK, alightD = MAX_WALK;
        for (int i = 0; i < p.stops.length; i++) {
            StopInfo s = net.stops.get(p.stops[i]);
            double dFrom = TransitNetwork.distance(q.fLat, q.fLng, s.lat, s.lng);
            if (i < p.stops.length - 1 && dFrom < boardD) {
                boardD = dFrom;
                board = i;
            }
        }
        if (board < 0) return null;
        for (int i = board + 1; i < p.stops.length; i++) {
            StopInfo s = net.stops.get(p.stops[i]);
            double dTo = TransitNetwork.distance(q.tLat, q.tLng, s.lat, s.lng);
            if (dTo < alightD) {
                alightD = dTo;
                alight = i;
            }
        }
        if (alight < 0) return null;
        StopInfo bs = net.stops.get(p.stops[board]), as = net.stops.get(p.stops[alight]);
        int walkIn = TransitNetwork.walkSeconds(q.fLat, q.fLng, bs.lat, bs.lng);
        int walkOut = TransitNetwork.walkSeconds(as.lat, as.lng, q.tLat, q.tLng);
        // Riding must beat walking the whole way.
        if (walkIn + walkOut >= TransitNetwork.walkSeconds(q.fLat, q.fLng, q.tLat, q.tLng)) return null;
        Trip trip = null;
        if (arrive) {
            for (Trip t : net.trips(p, when, -1, 0)) {
                if (t.at(alight) + walkOut <= when) trip = t;
            }
        } else {
            for (Trip t : net.trips(p, when, -1, 1)) {
                if (t.at(board) >= when + walkIn) {
                    trip = t;
                    break;
                }
            }
        }
        if (trip == null) return null;
        return planWith(p, trip, board, alight, q);
    }

    /** The walk - ride - walk plan on a given trip between two stop indexes. */
    public PlanRec planWith(Pattern p, Trip trip, int board, int alight, PlanRequest q) {
        StopInfo bs = net.stops.get(p.stops[board]), as = net.stops.get(p.stops[alight]);
        int walkIn = TransitNetwork.walkSeconds(q.fLat, q.fLng, bs.lat, bs.lng);
        int walkOut = TransitNetwork.walkSeconds(as.lat, as.lng, q.tLat, q.tLng);
        PlanRec pr = new PlanRec();
        if (walkIn >= 30) pr.legs.add(leg(LEG_WALK, q.fLat, q.fLng, q.fName, bs.lat, bs.lng, bs.name, trip.at(board) - walkIn, walkIn));
        LegRec ride = leg(LEG_TRANSIT, bs.lat, bs.lng, bs.name, as.lat, as.lng, as.name, trip.at(board), trip.at(alight) - trip.at(board));
        ride.pattern = p;
        ride.trip = trip;
        ride.fromIndex = board;
        ride.toIndex = alight;
        pr.legs.add(ride);
        if (walkOut >= 30) pr.legs.add(leg(LEG_WALK, as.lat, as.lng, as.name, q.tLat, q.tLng, q.tName, ride.end, walkOut));
        fill(pr, q);
        return pr;
    }

    private static void fill(PlanRec pr, PlanRequest q) {
        pr.fromLat = q.fLat;
        pr.fromLng = q.fLng;
        pr.toLat = q.tLat;
        pr.toLng = q.tLng;
        pr.fromName = q.fName;
        pr.toName = q.tName;
    }

    private static LegRec leg(int type, double fLat, double fLng, String fName, double tLat, double tLng, String tName, long start, long seconds) {
        LegRec l = new LegRec();
        l.type = type;
        l.fromLat = fLat;
        l.fromLng = fLng;
        l.fromName = fName;
        l.toLat = tLat;
        l.toLng = tLng;
        l.toName = tName;
        l.start = start;
        l.end = start + seconds;
        return l;
    }

    /**
     * The same walk - ride - walk on the neighbouring trips of the same direction, the plan's own
     * trip left out (the screen shows it first) and so are the trips whose leave-by time is past.
     */
    public synchronized List<PlanRec> similar(PlanRec plan) {
        List<PlanRec> out = new ArrayList<>();
        LegRec ride = plan.transit();
        if (ride == null) return out;
        PlanRequest q = new PlanRequest(plan.fromLat, plan.fromLng, plan.fromName, plan.toLat, plan.toLng, plan.toName);
        List<Trip> trips = net.trips(ride.pattern, ride.trip.start, -1, 1);
        int at = 0;
        for (int i = 0; i < trips.size(); i++) if (trips.get(i).start == ride.trip.start) at = i;
        for (int i = Math.max(0, at - 2); i < Math.min(trips.size(), at + 5); i++) {
            if (i == at) continue;
            PlanRec similar = planWith(ride.pattern, trips.get(i), ride.fromIndex, ride.toIndex, q);
            if (similar.start() >= now()) out.add(similar);
        }
        return out;
    }

    /** Riding a route from a stop to the end of its line, on the given trip or the next one. */
    public synchronized PlanRec routeTrip(Pattern p, int fromIndex, Trip trip) {
        if (trip == null) {
            List<Trip> next = net.nextTrips(p, fromIndex, now(), 1);
            if (next.isEmpty()) return null;
            trip = next.get(0);
        }
        StopInfo from = net.stops.get(p.stops[fromIndex]);
        StopInfo to = net.stops.get(p.stops[p.stops.length - 1]);
        PlanRequest q = new PlanRequest(from.lat, from.lng, from.name, to.lat, to.lng, to.name);
        return planWith(p, trip, fromIndex, p.stops.length - 1, q);
    }

    // ------------------------------------------------------------------ vehicles

    private final Map<String, Runnable> vehicleUpdates = new HashMap<>();

    public synchronized void startVehicleUpdates(String key, Runnable tick, long periodMs) {
        stopVehicleUpdates(key);
        Runnable[] loop = new Runnable[1];
        loop[0] = () -> {
            tick.run();
            synchronized (TransitEngine.this) {
                if (vehicleUpdates.get(key) == loop[0]) onMainDelayed(loop[0], periodMs);
            }
        };
        vehicleUpdates.put(key, loop[0]);
        onMain(loop[0]);
    }

    public synchronized void stopVehicleUpdates(String key) {
        Runnable r = vehicleUpdates.remove(key);
        if (r != null) cancelOnMain(r);
    }

    private synchronized void stopAllVehicleUpdates() {
        for (Runnable r : vehicleUpdates.values()) cancelOnMain(r);
        vehicleUpdates.clear();
    }

    // ------------------------------------------------------------------ departure alarms

    public static final class AlarmRec {
        public int id, routeId, stopId;
        public long departure;
        public int delta;
        public String deviceToken;
        public boolean enabled = true, dismissed;
        public Runnable pending;
    }

    public final Map<Integer, AlarmRec> alarms = new LinkedHashMap<>();
    /** The last warning delay chosen for a route at a stop ("route:stop" to seconds). */
    public final Map<String, Integer> alarmDeltas = new HashMap<>();
    private int nextAlarmId = 1;

    public synchronized AlarmRec addAlarm(int routeId, int stopId, long departure, int delta, String token) {
        AlarmRec a = new AlarmRec();
        a.id = nextAlarmId++;
        a.routeId = routeId;
        a.stopId = stopId;
        a.departure = departure;
        a.delta = delta;
        a.deviceToken = token;
        alarms.put(a.id, a);
        alarmDeltas.put(routeId + ":" + stopId, delta);
        return a;
    }

    public synchronized AlarmRec alarmFor(int routeId, int stopId, long departure) {
        for (AlarmRec a : alarms.values()) {
            if (a.enabled && !a.dismissed && a.routeId == routeId && a.stopId == stopId && a.departure == departure) return a;
        }
        return null;
    }

    // ------------------------------------------------------------------ debug

    public synchronized String debugInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Engine: stand-in, data version ").append(net.engineVersion).append('\n');
        sb.append("Region: ").append(net.regionName).append('\n');
        for (TransitNetwork.Feed f : net.feeds.values()) {
            sb.append("Feed ").append(f.id).append(": ").append(f.name).append(" (").append(f.timeZone).append(")\n");
        }
        sb.append("App version: ").append(appVersion).append(", OS ").append(osVersion).append(", device ").append(deviceName).append('\n');
        sb.append("Device id: ").append(deviceId).append('\n');
        sb.append("Language: ").append(lang).append(", time zone: ").append(timeZoneId).append(' ').append(timeZoneName)
                .append(is24Hour ? ", 24 h" : ", 12 h").append('\n');
        sb.append("Launch count: ").append(launchCount).append('\n');
        if (hasUserLocation) sb.append(String.format(Locale.US, "User location: %.5f,%.5f (accuracy %.0f m)%n", userLat, userLng, userAccuracy));
        else sb.append(locatingFailed ? "User location: lost\n" : "User location: none\n");
        if (hasAppLocation) sb.append(String.format(Locale.US, "App location: %.5f,%.5f%n", appLat, appLng));
        sb.append("Placemarks: ").append(placemarks.size()).append(", favourite routes: ").append(favoriteRoutes.size())
                .append(", alert subscriptions: ").append(subscriptions.size()).append('\n');
        sb.append("Hidden modes: ").append(hiddenModes).append('\n');
        sb.append("Live handles: ").append(handles.size()).append('\n');
        return sb.toString();
    }

    /** Writes a file into the engine's docs folder and returns whether it was written. */
    public boolean writeDoc(String name, String text) {
        if (docsPath == null) return false;
        try {
            File f = new File(docsPath, name);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(text.getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
