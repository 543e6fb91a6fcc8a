/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of data.TransitLib (instrumented through
 * instrumentedPackages in robolectric.properties, so its System.loadLibrary does nothing) from
 * the stand-in engine (TransitEngine) and its sample network.
 */
package com.calvalio.CTPM.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.layer.MapLayerRenderer;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.Joke;
import com.calvalio.CTPM.model.cpp.LegalItem;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.SearchResults;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.TransitGroup;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.shadows.TransitNetwork.Pattern;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;
import com.calvalio.CTPM.shadows.TransitNetwork.StopInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers the native methods of TransitLib from the shared TransitEngine and its TransitNetwork
 * data, turning network records into app model objects through EngineObjects. Results that the app
 * expects as callbacks are posted to the main looper with onMain instead of being returned. These
 * include banner lists, global alerts, map layers, saved votes and image paths. Location updates
 * also go to the active RideSession, and the banner list is sent again when the search point
 * enters or leaves the flagship area. Hidden modes, sharing toggles, votes and agency interactions
 * are read or changed under the engine's lock. Images are drawn locally and cached as PNG files
 * under the engine's cache path.
 */
@Implements(TransitLib.class)
public class ShadowTransitLib {

    private static TransitEngine engine() {
        return TransitEngine.get();
    }

    // ------------------------------------------------------------------ lifecycle

    @Implementation
    protected void onLaunch(String docsPath, String cachePath, float imageScale, String osVersion, String appVersion, String deviceName, String deviceId, String appName, String lang, String configJson, String timeZoneId, String timeZoneName, boolean is24Hour, String strings) {
        engine().launch(docsPath, cachePath, imageScale, osVersion, appVersion, deviceName, deviceId, appName, lang,
                configJson, timeZoneId, timeZoneName, is24Hour);
    }

    @Implementation
    protected void onFinalize(long ptr) {
        engine().release(ptr);
    }

    @Implementation
    protected String getDebugInfo() {
        return engine().debugInfo();
    }

    @Implementation
    protected void onResume(boolean resume) {
    }

    @Implementation
    protected void onClose(boolean clean) {
        TransitEngine e = engine();
        e.closed = true;
        if (clean) e.writeDoc("user_data.txt", e.debugInfo());
    }

    @Implementation
    protected void forceSaveUserData() {
        TransitEngine e = engine();
        e.writeDoc("user_data.txt", e.debugInfo());
    }

    @Implementation
    protected boolean isValid() {
        return engine().launched && !engine().net.routes.isEmpty();
    }

    @Implementation
    protected static int getLaunchCount() {
        return engine().launchCount;
    }

    @Implementation
    protected int getTransitLibVersion() {
        return engine().net.engineVersion;
    }

    @Implementation
    protected void updateCertificatePath(String filePath) {
        engine().certificatePath = filePath;
    }

    @Implementation
    protected void migrateHomeWorkPlacemarks(String home, String work) {
        engine().migrateHomeWork(home, work);
    }

    // ------------------------------------------------------------------ locations

    @Implementation
    protected void userDidChangeLocation(double lat, double lon, double speed, double horizontalPrecision, long time, double direction) {
        boolean wasInFlagship = engine().inFlagship();
        engine().userLocation(lat, lon, speed, horizontalPrecision, time, direction);
        bannersOnCrossing(wasInFlagship);
        RideSession ride = RideSession.active();
        if (ride != null) ride.onLocation(lat, lon);
    }

    @Implementation
    protected void userDidFailLocating() {
        engine().locatingFailed = true;
        RideSession ride = RideSession.active();
        if (ride != null) ride.onLocationLost();
    }

    @Implementation
    protected void userDidChangeMotionType(int motionType) {
        engine().motionType = motionType;
    }

    @Implementation
    protected void appDidChangeLocation(double latitude, double longitude, double speed, double horizontalPrecision, double direction, boolean userLocation) {
        boolean wasInFlagship = engine().inFlagship();
        engine().appLocation(latitude, longitude, userLocation);
        bannersOnCrossing(wasInFlagship);
    }

    /**
     * The engine sends its banner list again when the search point enters or leaves the flagship
     * area; the global alerts, sent once, are not posted again.
     */
    private static void bannersOnCrossing(boolean wasInFlagship) {
        TransitEngine e = engine();
        boolean inFlagship = e.inFlagship();
        if (inFlagship == wasInFlagship) return;
        RideSession ride = RideSession.active();
        e.onMain(() -> sendBannerList(ride, inFlagship));
    }

    @Implementation
    protected boolean hasAppLocation() {
        return engine().hasAppLocation;
    }

