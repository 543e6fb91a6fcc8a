/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * This class is the engine's data: a small sample network (agencies, stops, routes with both
 * directions and their timetables, alerts, sharing systems of bikes and cars, legal notices, jokes) read from
 * network.json beside it, with the geometry and timetable arithmetic the engine does on it.
 */
package com.calvalio.CTPM.shadows;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class TransitNetwork {

    public static final class Feed {
        public int id;
        public String name, shortName, timeZone, license, licenseUrl;
        public long updated;
        /** Whether riders report on its lines (GO crowdsourcing), and whether it publishes alerts. */
        public boolean crowdsourced, alerts;
    }

    public static final class Mode {
        public int id;
        public String name, image;
        /** Average speed in km/h and stop dwell in seconds, used to derive the running times. */
        public double speed;
        public int dwell;
    }

    public static final class StopInfo {
        public int id, feed;
        public String code, name;
        public double lat, lng;
    }

    /** A service period: on the given week days, a trip leaves the first stop every `every` minutes. */
    public static final class Period {
        public String days;
        public int fromMin, toMin, every;
    }

    /** One direction of a route: its stops in order, with running times from the first stop. */
    public static final class Pattern {
        public Route route;
        public int index;
        public String headsign;
        public int[] stops;
        /** Seconds from the departure at the first stop to the departure at each stop. */
        public int[] offsets;
    }

    public static final class Route {
        public int id, feed, mode;
        public String type, shortName, longName, color, textColor;
        public List<Period> service = new ArrayList<>();
        public List<Pattern> patterns = new ArrayList<>();
        /** What its live data tells: the seconds its vehicles run late; null for a line without live data. */
        public Integer liveDelay;
    }

    public static final class Alert {
        public int id, severity;
        public int[] routes;
        public String type, source, content;
        public long created, start, end;
    }

    /** A station, or a car (bikes and docks 0) with its fuel, model and the hours it is bookable for. */
    public static final class Station {
        public String id, name, model;
        public double lat, lng;
        public int bikes, docks, fuel, hours;
        public boolean car;
    }

    /** An action the system offers on its stations or cars; args and the condition ("id|args") as the app reads them. */
    public static final class Action {
        public String id, title, icon, args, when;
    }

    public static final class Sharing {
        public int id, updatePeriod;
        public String name, description, icon, color, unit, spaceUnit;
        /** The provider that books and signs in for the system (none for a plain bike share), its account and password pages. */
        public String serviceId, accountUrl, passwordRecoveryUrl;
        public List<Action> actions = new ArrayList<>();
        public List<Station> stations = new ArrayList<>();
    }

    /** Ride-hailing: the products serving an area, each with its pickup wait (minutes) and average speed (km/h). */
    public static final class RideHailing {
        public double south, west, north, east;
        public List<Product> products = new ArrayList<>();

        public boolean serves(double lat, double lng) {
            return lat >= south && lat <= north && lng >= west && lng <= east;
        }
    }

    public static final class Product {
        public String id, name;
        public int wait;
        public double speed;
    }

    public static final class JokeInfo {
        public String title, text, attribution, url;
    }

    public int engineVersion;
    /** Whether this is the family's flagship app, which signs riders up for news of unsupported regions. */
    public boolean flagship;
    public String regionName;
    public double south, west, north, east;
    /** The flagship area (south, west, north, east): where the engine tells the app the region is in the flagship; or null. */
    public double[] flagshipArea;
    public final Map<Integer, Feed> feeds = new LinkedHashMap<>();
    public final Map<Integer, Mode> modes = new LinkedHashMap<>();
    public final Map<Integer, StopInfo> stops = new LinkedHashMap<>();
    public final Map<Integer, Route> routes = new LinkedHashMap<>();
    public final List<Alert> alerts = new ArrayList<>();
    public final List<Sharing> sharing = new ArrayList<>();
    public final List<String> locationTypes = new ArrayList<>();
    public final List<String> experiments = new ArrayList<>();
    public final List<JokeInfo> jokes = new ArrayList<>();
    /** The morning and evening windows ("06:00-09:30") of commute-hours alerts. */
    public final List<String> commuteHours = new ArrayList<>();
    public RideHailing rideHailing;

    /** Reads network.json from the class path, next to this class. */
    public static TransitNetwork load() {
        try (InputStream in = TransitNetwork.class.getResourceAsStream("network.json")) {
            if (in == null) {
                throw new IllegalStateException("network.json is not on the class path next to " + TransitNetwork.class.getName());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return parse(new String(out.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the sample network", e);
        }
    }

    public static TransitNetwork parse(String json) throws Exception {
        TransitNetwork net = new TransitNetwork();
        JSONObject root = new JSONObject(json);
        net.engineVersion = root.optInt("engineVersion", 1);
        net.flagship = root.optBoolean("flagship", false);
        JSONObject region = root.getJSONObject("region");
        net.regionName = region.getString("name");
        net.south = region.getDouble("south");
        net.west = region.getDouble("west");
        net.north = region.getDouble("north");
        net.east = region.getDouble("east");
        JSONObject flagshipArea = root.optJSONObject("flagshipArea");
        if (flagshipArea != null) {
            net.flagshipArea = new double[]{flagshipArea.getDouble("south"), flagshipArea.getDouble("west"),
                    flagshipArea.getDouble("north"), flagshipArea.getDouble("east")};
        }

        JSONArray a = root.getJSONArray("feeds");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Feed f = new Feed();
            f.id = o.getInt("id");
            f.name = o.getString("name");
            f.shortName = o.optString("shortName", f.name);
            f.timeZone = o.optString("timeZone", "UTC");
            f.license = o.optString("license", "");
            f.licenseUrl = o.optString("licenseUrl", "");
            f.updated = o.optLong("updated", 0);
            f.crowdsourced = o.optBoolean("crowdsourced", false);
            f.alerts = o.optBoolean("alerts", true);
            net.feeds.put(f.id, f);
        }
        a = root.getJSONArray("modes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Mode m = new Mode();
            m.id = o.getInt("id");
            m.name = o.getString("name");
            m.image = o.optString("image", null);
            m.speed = o.optDouble("speed", 18);
            m.dwell = o.optInt("dwell", 30);
            net.modes.put(m.id, m);
        }
        a = root.getJSONArray("stops");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            StopInfo s = new StopInfo();
            s.id = o.getInt("id");
            s.feed = o.getInt("feed");
            s.code = o.optString("code", null);
            s.name = o.getString("name");
            s.lat = o.getDouble("lat");
            s.lng = o.getDouble("lng");
            net.stops.put(s.id, s);
        }
        a = root.getJSONArray("routes");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Route r = new Route();
            r.id = o.getInt("id");
            r.feed = o.getInt("feed");
            r.mode = o.getInt("mode");
            r.type = o.optString("type", "BUS");
            r.shortName = o.getString("shortName");
            r.longName = o.optString("longName", "");
            r.color = o.optString("color", "#444444");
            r.textColor = o.optString("textColor", "#FFFFFF");
            if (o.has("liveDelay")) r.liveDelay = o.getInt("liveDelay");
            JSONArray sv = o.getJSONArray("service");
            for (int j = 0; j < sv.length(); j++) {
                JSONObject p = sv.getJSONObject(j);
                Period period = new Period();
                period.days = p.getString("days");
                period.fromMin = minutes(p.getString("from"));
                period.toMin = minutes(p.getString("to"));
                period.every = p.getInt("every");
                r.service.add(period);
            }
            JSONArray heads = o.getJSONArray("headsigns");
            JSONArray st = o.getJSONArray("stops");
            int[] forward = new int[st.length()];
            for (int j = 0; j < forward.length; j++) forward[j] = st.getInt(j);
            for (int d = 0; d < heads.length(); d++) {
                Pattern p = new Pattern();
                p.route = r;
                p.index = d;
                p.headsign = heads.getString(d);
                p.stops = forward.clone();
                if (d == 1) {
                    for (int x = 0, y = p.stops.length - 1; x < y; x++, y--) {
                        int t = p.stops[x];
                        p.stops[x] = p.stops[y];
                        p.stops[y] = t;
                    }
                }
                r.patterns.add(p);
            }
            net.routes.put(r.id, r);
        }
        for (Route r : net.routes.values()) {
            Mode m = net.modes.get(r.mode);
            for (Pattern p : r.patterns) {
                p.offsets = new int[p.stops.length];
                double t = 0;
                for (int j = 1; j < p.stops.length; j++) {
                    StopInfo from = net.stops.get(p.stops[j - 1]), to = net.stops.get(p.stops[j]);
                    // Running time at the mode's average speed over 1.25 times the straight
                    // distance, plus the dwell, rounded to whole minutes as timetables are.
                    double meters = 1.25 * distance(from.lat, from.lng, to.lat, to.lng);
                    t += meters / (m.speed / 3.6) + m.dwell;
                    p.offsets[j] = (int) (Math.round(t / 60.0) * 60);
                }
            }
        }
        a = root.optJSONArray("alerts");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Alert al = new Alert();
            al.id = o.getInt("id");
            al.severity = o.optInt("severity", 2);
            JSONArray rs = o.optJSONArray("routes");
            al.routes = new int[rs == null ? 0 : rs.length()];
            for (int j = 0; j < al.routes.length; j++) al.routes[j] = rs.getInt(j);
            al.type = o.optString("type", "info");
            al.source = o.optString("source", "");
            al.content = o.getString("content");
            al.created = o.optLong("created", 0);
            al.start = o.optLong("start", 0);
            al.end = o.optLong("end", 0);
            net.alerts.add(al);
        }
        a = root.optJSONArray("sharing");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Sharing s = new Sharing();
            s.id = o.getInt("id");
            s.name = o.getString("name");
            s.description = o.optString("description", "");
            s.icon = o.optString("icon", null);
            s.color = o.optString("color", "#444444");
            s.unit = o.optString("unit", "");
            s.spaceUnit = o.optString("spaceUnit", "");
            s.updatePeriod = o.optInt("updatePeriod", 60);
            s.serviceId = o.optString("serviceId", null);
            s.accountUrl = o.optString("accountUrl", null);
            s.passwordRecoveryUrl = o.optString("passwordRecoveryUrl", null);
            JSONArray acts = o.optJSONArray("actions");
            for (int j = 0; acts != null && j < acts.length(); j++) {
                JSONObject ao = acts.getJSONObject(j);
                Action action = new Action();
                action.id = ao.getString("id");
                action.title = ao.getString("title");
                action.icon = ao.optString("icon", null);
                action.args = ao.optString("args", "");
                action.when = ao.optString("when", null);
                s.actions.add(action);
            }
            JSONArray sts = o.has("cars") ? o.getJSONArray("cars") : o.getJSONArray("stations");
            for (int j = 0; j < sts.length(); j++) {
                JSONObject so = sts.getJSONObject(j);
                Station station = new Station();
                station.id = so.getString("id");
                station.name = so.getString("name");
                station.lat = so.getDouble("lat");
                station.lng = so.getDouble("lng");
                station.bikes = so.optInt("bikes", 0);
                station.docks = so.optInt("docks", 0);
                station.car = o.has("cars");
                station.fuel = so.optInt("fuel", 0);
                station.model = so.optString("model", null);
                station.hours = so.optInt("hours", 0);
                s.stations.add(station);
            }
            net.sharing.add(s);
        }
        JSONObject rides = root.optJSONObject("rideHailing");
        if (rides != null) {
            net.rideHailing = new RideHailing();
            net.rideHailing.south = rides.getDouble("south");
            net.rideHailing.west = rides.getDouble("west");
            net.rideHailing.north = rides.getDouble("north");
            net.rideHailing.east = rides.getDouble("east");
            JSONArray ps = rides.getJSONArray("products");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject o = ps.getJSONObject(i);
                Product p = new Product();
                p.id = o.getString("id");
                p.name = o.getString("name");
                p.wait = o.optInt("wait", 5);
                p.speed = o.optDouble("speed", 25);
                net.rideHailing.products.add(p);
            }
        }
        a = root.optJSONArray("commuteHours");
        for (int i = 0; a != null && i < a.length(); i++) net.commuteHours.add(a.getString(i));
        a = root.optJSONArray("locationTypes");
        for (int i = 0; a != null && i < a.length(); i++) net.locationTypes.add(a.getString(i));
        a = root.optJSONArray("experiments");
        for (int i = 0; a != null && i < a.length(); i++) net.experiments.add(a.getString(i));
        a = root.optJSONArray("jokes");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            JokeInfo j = new JokeInfo();
            j.title = o.optString("title", "");
            j.text = o.optString("text", "");
            j.attribution = o.optString("attribution", "");
            j.url = o.optString("url", "");
            net.jokes.add(j);
        }
        return net;
    }

    static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ------------------------------------------------------------------ geometry

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Walking time in seconds between two points (1.3 m/s over 1.25 times the straight line). */
    public static int walkSeconds(double lat1, double lng1, double lat2, double lng2) {
        return (int) Math.round(1.25 * distance(lat1, lng1, lat2, lng2) / 1.3);
    }

    /** Encodes points as a polyline string (5 decimals), the shape format the app decodes. */
    public static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** The points of a pattern between two stop indexes (inclusive). */
    public List<double[]> shapePoints(Pattern p, int fromIndex, int toIndex) {
        List<double[]> pts = new ArrayList<>();
        for (int i = fromIndex; i <= toIndex; i++) {
            StopInfo s = stops.get(p.stops[i]);
            pts.add(new double[]{s.lat, s.lng});
        }
        return pts;
    }

    /** Position (lat, lng) at a fraction 0..1 of the way between stop i and stop i+1. */
    public double[] between(Pattern p, int i, double fraction) {
        StopInfo a = stops.get(p.stops[i]);
        StopInfo b = stops.get(p.stops[Math.min(i + 1, p.stops.length - 1)]);
        return new double[]{a.lat + (b.lat - a.lat) * fraction, a.lng + (b.lng - a.lng) * fraction};
    }

    public static int parseColor(String hex) {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        long v = Long.parseLong(h, 16);
        if (h.length() <= 6) v |= 0xFF000000L;
        return (int) v;
    }

    // ------------------------------------------------------------------ timetables

    public TimeZone timeZone(int feedId) {
        Feed f = feeds.get(feedId);
        return TimeZone.getTimeZone(f != null ? f.timeZone : "UTC");
    }

    /** A trip: the pattern, the epoch second it leaves the first stop, and the service period it runs in. */
    public static final class Trip {
        public final Pattern pattern;
        public final long start;
        public final Period period;

        Trip(Pattern pattern, long start, Period period) {
            this.pattern = pattern;
            this.start = start;
            this.period = period;
        }

        public long at(int stopIndex) {
            return start + pattern.offsets[stopIndex];
        }

        public long end() {
            return start + pattern.offsets[pattern.offsets.length - 1];
        }

        /** Whether live data predicts the trip at `now`: its line has some, and it runs or leaves within the hour. */
        public boolean live(long now) {
            Integer delay = pattern.route.liveDelay;
            return delay != null && start <= now + 3600 && end() + delay >= now;
        }

        /** When the trip is expected at a stop: its timetable time, late by its line's delay while predicted. */
        public long expected(int stopIndex, long now) {
            return at(stopIndex) + (live(now) ? pattern.route.liveDelay : 0);
        }

        /** The trip's number in the timetable, stable for the same departure. */
        public long key() {
            return start * 100 + pattern.route.id % 50 * 2 + pattern.index;
        }
    }

    /**
     * Every trip of a pattern whose service day starts between `fromDay` and `toDay` days from
     * the day of `now` (local to the feed), in departure order.
     */
    public List<Trip> trips(Pattern p, long now, int fromDay, int toDay) {
        List<Trip> out = new ArrayList<>();
        TimeZone tz = timeZone(p.route.feed);
        for (int d = fromDay; d <= toDay; d++) {
            Calendar c = midnight(tz, now, d);
            long midnight = c.getTimeInMillis() / 1000;
            int dow = c.get(Calendar.DAY_OF_WEEK);
            char iso = (char) ('0' + (dow == Calendar.SUNDAY ? 7 : dow - 1));
            for (Period period : p.route.service) {
                if (period.days.indexOf(iso) < 0) continue;
                for (int m = period.fromMin; m <= period.toMin; m += period.every) {
                    // The reverse direction starts half a headway later, so the two directions
                    // do not leave their terminals at the same minute.
                    int shift = p.index == 1 ? (period.every / 2) * 60 : 0;
                    out.add(new Trip(p, midnight + m * 60L + shift, period));
                }
            }
        }
        Collections.sort(out, (x, y) -> Long.compare(x.start, y.start));
        return out;
    }

    /** The start of the day `days` days from the day of `now` (seconds), in the time zone. */
    static Calendar midnight(TimeZone tz, long now, int days) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(now * 1000);
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The next `count` trips leaving the stop at `stopIndex` at or after `now`. */
    public List<Trip> nextTrips(Pattern p, int stopIndex, long now, int count) {
        List<Trip> out = new ArrayList<>();
        for (Trip t : trips(p, now, -1, 1)) {
            if (t.at(stopIndex) >= now) {
                out.add(t);
                if (out.size() >= count) break;
            }
        }
        return out;
    }

    /** The trips running (between first and last stop) at `now`. */
    public List<Trip> runningTrips(Pattern p, long now) {
        List<Trip> out = new ArrayList<>();
        for (Trip t : trips(p, now, -1, 0)) {
            if (t.start <= now && t.end() >= now) out.add(t);
        }
        return out;
    }

    /** Position of a running trip at `now`: {lat, lng, index of the last stop passed}. */
    public double[] positionOf(Trip t, long now) {
        Pattern p = t.pattern;
        for (int i = 0; i < p.stops.length - 1; i++) {
            long a = t.at(i), b = t.at(i + 1);
            if (now >= a && now <= b) {
                double f = b == a ? 0 : (now - a) / (double) (b - a);
                double[] ll = between(p, i, f);
                return new double[]{ll[0], ll[1], i};
            }
        }
        StopInfo last = stops.get(p.stops[p.stops.length - 1]);
        return new double[]{last.lat, last.lng, p.stops.length - 1};
    }

    public int indexOf(Pattern p, int stopId) {
        for (int i = 0; i < p.stops.length; i++) if (p.stops[i] == stopId) return i;
        return -1;
    }

    /** The stop of the pattern closest to a point, as its index. */
    public int closestIndex(Pattern p, double lat, double lng) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < p.stops.length; i++) {
            StopInfo s = stops.get(p.stops[i]);
            double d = distance(lat, lng, s.lat, s.lng);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    public boolean inFlagshipArea(double lat, double lng) {
        double[] a = flagshipArea;
        return a != null && lat >= a[0] && lng >= a[1] && lat <= a[2] && lng <= a[3];
    }

    public boolean contains(double lat, double lng, double marginMeters) {
        double dLat = marginMeters / 111000.0, dLng = marginMeters / (111000.0 * Math.cos(Math.toRadians(lat)));
        return lat >= south - dLat && lat <= north + dLat && lng >= west - dLng && lng <= east + dLng;
    }
}
