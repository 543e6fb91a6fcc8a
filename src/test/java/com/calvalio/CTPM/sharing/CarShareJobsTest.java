package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.account.AccountManager2;
import com.calvalio.CTPM.data.car2go.Car2GoDataSource;
import com.calvalio.CTPM.data.communauto.CommunautoService;
import com.calvalio.CTPM.data.everyride.twist.TwistBookingService;
import com.calvalio.CTPM.data.pogo.PogoService;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

import org.json.JSONObject;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import com.calvalio.CTPM.data.evo.EvoBookingService;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Car-share jobs: the reservation-site account, the booking proxy and the fixed-host service,
 * each played by a local server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CarShareJobsTest {
    private SharingTestSupport server;
    private TransitActivity activity;

    @Before
    public void setUp() throws Exception {
        resetSingletons(AccountManager2.class, CommunautoService.class, TwistBookingService.class, PogoService.class, Car2GoDataSource.class,
                com.calvalio.CTPM.data.evo.EvoBookingService.class);
        activity = startActivity(STATION_LAT, STATION_LNG);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Job 91: booking a car while signed out opens the layer's account page; once the site leaves
     * its sign-in page with cookies set, the session is kept for the provider and the booking
     * goes on with the date range dialog.
     */
    @Test
    public void communautoSignInFromBookKeepsSessionThenAsksDates() throws Exception {
        MapLayer layer = new MapLayer(9091, "Autos", "communauto", new MapLayerPlacemark[0], 60, 13, 11, 0,
                0xFF1E88E5, null, "http://127.0.0.1:9/account", null);
        long until = System.currentTimeMillis() + 3 * 3600 * 1000L;
        MapLayerPlacemark car = car("551", "Car 551", STATION_LAT, STATION_LNG, "1", until / 1000, "book");
        CommunautoService service = CommunautoService.getInstance(activity);
        AccountManager2 account = AccountManager2.getInstance(activity);
        assertFalse(service.isSignedIn(layer));
        service.reserve(layer, car);

        Dialog login = ShadowDialog.getLatestDialog();
        WebView web = findWebView(login.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:9/account", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // Still on the sign-in page: nothing happens.
        client.onPageFinished(web, "http://127.0.0.1:9/account");
        assertTrue(login.isShowing());
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1:9/home", "SID=42");
        client.onPageFinished(web, "http://127.0.0.1:9/home");
        assertFalse(login.isShowing());
        assertTrue(service.isSignedIn(layer));
        assertEquals(1, activity.getSharedPreferences("Transit", 0).getInt("automobile_session_provider", 0));
        assertEquals(Collections.singletonList("SID=42"),
                account.getSession().get(URI.create("http://127.0.0.1:9/x"), Collections.emptyMap()).get("Cookie"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dateTimePicker") != null));
        // The range starts at the next quarter hour.
        assertEquals(0, car.getModelInfo().getReserveStart() % (15 * 60 * 1000L));

        // Another provider of the family (providers share one session) is not signed in by it.
        assertFalse(account.hasUsername(9092));
    }

    /**
     * Job 92: a signed-in Communauto rider books a car for the chosen range, cancels it, and the
     * layer lists the rider's bookings; an expired session signs the rider out.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS ends the tunnels to the fixed host
    public void communautoReserveCancelAndListBookings() throws Exception {
        server = new SharingTestSupport();
        String site = "/Scripts/Client/Ajax/";
        server.on("GET " + site + "Mobile/Login.asp", r -> "SID=77".equals(r.header("Cookie")) ? new Answer(200, "{}") : new Answer(401, "{}"));
        server.on("GET " + site + "MobileApplication/ReservationAdd.asp", 200, "{\"data\":{\"ReservationID\":\"9001\"}}");
        server.on("GET " + site + "MobileApplication/ReservationModify.asp", 200, "{\"data\":{\"Error\":0}}");
        server.on("GET " + site + "MobileApplication/ReservationList.asp", 200, "{\"data\":[{\"Latitude\":45.5,\"Longitude\":-73.56,"
                + "\"ReservationID\":\"9001\",\"StartDate\":\"2000/1/1 10:00:00\",\"EndDate\":\"2099/1/1 12:00:00\"}]}");
        activity.getSharedPreferences("Transit", 0).edit().putInt("automobile_session_provider", 1)
                .putStringSet("automobile_signed_in_layers", Collections.singleton("9192"))
                .putString("automobile_session_url", "https://www.reservauto.net/").putString("automobile_session_cookies", "SID=77").commit();
        resetSingletons(AccountManager2.class, CommunautoService.class);
        CommunautoService service = CommunautoService.getInstance(activity);
        MapLayer layer = new MapLayer(9192, "Autos", "communauto", new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFF1E88E5, null, null, null);
        MapLayerPlacemark car = car("551", "Car 551", STATION_LAT, STATION_LNG, "1", 4102444800L, "book");
        List<MapLayerPlacemark> listed = new CopyOnWriteArrayList<>();
        service.addListener(new Listener(new ArrayList<>(), listed));
        assertTrue(service.isSignedIn(layer));

        try (AutoCloseable site2 = server.takeOverHosts("www.reservauto.net")) {
            service.reserve(layer, car);
            assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dateTimePicker") != null));
            DialogFragment dates = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dateTimePicker");
            assertTrue(waitFor(() -> dates.getDialog() != null));
            ((AlertDialog) dates.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> car.getAnnotationInfo().getIcon().endsWith("-reserved")));
            SharingTestSupport.Request add = server.last("GET " + site + "MobileApplication/ReservationAdd.asp");
            assertEquals("SID=77", add.header("Cookie"));
            assertTrue(add.query, add.query.contains("CarID=551"));
            assertEquals("9001", car.getModelInfo().getBookingId());
            assertEquals(car.getModelInfo().getReserveEnd(), car.getModelInfo().getReservedUntil());

            service.cancelReservation(layer, car);
            assertTrue(waitFor(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved")));
            String cancel = server.last("GET " + site + "MobileApplication/ReservationModify.asp").query;
            assertTrue(cancel, cancel.contains("Action=Supprimer") && cancel.contains("ReservationID=9001"));

            service.showLayer(layer);
            assertTrue(waitFor(() -> listed.size() == 1));

            // The site refuses the session: the rider is signed out.
            AccountManager2.getInstance(activity).getSession().getCookieStore().removeAll();
            service.showLayer(layer);
            assertTrue(waitFor(() -> !service.isSignedIn(layer)));
        }
    }

    /**
     * Job 93: Evo over its SOAP service: a refused login signs out, an accepted one keeps the
     * password and books the car with the session's token; booking, cancelling and the current
     * booking follow.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS ends the tunnels to the fixed host
    public void evoSignInBookCancelAndCurrentBooking() throws Exception {
        server = new SharingTestSupport();
        String path = "POST /bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx";
        server.on(path, r -> {
            if (r.body.contains("<ValidateLogin")) {
                boolean ok = r.body.contains("<password>right</password>");
                return new Answer(200, soap("ValidateLoginResult", "<Success>" + ok + "</Success><Content><UserToken>tok-1</UserToken><UserId>u-8</UserId></Content>"));
            }
            if (r.body.contains("<CreateBooking")) return new Answer(200, soap("CreateBookingResult", "<Success>true</Success>"));
            if (r.body.contains("<CancelBooking")) return new Answer(200, soap("CancelBookingResult", "<Success>true</Success>"));
            return new Answer(200, soap("CurrentBookingResult", "<CurrentBooking><Vehicule><Id>EV-3</Id><LicensePlate>EVO 3</LicensePlate>"
                    + "<Position><Lat>45.5</Lat><Lon>-73.56</Lon></Position></Vehicule></CurrentBooking>"));
        });
        MapLayer layer = new MapLayer(9193, "Evo", "evo", new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFF0288D1, null, null, null);
        MapLayerPlacemark car = car("EV-3", "Evo car", STATION_LAT, STATION_LNG, null, 0, "book");
        EvoBookingService service = com.calvalio.CTPM.data.evo.EvoBookingService.getInstance(activity);
        service.signOut(layer);
        List<MapLayerPlacemark> listed = new CopyOnWriteArrayList<>();
        List<CarActionablePlacemarkService.CarActionStatus> results = new CopyOnWriteArrayList<>();
        service.addListener(new Listener(results, listed));

        try (AutoCloseable host = server.takeOverHosts("fo.evo.vulog.com")) {
            service.reserve(layer, car);
            SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.login_username)).setText("eve");
            ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> results.contains(CarActionablePlacemarkService.CarActionStatus.ERROR)));
            assertFalse(service.isSignedIn(layer));
            assertTrue(login.isShowing());

            ((EditText) login.findViewById(R.id.login_password)).setText("right");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> !login.isShowing()));
            assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.body.contains("<CreateBooking"))));
            assertEquals("right", activity.getSharedPreferences("Transit", 0).getString("evo_password", null));
            SharingTestSupport.Request booking = server.requests.stream().filter(r -> r.body.contains("<CreateBooking")).findFirst().get();
            assertTrue(booking.body, booking.body.contains("<userToken>tok-1</userToken><userId>u-8</userId><vehicleId>EV-3</vehicleId>"));
            assertTrue(booking.header("Content-Type").startsWith("text/xml"));
            assertEquals("u-8", service.getServiceName());

            service.reserve(layer, car);
            assertTrue(waitFor(() -> car.getAnnotationInfo().getIcon().endsWith("-reserved")));
            service.cancelReservation(layer, car);
            assertTrue(waitFor(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved")));
            assertTrue(server.requests.stream().anyMatch(r -> r.body.contains("<CancelBooking")));

            service.showLayer(layer);
            assertTrue(waitFor(() -> listed.size() == 1));
            assertEquals(activity.getString(R.string.reserved_vehicle) + ": EVO 3", listed.get(0).getAnnotationInfo().getTitle());
        }
    }

    private static String soap(String result, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><Response xmlns=\"http://tempuri.org/\"><" + result + ">" + content + "</" + result + "></Response></soap:Body></soap:Envelope>";
    }

    /**
     * Job 94: an Everyride car booked while signed out: sign-in through the booking proxy (with the
     * provider id), the booking marks the car reserved, cancelling clears it, and the layer lists
     * the rider's bookings.
     */
    @Test
    public void everyrideSignInBookCancelAndList() throws Exception {
        server = SharingTestSupport.onConfiguredEndpoint();
        String api = "/proxies/everyride/";
        server.on("POST " + api + "getBookings/", r -> r.body.contains("\"password\":\"pw\"")
                ? new Answer(200, "{\"status\":\"success\",\"data\":{\"bookings\":[{\"bookingID\":\"b9\",\"dateEnd\":\"2099-01-01 10:00:00\","
                + "\"vehicle\":{\"providerID\":400,\"plates\":\"TW-1\",\"geoLat\":\"45.5\",\"geoLng\":\"-73.56\"}}]}}")
                : new Answer(200, "{\"status\":\"error\",\"data\":{\"code\":\"3\"}}"));
        server.on("POST " + api + "createBooking/", 200, "{\"status\":\"success\",\"data\":{\"booking\":{\"bookingID\":\"b9\"},\"dateEnd\":\"2099-01-01 10:00:00\"}}");
        server.on("POST " + api + "deleteBooking/", 200, "{\"status\":\"success\"}");

        MapLayer layer = new MapLayer(9094, "Twist", "twist", new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFFE53935, null, null, null);
        MapLayerPlacemark car = car("TW-1", "Twist car", STATION_LAT, STATION_LNG, "400", 0, "book");
        TwistBookingService service = TwistBookingService.getInstance(activity);
        service.signOut(layer);
        List<CarActionablePlacemarkService.CarActionStatus> results = new CopyOnWriteArrayList<>();
        List<MapLayerPlacemark> listed = new CopyOnWriteArrayList<>();
        service.addListener(new Listener(results, listed));
        service.reserve(layer, car);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username)).setText("tina");
        ((EditText) login.findViewById(R.id.login_password)).setText("bad");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> results.contains(CarActionablePlacemarkService.CarActionStatus.ERROR)));
        assertTrue(login.isShowing());
        assertFalse(service.isSignedIn(layer));

        ((EditText) login.findViewById(R.id.login_password)).setText("pw");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !login.isShowing() && server.last("POST " + api + "createBooking/") != null));
        JSONObject loginBody = new JSONObject(server.last("POST " + api + "getBookings/").body).getJSONObject("data");
        assertEquals("tina", loginBody.getString("username"));
        assertEquals("pw", activity.getSharedPreferences("Transit", 0).getString("twist_password", null));
        JSONObject booking = new JSONObject(server.last("POST " + api + "createBooking/").body).getJSONObject("data");
        assertEquals("400", booking.getJSONObject("vehicle").getString("providerID"));
        assertEquals("TW-1", booking.getJSONObject("vehicle").getString("plates"));
        assertEquals("b9", car.getModelInfo().getBookingId());

        // Booking again while signed in applies the result to the marker.
        service.reserve(layer, car);
        assertTrue(waitFor(() -> car.getAnnotationInfo().getIcon().endsWith("-reserved")));
        assertTrue(car.getModelInfo().isReserved());

        service.cancelReservation(layer, car);
        assertTrue(waitFor(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved")));
        assertEquals("b9", new JSONObject(server.last("POST " + api + "deleteBooking/").body).toString().contains("b9") ? "b9" : "");
        assertFalse(car.getModelInfo().isReserved());

        service.showLayer(layer);
        assertTrue(waitFor(() -> listed.size() == 1));
        assertEquals("TW-1", listed.get(0).getId());
    }

    /**
     * Job 95: Pogo sign-in reads the customer from the profile with basic authentication; a
     * booking requests an offer and reserves it; cancelling is not offered.
     */
    @Test
    public void pogoSignInAndBookThroughOffer() throws Exception {
        server = new SharingTestSupport();
        String basic = "Basic " + Base64.encodeToString("pat@example.org:pw".getBytes("UTF-8"), Base64.NO_WRAP);
        server.on("GET /rest/8/v1/Profile", r -> basic.equals(r.header("Authorization"))
                ? new Answer(200, "{\"customers\":[{\"id\":314}]}") : new Answer(401, "{}"));
        server.on("POST /rest/8/v1/ReservationRequests", 201, "", "Location", "http://reservations.carshare.example:8780/rest/8/v1/ReservationRequests/77");
        server.on("GET /rest/8/v1/ReservationOffers", 200, "{\"listData\":[{\"id\":5}]}");
        server.on("POST /rest/8/v1/Reservations", 201, "{}");
        ProxySelector previous = ProxySelector.getDefault();
        // The service's host is fixed in the code; this machine's server stands in as its proxy.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "reservations.carshare.example".equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.server.getAddress()))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            MapLayer layer = new MapLayer(9095, "Pogo", "pogo", new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFF43A047, null, null, null);
            MapLayerPlacemark car = car("8123", "Pogo car", STATION_LAT, STATION_LNG, null, 0, "book");
            PogoService service = PogoService.getInstance(activity);
            service.signOut(layer);
            service.reserve(layer, car);
            SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
            ((EditText) login.findViewById(R.id.login_username)).setText("pat@example.org");
            ((EditText) login.findViewById(R.id.login_password)).setText("pw");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> !login.isShowing() && server.last("POST /rest/8/v1/Reservations") != null));
            assertEquals("314", activity.getSharedPreferences("Transit", 0).getString("pogo_customer_id", null));
            assertEquals("cityId=11&reservationType=14&customerId=314&itemId=8123", server.last("POST /rest/8/v1/ReservationRequests").body);
            assertEquals("requestId=77", server.last("GET /rest/8/v1/ReservationOffers").query);
            assertEquals("offerId=5", server.last("POST /rest/8/v1/Reservations").body);
            assertEquals(basic, server.last("POST /rest/8/v1/Reservations").header("Authorization"));
            assertTrue(car.getModelInfo().isReserved());
            assertEquals(activity.getString(R.string.reserved_vehicle), car.getAnnotationInfo().getTitle());
            // Pogo cars are not reservable from the map: reserved ones are not shown.
            assertFalse(service.acceptsPlacemark(layer, car));
        } finally {
            ProxySelector.setDefault(previous);
        }
    }

    /** Job 96: booking a car2go car opens the car2go app on that car. */
    @Test
    public void car2goBookOpensItsApp() throws Exception {
        MapLayer layer = new MapLayer(9096, "car2go", "car2go", new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFF00A0E1, null, null, null);
        MapLayerPlacemark car = car("WME 4711", "car2go", 45.5, -73.56, null, 0, "book");
        Car2GoDataSource.getInstance(activity).reserve(layer, car);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("car2go://car2go.com/vehicle/WME%204711?latlng=45.5,-73.56", started.getDataString());
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static final class Listener implements PlacemarkActionHandler.ActionListener {
        final List<CarActionablePlacemarkService.CarActionStatus> results;
        final List<MapLayerPlacemark> listed;

        Listener(List<CarActionablePlacemarkService.CarActionStatus> results, List<MapLayerPlacemark> listed) {
            this.results = results;
            this.listed = listed;
        }

        @Override
        public void onActionResult(MapLayer layer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus status) {
            results.add(status);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPlacemarksLoaded(MapLayer layer, Object placemarks) {
            if (placemarks instanceof List) listed.addAll((List<MapLayerPlacemark>) placemarks);
        }
    }
}