    @Implementation
    protected boolean isInSupportedRegion() {
        return engine().inSupportedRegion();
    }

    @Implementation
    protected boolean isFlagship() {
        return engine().net.flagship;
    }

    @Implementation
    protected String getTimeZone(double latitude, double longitude) {
        TransitEngine e = engine();
        StopInfo s = e.closestStop(-1, latitude, longitude, -1);
        return s != null ? e.net.timeZone(s.feed).getID() : TimeZone.getDefault().getID();
    }

    // ------------------------------------------------------------------ routes and search

    @Implementation
    protected NearbyRoute[] getRoutes(int[] feeds, double lat, double lon) {
        TransitEngine e = engine();
        List<NearbyRoute> out = new ArrayList<>();
        // The ids are global route ids.
        for (int id : feeds) {
            Route r = e.net.routes.get(id);
            if (r == null) continue;
            out.add(EngineObjects.nearbyRoute(e.routeAt(r, lat, lon)));
        }
        return out.toArray(new NearbyRoute[0]);
    }

    @Implementation
    protected TransitGroup[] getAllRoutes(boolean includeHidden) {
        TransitEngine e = engine();
        List<TransitGroup> out = new ArrayList<>();
        for (TransitNetwork.Feed f : e.net.feeds.values()) {
            Map<Integer, List<Route>> byMode = new LinkedHashMap<>();
            for (Route r : e.net.routes.values()) {
                if (r.feed != f.id || (!includeHidden && !e.modeShown(r.feed, r.mode))) continue;
                byMode.computeIfAbsent(r.mode, k -> new ArrayList<>()).add(r);
            }
            for (Map.Entry<Integer, List<Route>> m : byMode.entrySet()) {
                TransitNetwork.Mode mode = e.net.modes.get(m.getKey());
                out.add(new TransitGroup(f.name, mode != null ? mode.name : "", EngineObjects.routes(m.getValue())));
            }
        }
        return out.toArray(new TransitGroup[0]);
    }

    @Implementation
    protected SearchResults searchRoutes(String query) {
        List<Route> routes = engine().searchRoutes(query);
        return new SearchResults(EngineObjects.routes(routes), new Placemark[0], new Placemark[0], new Placemark[0]);
    }

    @Implementation
    protected SearchResults searchStop(String query, int feedId) {
        TransitEngine e = engine();
        String q = TransitEngine.fold(query);
        List<StopInfo> stops = e.searchStops(query, feedId);
        Placemark[] placemarks = new Placemark[stops.size()];
        for (int i = 0; i < placemarks.length; i++) {
            StopInfo s = stops.get(i);
            boolean code = TransitEngine.isCodeMatch(s, q);
            float probability = code ? 1f : TransitEngine.fold(s.name).startsWith(q) ? 0.8f : 0.5f;
            placemarks[i] = EngineObjects.stopPlacemark(s, code, probability);
        }
        List<Placemark> favorites = new ArrayList<>();
        for (TransitEngine.PlacemarkRec p : e.favorites()) {
            if (TransitEngine.fold(p.favoriteName).contains(q) || TransitEngine.fold(p.name).contains(q)) favorites.add(EngineObjects.placemark(p));
        }
        List<Placemark> recents = new ArrayList<>();
        for (TransitEngine.PlacemarkRec p : e.recents(0, 0)) {
            if (TransitEngine.fold(p.name).contains(q)) recents.add(EngineObjects.placemark(p));
        }
        return new SearchResults(EngineObjects.routes(e.searchRoutes(query)), favorites.toArray(new Placemark[0]),
                recents.toArray(new Placemark[0]), placemarks);
    }

    @Implementation
    protected SearchResults getSearchHistoryForLocation(double latitude, double longitude) {
        TransitEngine e = engine();
        List<Placemark> favorites = new ArrayList<>();
        for (TransitEngine.PlacemarkRec p : e.favorites()) favorites.add(EngineObjects.placemark(p));
        List<Placemark> recents = new ArrayList<>();
        for (TransitEngine.PlacemarkRec p : e.recents(latitude, longitude)) recents.add(EngineObjects.placemark(p));
        List<Route> favRoutes = new ArrayList<>();
        for (int id : e.favoriteRoutes) {
            Route r = e.net.routes.get(id);
            if (r != null) favRoutes.add(r);
        }
        // Around a real point, the closest stops are suggested too.
        List<Placemark> stops = new ArrayList<>();
        if (latitude != 0 || longitude != 0) {
            List<StopInfo> all = new ArrayList<>(e.net.stops.values());
            all.sort((a, b) -> Double.compare(TransitNetwork.distance(latitude, longitude, a.lat, a.lng),
                    TransitNetwork.distance(latitude, longitude, b.lat, b.lng)));
            for (StopInfo s : all) {
                if (stops.size() >= 3 || TransitNetwork.distance(latitude, longitude, s.lat, s.lng) > 500) break;
                stops.add(EngineObjects.stopPlacemark(s, false, 0.3f));
            }
        }
        // No favourite line: no routes at all (null), which the search offers as "browse all lines".
        return new SearchResults(favRoutes.isEmpty() ? null : EngineObjects.routes(favRoutes), favorites.toArray(new Placemark[0]),
                recents.toArray(new Placemark[0]), stops.toArray(new Placemark[0]));
    }

