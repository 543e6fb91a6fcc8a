// Stand-in for the outside HTTP services the app calls: its own API (place search and details,
// avatars and badges, the Everyride booking proxy), the bike-share proxies (PBSC, 8D), the
// car-share sites at the fixed hosts its code names (reservauto, Evo, Pogo) and Facebook's Graph
// API, which names the account of a Facebook sign-in. One local HTTP server
// on the port of the configured endpoint; its data is services.json beside this file.
package com.calvalio.CTPM.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves every request from its data and the state it keeps in memory (members signed up,
 * purchases, unlock codes, rentals, bookings); nothing is answered the same way whatever is asked.
 * {@link #start(int)} starts it, {@link #routeHosts()} sends the code's fixed hosts to it,
 * {@link #reset()} forgets the state, {@link #stop()} ends it.
 */
public final class ServiceServer {
    static final Random RANDOM = new SecureRandom();

    /** The data file, as read. */
    public final JSONObject data;
    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private AutoCloseable routes;
    /** The bike-share and car-share services, with their state. */
    public BikeShare bikes;
    public CarShare cars;

    /** One request as received. */
    public static final class Request {
        public final String method, host, path, query, body;
        final Map<String, List<String>> headers;

        Request(String method, String host, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        /** The query's parameters, decoded. */
        public Map<String, String> params() {
            return form(query);
        }

        /** The user name and password of a basic authorization, or null. */
        String[] basic() {
            String value = header("Authorization");
            if (value == null || !value.startsWith("Basic ")) return null;
            String pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
        }

        String cookie(String name) {
            String value = header("Cookie");
            if (value != null)
                for (String part : value.split(";")) {
                    String[] pair = part.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) return pair[1];
                }
            return null;
        }
    }

    /** One answer: status, content type, body and extra headers (name, value, ...). */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        final String[] headers;

        Answer(int status, String type, byte[] body, String... headers) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.headers = headers;
        }
    }

    private ServiceServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try (InputStream in = ServiceServer.class.getResourceAsStream("services.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        reset();
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1 at the port. Another process may hold the port, and one whose
     * tests start and stop it in turn leaves it free only for moments, so binding is retried every
     * 50 ms for 30 s.
     */
    public static ServiceServer start(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ServiceServer(port);
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Sends the requests to the fixed hosts of the data file ("hosts") here; stop() ends that. */
    public synchronized void routeHosts() throws Exception {
        List<String> hosts = new ArrayList<>();
        JSONArray names = data.getJSONArray("hosts");
        for (int i = 0; i < names.length(); i++) hosts.add(names.getString(i));
        routes = HostRoutes.route(http.getAddress(), hosts);
    }

    /** Forgets every change since the start: members, purchases, codes, bookings; new keys. */
    public synchronized void reset() throws Exception {
        bikes = new BikeShare(data);
        cars = new CarShare(data);
        requests.clear();
    }

    public void stop() throws Exception {
        if (routes != null) routes.close();
        http.stop(0);
    }

    /** The last request of this method to a path ending with the suffix, or null. */
    public Request last(String method, String pathSuffix) {
        Request found = null;
        for (Request r : requests) if (r.method.equals(method) && r.path.endsWith(pathSuffix)) found = r;
        return found;
    }

    private void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request request = new Request(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    exchange.getRequestURI().getPath().replaceAll("/{2,}", "/"), exchange.getRequestURI().getRawQuery(),
                    body, exchange.getRequestHeaders());
            requests.add(request);
            Answer answer;
            try {
                synchronized (this) {
                    answer = answer(request);
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = text(400, "text/plain", String.valueOf(e));
            }
            for (int i = 0; i + 1 < answer.headers.length; i += 2)
                exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
            if (answer.type != null) exchange.getResponseHeaders().add("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(answer.body);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Answer answer(Request r) throws Exception {
        String path = r.path;
        Answer page = cars.accountPage(r);
        if (page != null) return page;
        if (path.equals("/proxies/googleapis/place/autocomplete")) return autocomplete(r);
        if (path.equals("/proxies/googleapis/place/details")) return details(r);
        if (r.host.equals("graph.facebook.com") && path.endsWith("/me")) return facebookMe(r);
        if (path.startsWith("/live/avatars/")) return image(path.substring(14), 96);
        if (path.startsWith("/social/badge/"))
            return image(path.substring(14), (int) Math.round(24 * Double.parseDouble(r.params().get("scale").replace(',', '.'))));
        int proxies = path.indexOf("/proxies/");
        if (proxies >= 0) {
            String[] parts = path.substring(proxies + 9).split("/", 3);
            if (parts[0].equals("everyride")) return cars.everyride(parts[1], r);
            if (parts[0].equals("pbsc")) return bikes.pbsc(parts[1], parts[2], r);
            if (parts[0].equals("8d")) return bikes.eightD(parts[1], parts[2], r);
        }
        if (path.startsWith("/rest/8/v1/")) return cars.pogo(path.substring(11), r);
        if (path.endsWith("/frontofficeservice.asmx")) return cars.evo(r);
        if (path.startsWith("/Scripts/") || path.startsWith("/Account/")) return cars.reservauto(path, r);
        return empty(404);
    }

    // ---- places ----

    /** Places whose words start with every word of the input; those within the radius of the location first, nearest first. */
    private Answer autocomplete(Request r) throws Exception {
        Map<String, String> q = r.params();
        String input = q.get("input");
        if (input == null || input.trim().isEmpty())
            return json(200, new JSONObject().put("status", "INVALID_REQUEST").put("predictions", new JSONArray()));
        List<JSONObject> found = new ArrayList<>();
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            List<String> words = List.of(fold(String.join(" ", terms(place))).split("[^\\p{L}\\p{N}]+"));
            boolean all = true;
            for (String w : fold(input).split("[^\\p{L}\\p{N}]+"))
                if (!w.isEmpty() && words.stream().noneMatch(x -> x.startsWith(w))) all = false;
            if (all) found.add(place);
        }
        if (q.get("location") != null) {
            String[] ll = q.get("location").split(",");
            double[] at = {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
            double radius = Double.parseDouble(q.get("radius"));
            Map<JSONObject, Double> away = new IdentityHashMap<>();
            for (JSONObject place : found) away.put(place, meters(at, place));
            found.sort((a, b) -> {
                double da = away.get(a), db = away.get(b);
                boolean ia = da <= radius, ib = db <= radius;
                return ia != ib ? (ia ? -1 : 1) : Double.compare(da, db);
            });
        }
        JSONArray predictions = new JSONArray();
        for (JSONObject place : found) {
            JSONArray terms = new JSONArray();
            for (String t : terms(place)) terms.put(new JSONObject().put("value", t));
            // Each prediction has only place_id and terms, and each term only a value, where
            // Places Autocomplete also gives a description and the offset of each term.
            predictions.put(new JSONObject().put("place_id", place.getString("id")).put("terms", terms));
        }
        return json(200, new JSONObject().put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK").put("predictions", predictions));
    }

    /** The location of the place whose id the request gives. */
    private Answer details(Request r) throws Exception {
        // An unknown or missing placeid leaves place null and the request ends as a 400 plain-text
        // error, where Places Details answers 200 with a status field; a found place's result also
        // carries no status here.
        JSONObject place = find(data.getJSONArray("places"), "id", r.params().get("placeid"));
        JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
        return json(200, new JSONObject().put("result", new JSONObject().put("geometry", new JSONObject().put("location", location))));
    }

    /** A place's terms: its name (when it has one) or street number, then the street, then the city. */
    private List<String> terms(JSONObject place) throws Exception {
        List<String> terms = new ArrayList<>();
        String street = place.getString("street");
        if (place.has("name")) {
            terms.add(place.getString("name"));
            terms.add(place.getString("number") + " " + street);
        } else {
            terms.add(place.getString("number"));
            terms.add(street);
        }
        terms.add(data.getString("city"));
        return terms;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static double meters(double[] from, JSONObject place) throws Exception {
        double lat = Math.toRadians(place.getDouble("lat")), lat0 = Math.toRadians(from[0]);
        double dLat = lat - lat0, dLng = Math.toRadians(place.getDouble("lng") - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat) * Math.cos(lat0) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- Facebook's Graph API ----

    /** The fields asked for of the Facebook account whose access token the request carries. */
    private Answer facebookMe(Request r) throws Exception {
        Map<String, String> q = r.params();
        JSONObject account = find(data.getJSONArray("facebook"), "token", q.get("access_token"));
        // An unknown token gives 400 with an empty object, where the Graph API gives 400 with an
        // error object in the body.
        if (account == null) return empty(400);
        JSONObject me = new JSONObject();
        // Without a fields parameter this throws and the answer is a 400 plain-text error, where
        // the Graph API answers /me with the id and name.
        for (String field : q.get("fields").split(",")) if (account.has(field)) me.put(field, account.get(field));
        return json(200, me);
    }

    // ---- images ----

    private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xE53935, 0x8E24AA, 0xFB8C00, 0x00897B};

    /** A square PNG of the given size in one solid colour, chosen by the id. */
    private static Answer image(String id, int size) throws Exception {
        int rgb = COLOURS[Math.floorMod(id.hashCode(), COLOURS.length)];
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Answer(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws Exception {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.write(ByteBuffer.allocate(4).putInt(content.length).array());
        out.write(name);
        out.write(content);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers of the services ----

    static Answer json(int status, Object body, String... headers) {
        return text(status, "application/json; charset=utf-8", body.toString(), headers);
    }

    static Answer text(int status, String type, String body, String... headers) {
        return new Answer(status, type, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** An answer of this status whose body (an empty object) the app does not read. */
    static Answer empty(int status) {
        return json(status, new JSONObject());
    }

    /** The time in the pattern, in the zone (null: this machine's). */
    static String time(String pattern, String zone, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (zone != null) format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(time));
    }

    /** A new session token, kept in the sessions under the scope for the member. */
    static String token(Map<String, JSONObject> sessions, String scope, JSONObject member) {
        String token = new BigInteger(64, RANDOM).toString(36);
        sessions.put(scope + "/" + token, member);
        return token;
    }

    /** The first object of the list whose value under the key is this one, ignoring case; or null. */
    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (String.valueOf(list.getJSONObject(i).get(key)).equalsIgnoreCase(value)) return list.getJSONObject(i);
        return null;
    }

    /** Decodes "a=1&b=2" (a query or a form body); null gives no parameters. */
    static Map<String, String> form(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty())
                    out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return out;
    }

    /** The data of the sharing layer with this id, or null. */
    static JSONObject layer(JSONObject data, String id) throws Exception {
        return data.getJSONObject("layers").optJSONObject(id);
    }

    /** The ids of the layers of the given services. */
    static List<String> layersOf(JSONObject data, String... services) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONObject layers = data.getJSONObject("layers");
        for (String id : layers.keySet())
            if (List.of(services).contains(layers.getJSONObject(id).getString("service"))) ids.add(id);
        return ids;
    }
}
