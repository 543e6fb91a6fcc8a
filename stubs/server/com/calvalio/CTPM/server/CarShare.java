// Stand-in for the car-share services: the reservauto.net site of the Communauto family (sign-in
// page, Login.asp, ReservationAdd/Modify/List.asp), Evo's SOAP front office, Pogo's reservation API
// and the Everyride booking proxy of the app's API, for the car-share layers of services.json.
// Sessions and bookings, per member, are kept in memory.
package com.calvalio.CTPM.server;

import static com.calvalio.CTPM.server.ServiceServer.empty;
import static com.calvalio.CTPM.server.ServiceServer.find;
import static com.calvalio.CTPM.server.ServiceServer.form;
import static com.calvalio.CTPM.server.ServiceServer.json;
import static com.calvalio.CTPM.server.ServiceServer.layer;
import static com.calvalio.CTPM.server.ServiceServer.text;
import static com.calvalio.CTPM.server.ServiceServer.time;
import static com.calvalio.CTPM.server.ServiceServer.token;

import com.calvalio.CTPM.server.ServiceServer.Answer;
import com.calvalio.CTPM.server.ServiceServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CarShare {
    /** A booking: service ("reservauto", "evo", "everyride", "pogo"), layer, member's login, car, id, start and end. */
    public static final class Booking {
        public final String service, layer, member, car, id;
        public final long start, end;

        Booking(String service, String layer, String member, String car, String id, long start, long end) throws Exception {
            this.service = service;
            this.layer = layer;
            this.member = member;
            this.car = car;
            this.id = id;
            this.start = start;
            this.end = end;
        }
    }

    private static final String[] RESERVAUTO = {"communauto", "vrtucar", "carsharehfx", "communauto-paris"};
    public final List<Booking> bookings = new ArrayList<>();
    private final JSONObject data;
    /** Signed-in members by session token (reservauto cookie, Evo user token). */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** Pogo reservation requests and offers: id to car id. */
    private final Map<String, String> requests = new HashMap<>(), offers = new HashMap<>();
    private int nextId = 9000;

    CarShare(JSONObject data) {
        this.data = data;
    }

    /** The member of a layer of these services with this login and password, with its layer id under "layer". */
    private JSONObject member(String login, String password, String... services) throws Exception {
        for (String id : ServiceServer.layersOf(data, services)) {
            JSONArray members = layer(data, id).getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                if (m.getString("login").equalsIgnoreCase(login.trim()) && m.getString("password").equals(password))
                    return new JSONObject(m.toString()).put("layer", id);
            }
        }
        return null;
    }

    private JSONObject car(String layerId, String carId) throws Exception {
        return find(layer(data, layerId).getJSONArray("cars"), "id", carId);
    }

    /**
     * Books the car of the layer for the member, unless another member's booking holds it in that
     * time (null then); the member's own booking that holds it is given again.
     */
    private Booking book(String service, JSONObject m, JSONObject car, long start, long end) throws Exception {
        if (car == null || end <= start) return null;
        for (Booking b : bookings)
            if (b.layer.equals(m.getString("layer")) && b.car.equals(car.getString("id")) && b.start < end && start < b.end)
                return b.member.equals(m.getString("login")) ? b : null;
        Booking booking = new Booking(service, m.getString("layer"), m.getString("login"), car.getString("id"), String.valueOf(nextId++), start, end);
        bookings.add(booking);
        return booking;
    }

    private List<Booking> live(String service, JSONObject m) throws Exception {
        List<Booking> out = new ArrayList<>();
        for (Booking b : bookings)
            if (b.service.equals(service) && b.member.equals(m.getString("login")) && b.layer.equals(m.getString("layer")) && b.end > System.currentTimeMillis()) out.add(b);
        return out;
    }

    private Booking remove(String service, JSONObject m, String bookingId, String carId) throws Exception {
        for (Booking b : live(service, m))
            if (b.id.equals(bookingId) || b.car.equals(carId)) {
                bookings.remove(b);
                return b;
            }
        return null;
    }

    // ---- reservauto.net and its account pages ----

    /** The page at a layer's account URL: a form that signs in on the reservauto site; null for other URLs. */
    Answer accountPage(Request r) throws Exception {
        JSONObject layers = data.getJSONObject("layers");
        for (String id : layers.keySet())
            if (("https://" + r.host + r.path).equals(layers.getJSONObject(id).optString("accountUrl"))) return signInForm("");
        return null;
    }

    private static Answer signInForm(String message, String... headers) throws Exception {
        return text(200, "text/html; charset=utf-8", "<html><body><p>" + message + "</p>"
                + "<form method=\"post\" action=\"https://www.reservauto.net/Account/SignIn\">"
                + "<input name=\"login\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>", headers);
    }

    Answer reservauto(String path, Request r) throws Exception {
        JSONObject me = sessions.get("reservauto/" + r.cookie("SID"));
        if (path.equals("/Account/SignIn")) {
            Map<String, String> f = form(r.body);
            JSONObject m = member(f.get("login"), f.get("password"), RESERVAUTO);
            if (m == null) return signInForm("The e-mail address or password is wrong.", "Set-Cookie", "SID=; Max-Age=0; Path=/");
            return new Answer(302, null, new byte[0], "Location", "https://www.reservauto.net/Account/Home", "Set-Cookie", "SID=" + token(sessions, "reservauto", m) + "; Path=/");
        }
        if (me == null) return empty(401);
        if (path.equals("/Account/Home")) return text(200, "text/html; charset=utf-8", "<html><body>Signed in as " + me.optString("name") + "</body></html>");
        Map<String, String> q = r.params();
        if (path.endsWith("/Mobile/Login.asp")) return json(200, new JSONObject().put("data", new JSONObject()));
        if (path.endsWith("/ReservationAdd.asp")) {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            long start = format.parse(q.get("StartDate") + " " + q.get("StartTime")).getTime();
            long end = format.parse(q.get("EndDate") + " " + q.get("EndTime")).getTime();
            Booking b = book("reservauto", me, car(me.getString("layer"), q.get("CarID")), start, end);
            return json(200, new JSONObject().put("data", new JSONObject().put("ReservationID", b != null ? b.id : "0")));
        }
        if (path.endsWith("/ReservationModify.asp")) {
            Booking b = remove("reservauto", me, q.get("ReservationID"), null);
            return json(200, new JSONObject().put("data", new JSONObject().put("Error", b != null ? 0 : 1)));
        }
        if (path.endsWith("/ReservationList.asp")) {
            JSONArray list = new JSONArray();
            for (Booking b : live("reservauto", me)) {
                JSONObject car = car(b.layer, b.car);
                list.put(new JSONObject().put("ReservationID", b.id).put("Latitude", car.getDouble("lat"))
                        .put("Longitude", car.getDouble("lng")).put("StartDate", time("yyyy/M/d HH:mm:ss", null, b.start))
                        .put("EndDate", time("yyyy/M/d HH:mm:ss", null, b.end)));
            }
            return json(200, new JSONObject().put("data", list));
        }
        return empty(404);
    }

    // ---- Evo ----

    Answer evo(Request r) throws Exception {
        Matcher op = Pattern.compile("<(ValidateLogin|CreateBooking|CancelBooking|CurrentBooking)[\\s>]").matcher(r.body);
        op.find();
        String name = op.group(1);
        if (name.equals("ValidateLogin")) {
            JSONObject m = member(element(r.body, "login"), element(r.body, "password"), "evo");
            return soapAnswer(name, m == null ? "<Success>false</Success>"
                    : "<Success>true</Success><Content><UserToken>" + token(sessions, "evo", m) + "</UserToken><UserId>" + m.getString("id") + "</UserId></Content>");
        }
        JSONObject me = sessions.get("evo/" + element(r.body, "userToken"));
        if (me == null || !me.getString("id").equals(element(r.body, "userId")))
            return soapAnswer(name, "<Success>false</Success>");
        boolean ok;
        if (name.equals("CreateBooking")) {
            long now = System.currentTimeMillis();
            ok = book("evo", me, car(me.getString("layer"), element(r.body, "vehicleId")), now, now + 30 * 60000L) != null;
        } else if (name.equals("CancelBooking")) {
            ok = remove("evo", me, null, element(r.body, "vehicleId")) != null;
        } else {
            String current = "";
            for (Booking b : live("evo", me)) {
                JSONObject car = car(b.layer, b.car);
                current = "<CurrentBooking><Vehicule><Id>" + b.car + "</Id><LicensePlate>" + car.getString("plate") + "</LicensePlate><Position><Lat>"
                        + car.getDouble("lat") + "</Lat><Lon>" + car.getDouble("lng") + "</Lon></Position></Vehicule><Date>"
                        + time("yyyy-MM-dd'T'HH:mm:ss", null, b.end) + "</Date></CurrentBooking>";
            }
            return soapAnswer(name, current);
        }
        return soapAnswer(name, "<Success>" + ok + "</Success>");
    }

    private static String element(String xml, String name) throws Exception {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private static Answer soapAnswer(String operation, String content) throws Exception {
        return text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + content + "</" + operation + "Result></"
                + operation + "Response></soap:Body></soap:Envelope>");
    }

    // ---- Everyride booking proxy (api endpoint) ----

    Answer everyride(String operation, Request r) throws Exception {
        JSONObject asked = new JSONObject(r.body).getJSONObject("data");
        // The sign-in and the list name the provider; a booking and its cancel name the car's model.
        JSONObject vehicle = asked.has("vehicle") ? asked.getJSONObject("vehicle")
                : asked.has("booking") ? asked.getJSONObject("booking").getJSONObject("vehicle") : null;
        JSONObject m = null;
        for (String id : ServiceServer.layersOf(data, "twist", "enjoy"))
            if (vehicle == null ? layer(data, id).getString("provider").equals(asked.getString("providerID"))
                    : find(layer(data, id).getJSONArray("cars"), "model", vehicle.getString("providerID")) != null)
                m = member(asked.optString("username"), asked.optString("password"), layer(data, id).getString("service"));
        if (m == null) return json(200, new JSONObject().put("status", "error").put("data", new JSONObject().put("code", "3")));
        switch (operation) {
            case "getBookings": {
                JSONArray list = new JSONArray();
                for (Booking b : live("everyride", m)) {
                    JSONObject car = car(b.layer, b.car);
                    list.put(new JSONObject().put("bookingID", b.id).put("dateEnd", time("yyyy-MM-dd HH:mm:ss", "Europe/Rome", b.end))
                            .put("vehicle", new JSONObject().put("providerID", car.getString("model")).put("plates", car.getString("plate"))
                                    .put("virtualRentalID", car.getString("id")).put("geoLat", String.valueOf(car.getDouble("lat")))
                                    .put("geoLng", String.valueOf(car.getDouble("lng")))));
                }
                return json(200, new JSONObject().put("status", "success").put("data", new JSONObject().put("bookings", list)));
            }
            case "createBooking": {
                String carId = vehicle.optString("plates").isEmpty() ? vehicle.optString("virtualRentalID") : vehicle.optString("plates");
                long now = System.currentTimeMillis();
                Booking b = book("everyride", m, car(m.getString("layer"), carId), now, now + 30 * 60000L);
                if (b == null) return json(200, new JSONObject().put("status", "error"));
                return json(200, new JSONObject().put("status", "success").put("data", new JSONObject().put("booking", new JSONObject().put("bookingID", b.id))
                        .put("dateEnd", time("yyyy-MM-dd HH:mm:ss", "Europe/Rome", b.end))));
            }
            case "deleteBooking": {
                Booking b = remove("everyride", m, asked.getJSONObject("booking").optString("bookingID"), null);
                return json(200, new JSONObject().put("status", b != null ? "success" : "error"));
            }
            default:
                return empty(404);
        }
    }

    // ---- Pogo ----

    Answer pogo(String resource, Request r) throws Exception {
        String[] basic = r.basic();
        JSONObject me = basic == null ? null : member(basic[0], basic[1], "pogo");
        if (me == null) return empty(401);
        Map<String, String> f = form(r.body);
        if (resource.equals("Profile")) return json(200, new JSONObject().put("customers", new JSONArray().put(new JSONObject().put("id", me.getInt("id")))));
        if (resource.equals("ReservationRequests")) {
            String id = String.valueOf(nextId++);
            requests.put(id, f.get("itemId"));
            return new Answer(201, null, new byte[0], "Location", "https://reservations.carshare.example:8780/rest/8/v1/ReservationRequests/" + id);
        }
        if (resource.equals("ReservationOffers")) {
            String id = String.valueOf(nextId++);
            offers.put(id, requests.get(r.params().get("requestId")));
            return json(200, new JSONObject().put("listData", new JSONArray().put(new JSONObject().put("id", Integer.parseInt(id)))));
        }
        if (resource.equals("Reservations") && r.method.equals("POST")) {
            long now = System.currentTimeMillis();
            Booking b = book("pogo", me, car(me.getString("layer"), offers.remove(f.get("offerId"))), now, now + 15 * 60000L);
            return empty(b == null ? 409 : 201);
        }
        if (resource.equals("Reservations")) {
            JSONArray list = new JSONArray();
            for (Booking b : live("pogo", me)) {
                JSONObject car = car(b.layer, b.car);
                list.put(new JSONObject().put("id", b.car).put("untilUtc", time("yyyy-MM-dd'T'HH:mm:ss", "UTC", b.end))
                        .put("item", new JSONObject().put("id", b.id).put("licencePlate", car.getString("plate"))
                                .put("latestTripEndPosition", new JSONObject().put("latitude", car.getDouble("lat")).put("longitude", car.getDouble("lng")))));
            }
            return json(200, new JSONObject().put("listData", list));
        }
        return empty(404);
    }
}