    @Implementation
    protected Stop[] getTileStops(double leftLon, double rightLon, double bottomLat, double topLat, float zoom) {
        TransitEngine e = engine();
        // Bus stops appear from zoom 15; stations (metro, train) from zoom 13.
        List<Stop> out = new ArrayList<>();
        for (StopInfo s : e.stopsIn(leftLon, rightLon, bottomLat, topLat)) {
            List<Route> routes = e.routesAt(s.id);
            if (routes.isEmpty()) continue;
            boolean station = false;
            for (Route r : routes) station |= r.mode != 1;
            if (zoom < (station ? 13 : 15)) continue;
            Route r = routes.get(0);
            Pattern p = r.patterns.get(0);
            out.add(EngineObjects.stop(p, e.net.indexOf(p, s.id), false));
        }
        return out.toArray(new Stop[0]);
    }

    @Implementation
    protected String getClosestStop(int feedId, double latitude, double longitude, int routeId) {
        StopInfo s = engine().closestStop(feedId, latitude, longitude, routeId);
        return s != null ? s.name : null;
    }

    @Implementation
    protected static boolean hasAnySavedDirection() {
        return !engine().favoriteRoutes.isEmpty();
    }

    // ------------------------------------------------------------------ placemarks

    @Implementation
    protected int newPlacemarkSelected(String name, String favoriteName, double latitude, double longitude, String address, String city, String neighborhood, String country, String country3Code, int feedId, int lineId, int typeRoute, boolean canBeDeleted, boolean override, String stopCode, String stopDestination, long pk) {
        // As the caller passes them: typeRoute is the favourite type, canBeDeleted whether the
        // point is a real location, override whether it matched a stop code, stopDestination
        // the image and pk the stop handle.
        TransitEngine.PlacemarkRec p = new TransitEngine.PlacemarkRec();
        p.name = name;
        p.favoriteName = favoriteName;
        p.lat = latitude;
        p.lng = longitude;
        p.address = address;
        p.city = city;
        p.neighborhood = neighborhood;
        p.country = country;
        p.countryCode = country3Code;
        p.feedId = feedId;
        p.routeId = lineId;
        p.favoriteType = typeRoute;
        p.matchStopCode = override;
        p.stopCode = stopCode;
        p.image = stopDestination;
        p.stopRef = pk;
        return engine().newPlacemark(p);
    }

    @Implementation
    protected void placemarkSelected(int placemarkId, String favoriteName, int type) {
        engine().selectPlacemark(placemarkId, favoriteName, type);
    }

    @Implementation
    protected void removePlacemark(int placemarkId) {
        engine().removePlacemark(placemarkId);
    }

    @Implementation
    protected int[] getLocationTypes() {
        // Every favourite type the engine can name, "none" (0) included; the dialog skips it.
        int n = Math.min(engine().net.locationTypes.size(), Placemark.FavoriteType.values().length);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = i;
        return out;
    }

    @Implementation
    protected String getLocationTypeName(int locationType) {
        List<String> names = engine().net.locationTypes;
        return locationType >= 0 && locationType < names.size() ? names.get(locationType) : null;
    }

    // ------------------------------------------------------------------ modes and sharing

    @Implementation
    protected TransitMode[] getTransitModes() {
        return EngineObjects.transitModes();
    }

    @Implementation
    protected void toggleTransitMode(int transitModeId, boolean isAdded, int feedId) {
        // As the options call it: the id of a group of getTransitModes() (an agency), and the
        // position of one of its modes, or -1 for the whole group.
        TransitEngine e = engine();
        List<Integer> modes = EngineObjects.feedModes(transitModeId);
        synchronized (e) {
            for (int i = 0; i < modes.size(); i++) {
                if (feedId != -1 && feedId != i) continue;
                String key = transitModeId + ":" + modes.get(i);
                if (isAdded) e.hiddenModes.remove(key);
                else e.hiddenModes.add(key);
            }
        }
    }

