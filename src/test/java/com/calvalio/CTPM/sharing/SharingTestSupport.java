package com.calvalio.CTPM.sharing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCellItem;
import com.calvalio.CTPM.model.cpp.MapLayerCondition;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.URI;
import java.util.Arrays;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the sharing tests: a local HTTP server on 127.0.0.1 that plays the sharing
 * services' APIs, the app's endpoints pointed at it, and the main screen started at a position in
 * the sample network.
 */
class SharingTestSupport {
    /** Central Station East bike station of the sample network, and a point next to it. */
    static final double STATION_LAT = 45.501, STATION_LNG = -73.565;

    /** One answer of the local server. */
    static final class Answer {
        final int status;
        final String body;
        final String[] headers;

        Answer(int status, String body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    /** One request the local server received. */
    static final class Request {
        final String method, path, query, body;
        final Map<String, List<String>> headers;

        Request(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            return null;
        }
    }

    interface Route {
        Answer answer(Request request);
    }

    final HttpServer server;
    final String base;
    final Map<String, Route> routes = new ConcurrentHashMap<>();
    final List<Request> requests = new CopyOnWriteArrayList<>();

    SharingTestSupport() throws Exception {
        this(0);
    }

    private SharingTestSupport(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * A server on the api endpoint of the app's configuration (http://127.0.0.1:8080/), for the
     * services whose URLs are fixed from that setting when their class loads. Another run may
     * hold the port for a moment, so binding is retried for a while.
     */
    static SharingTestSupport onConfiguredEndpoint() throws Exception {
        setStatic(TransitLib.class, "apiEndpoint", null);
        URI endpoint = URI.create(TransitLib.getApiEndpoint());
        for (int i = 0; ; i++) {
            try {
                return new SharingTestSupport(endpoint.getPort());
            } catch (BindException e) {
                if (i == 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    /**
     * Sends the requests the code makes to the given fixed hosts to this server instead: a proxy
     * on 127.0.0.1 accepts the tunnels to them and ends their TLS with a certificate made for
     * this run, which the connections trust. The returned handle puts the JVM's proxy and TLS
     * settings back.
     */
    AutoCloseable takeOverHosts(String... hosts) throws Exception {
        return com.calvalio.CTPM.server.HostRoutes.route(server.getAddress(), Arrays.asList(hosts));
    }

    /** Answers "METHOD /path" (path without query) with the route. */
    void on(String methodAndPath, Route route) {
        routes.put(methodAndPath, route);
    }

    void on(String methodAndPath, int status, String body, String... headers) {
        on(methodAndPath, r -> new Answer(status, body, headers));
    }

    Request last(String methodAndPath) {
        Request found = null;
        for (Request r : requests) if ((r.method + " " + r.path).equals(methodAndPath)) found = r;
        return found;
    }

    private void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body.toString("UTF-8"), exchange.getRequestHeaders());
            requests.add(request);
            Route route = routes.get(request.method + " " + request.path);
            Answer answer = route != null ? route.answer(request) : new Answer(404, "{}");
            for (int i = 0; i + 1 < answer.headers.length; i += 2)
                exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    void stop() {
        server.stop(0);
    }

    /**
     * Points the app's secure api endpoint at the local server. The proxies of the bike-share services
     * use the configured secure endpoint only when it is a staging one, so the secure endpoint
     * gets a staging path on this server.
     */
    void pointEndpointsHere() throws Exception {
        setStatic(TransitLib.class, "secureApiEndpoint", base + "staging/");
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Drops the process-wide service singletons: each test has a new application, and a singleton
     * made in an earlier test would still hold that test's preferences.
     */
    static void resetSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) setStatic(type, "instance", null);
    }

    /** Starts the main screen with the device at the given position. */
    static TransitActivity startActivity(double lat, double lng) throws Exception {
        // An engine as a new process finds it, whatever an earlier test left in it.
        com.calvalio.CTPM.shadows.TransitEngine.reset();
        // The engine's clock stands at noon on Wednesday 16 December 2026 (Toronto), so the nearby
        // list does not depend on the time of day.
        com.calvalio.CTPM.shadows.TransitEngine.pinnedNow = 1797440400L;
        // Frames come with the clock (Robolectric resets this after each test), so an endless
        // animation, such as the nearby pager's pagination hint, cannot keep the looper busy.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        com.facebook.FacebookSdk.setApplicationId("0");
        com.facebook.FacebookSdk.sdkInitialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(lat, lng));
        TransitActivity activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(lm).simulateLocation(location(lat, lng));
            idle(100);
        }
        return activity;
    }

    static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Lets background work run for a moment, then the main looper. */
    static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis / 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, while background tasks work, until the condition holds (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** A map layer of the given service, as the engine sends them, with one station. */
    static MapLayer layer(int id, String serviceId, MapLayerPlacemark placemark) {
        return new MapLayer(id, "Alder Bikes", serviceId, new MapLayerPlacemark[]{placemark}, 60, 13, 11, 0,
                0xFF6CB33F, null, null, null);
    }

    /** A placemark at the given place carrying the given actions (no conditions). */
    static MapLayerPlacemark placemark(String id, String name, double lat, double lng, String... actionIds) {
        return car(id, name, lat, lng, null, 0, actionIds);
    }

    /** A vehicle placemark of the given model, available until the given time. */
    static MapLayerPlacemark car(String id, String name, double lat, double lng, String modelId, long until, String... actionIds) {
        MapLayerAction[] actions = new MapLayerAction[actionIds.length];
        for (int i = 0; i < actionIds.length; i++)
            actions[i] = new MapLayerAction(actionIds[i], actionIds[i], null, "", new MapLayerCondition[0]);
        return new MapLayerPlacemark(id, name, lat, lng, name, "", 0.5, "sharing-bike", 0xFF6CB33F, 0xFFFFFFFF,
                1.0, 0xFFFFFFFF, 0, 0, "level|pin", "alder", id, modelId, until, actions, "sharing-bike", new MapLayerCellItem[0]);
    }
}