    @Implementation
    protected SharingSystem[] getSharingSystems() {
        return EngineObjects.sharingSystems();
    }

    @Implementation
    protected void toggleSharingSystem(int systemId, boolean isAdded) {
        TransitEngine e = engine();
        synchronized (e) {
            e.sharingEnabled.put(systemId, isAdded);
        }
        updateSharingSystems(false);
    }

    @Implementation
    protected void updateSharingSystems(boolean allCities) {
        // The station availability is local data; it comes back like a fetch would, on the main
        // looper through sendMessage(MapLayer[]).
        TransitEngine e = engine();
        e.onMain(() -> TransitLib.sendMessage(EngineObjects.mapLayers()));
    }

    @Implementation
    protected void initMapOverlays() {
        engine().overlaysReady = true;
    }

    @Implementation
    protected MapLayerRenderer renderTile(int x, int y, float zoom) {
        return TileRenderer.render(engine(), x, y, zoom);
    }

    // ------------------------------------------------------------------ alerts, banners, misc

    @Implementation
    protected boolean hasServiceAlerts() {
        return !engine().activeAlerts().isEmpty();
    }

    @Implementation
    protected static void updateBanners() {
        TransitEngine e = engine();
        List<TransitNetwork.Alert> global = new ArrayList<>();
        // The network's alerts concern its own region only.
        if (e.inSupportedRegion()) for (TransitNetwork.Alert a : e.activeAlerts()) if (a.routes.length == 0) global.add(a);
        RideSession ride = RideSession.active();
        boolean inFlagship = e.inFlagship();
        e.onMain(() -> {
            if (!global.isEmpty() && !e.globalAlertsRead) {
                TransitLib.onGlobalAlertsReceived(EngineObjects.alert(global.get(0)), global.size());
            } else {
                sendBannerList(ride, inFlagship);
            }
        });
    }

    /** The engine's banner list: the ride's banner while riding; the app adds the flagship one. */
    private static void sendBannerList(RideSession ride, boolean inFlagship) {
        List<Banner> banners = new ArrayList<>();
        if (ride != null && ride.bannerText() != null) {
            banners.add(EngineObjects.banner(2, ride.bannerText(), null, null, 0xFF1E88E5));
        }
        TransitLib.onBannerChanged(banners.toArray(new Banner[0]), inFlagship);
    }

    @Implementation
    protected LegalItem[] getLegalInfos() {
        TransitEngine e = engine();
        List<LegalItem> out = new ArrayList<>();
        for (TransitNetwork.Feed f : e.net.feeds.values()) out.add(new LegalItem(f.name, f.license, f.licenseUrl, f.updated));
        return out.toArray(new LegalItem[0]);
    }

    private static int jokeIndex;

    @Implementation
    protected Joke getOneJoke() {
        List<TransitNetwork.JokeInfo> jokes = engine().net.jokes;
        if (jokes.isEmpty()) return null;
        TransitNetwork.JokeInfo j = jokes.get(jokeIndex++ % jokes.size());
        return new Joke(j.title, j.text, j.attribution, j.attribution, j.url);
    }

    @Implementation
    protected int getRidingModeAlarmOffset() {
        return engine().ridingAlarmOffset;
    }

    @Implementation
    protected int[] getLocalFeedIds() {
        TransitEngine e = engine();
        int[] out = new int[e.net.feeds.size()];
        int i = 0;
        for (int id : e.net.feeds.keySet()) out[i++] = id;
        return out;
    }

    @Implementation
    protected void voteForUnsupportedRegion(String email, String name, String voteName, TransitLib.VoteListener listener) {
        // The vote is kept with the engine's data instead of being sent to a server.
        TransitEngine e = engine();
        double[] p = e.searchPoint();
        String vote = String.format(Locale.US, "%s|%s|%s|%s", email, name, voteName,
                p != null ? String.format(Locale.US, "%.4f,%.4f", p[0], p[1]) : "");
        boolean saved;
        synchronized (e) {
            e.votes.add(vote);
            StringBuilder sb = new StringBuilder();
            for (String v : e.votes) sb.append(v).append('\n');
            saved = e.writeDoc("region_votes.txt", sb.toString());
        }
        if (listener != null) e.onMain(() -> listener.onVoteSaved(saved));
    }

    @Implementation
    protected boolean sendDebugInfo() {
        // Written beside the engine's data rather than uploaded.
        return engine().writeDoc("debug_info.txt", engine().debugInfo());
    }

    @Implementation
    protected static void addAgencyInteraction(int feedId) {
        engine().addAgencyInteraction(feedId);
    }

    @Implementation
    protected static String getRecentAgencyInteractions() {
        TransitEngine e = engine();
        StringBuilder sb = new StringBuilder();
        synchronized (e) {
            for (int feed : e.agencyInteractions) {
                TransitNetwork.Feed f = e.net.feeds.get(feed);
                if (f == null) continue;
                if (sb.length() > 0) sb.append('|');
                sb.append(f.shortName);
            }
        }
        return sb.toString();
    }

    @Implementation
    protected static void setSpeechMuted(boolean muted) {
        engine().speechMuted = muted;
    }

    @Implementation
    protected static boolean isSpeechMuted() {
        return engine().speechMuted;
    }

    @Implementation
    protected static String getSpeechStringSettings() {
        TransitEngine e = engine();
        return (e.speechMuted ? "muted" : "spoken") + "|" + e.lang;
    }

    @Implementation
    protected static boolean isExperimentActivated(String experimentName) {
        return engine().net.experiments.contains(experimentName);
    }

    @Implementation
    protected static long getSocketDataUsage() {
        // The stand-in opens no socket.
        return 0;
    }

    // ------------------------------------------------------------------ images

    @Implementation
    protected void getImage(String url, int size, boolean rounded, TransitLib.ImageListener listener) {
        // The engine makes its images on its own schedule and answers on the main looper.
        TransitEngine e = engine();
        e.onMain(() -> {
            String path = ImageFactory.imageFile(e, url, size, rounded);
            if (listener != null) listener.imageDownloaded(path);
        });
    }

    @Implementation
    protected static String buildImageSmartString(String url, String placeholder) {
        // The markup RichTextUtils shows as an inline image, with its text until it is loaded.
        return "<img name=\"" + attr(url) + "\" alt=\"" + attr(placeholder) + "\"/>";
    }

    private static String attr(String s) {
        return s == null ? "" : s.replace("\"", "'").replace("<", "").replace(">", "");
    }

    /** Draws the images the engine would download: route badges, mode and system icons. */
    static final class ImageFactory {
        static String imageFile(TransitEngine e, String name, int size, boolean rounded) {
            if (name == null || name.isEmpty()) return null;
            // A size of 0 or less (-2 for map-layer and automatic images) asks for no fixed
            // size: the image comes at its natural size.
            if (size <= 0) size = 48;
            String dir = e.cachePath != null ? e.cachePath : System.getProperty("java.io.tmpdir");
            File f = new File(new File(dir, "engine-images"), name.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + size + (rounded ? "_r" : "") + ".png");
            if (f.exists()) return f.getAbsolutePath();
            try {
                f.getParentFile().mkdirs();
                Bitmap b = draw(e, name, size, rounded);
                try (FileOutputStream out = new FileOutputStream(f)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return f.getAbsolutePath();
            } catch (Exception ex) {
                return null;
            }
        }

        static Bitmap draw(TransitEngine e, String name, int size, boolean rounded) {
            String label;
            int bg, fg;
            Route route = null;
            if (name.startsWith("route-")) {
                try {
                    route = e.net.routes.get(Integer.parseInt(name.substring(6)));
                } catch (NumberFormatException ignored) {
                }
            }
            if (route != null) {
                label = route.shortName;
                bg = TransitNetwork.parseColor(route.color);
                fg = TransitNetwork.parseColor(route.textColor);
            } else {
                TransitNetwork.Mode mode = null;
                for (TransitNetwork.Mode m : e.net.modes.values()) if (name.equals(m.image)) mode = m;
                TransitNetwork.Sharing sharing = null;
                for (TransitNetwork.Sharing s : e.net.sharing) if (name.equals(s.icon)) sharing = s;
                if (mode != null) {
                    label = mode.name.substring(0, 1);
                    bg = 0xFF455A64;
                } else if (sharing != null) {
                    label = sharing.name.substring(0, 1);
                    bg = TransitNetwork.parseColor(sharing.color);
                } else {
                    String clean = name.replaceAll("^[a-z]+-", "");
                    label = clean.isEmpty() ? "?" : clean.substring(0, 1).toUpperCase(Locale.ROOT);
                    bg = 0xFF757575;
                }
                fg = Color.WHITE;
            }
            int width = route != null && label.length() > 2 ? (int) (size * 1.5f) : size;
            Bitmap b = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(bg);
            float radius = rounded || route == null ? size / 2f : size * 0.2f;
            c.drawRoundRect(new RectF(0, 0, width, size), radius, radius, p);
            p.setColor(fg);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(size * (label.length() > 2 ? 0.42f : 0.55f));
            Paint.FontMetrics fm = p.getFontMetrics();
            c.drawText(label, width / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, p);
            return b;
        }
    }
}
