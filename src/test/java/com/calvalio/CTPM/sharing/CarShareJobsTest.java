package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.account.AccountManager2;
import com.calvalio.CTPM.data.car2go.Car2GoDataSource;
import com.calvalio.CTPM.data.carshare.CarShareService;
import com.calvalio.CTPM.data.communauto.CommunautoService;
import com.calvalio.CTPM.data.database.DatabaseHelper;
import com.calvalio.CTPM.data.everyride.enjoy.EnjoyBookingService;
import com.calvalio.CTPM.data.everyride.twist.TwistBookingService;
import com.calvalio.CTPM.data.evo.EvoBookingService;
import com.calvalio.CTPM.data.pogo.PogoService;
import com.calvalio.CTPM.data.sharing.SharingSource;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService.CarActionStatus;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Car-share jobs against local servers on 127.0.0.1: fixed https hosts through SharingTestSupport's
 * TLS tunnel, Pogo's fixed http host through a proxy, the booking proxy on the configured endpoint.
 * SharingTestSupport.startActivity lets frames come with the clock (the nearby list may play its
 * endless pagination hint), and the looper runs in bounded steps.
 */
@RunWith(RobolectricTestRunner.class)
public class CarShareJobsTest {
    /** Cars are free for three hours (the date picker's range). */
    private static final long FREE_UNTIL = System.currentTimeMillis() / 1000 + 3 * 3600;
    private SharingTestSupport server;
    private AutoCloseable hosts;
    private TransitActivity activity;
    private final List<CarActionStatus> results = new CopyOnWriteArrayList<>();
    private final List<MapLayerPlacemark> listed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        dropServices();
        activity = startActivity(STATION_LAT, STATION_LNG);
    }

    @After
    public void tearDown() throws Exception {
        if (hosts != null) hosts.close();
        if (server != null) server.stop();
        dropServices();
    }

    /** Process-wide services holding an activity. */
    private static void dropServices() throws Exception {
        resetSingletons(AccountManager2.class, CommunautoService.class, TwistBookingService.class, EnjoyBookingService.class,
                PogoService.class, Car2GoDataSource.class, EvoBookingService.class);
        setStatic(CarShareService.class, "instance2", null);
        setStatic(DatabaseHelper.class, "instance3", null);
        setStatic(SharingSource.class, "instance4", null);
    }

    /**
     * Job 91: booking a Communauto car while signed out opens the layer's account page; leaving
     * that page with cookies set keeps the session for provider 1 and the booking goes on with
     * the date range. Signing in for another provider of the family replaces that session.
     */
    @Test
    public void communautoFamilySignInFromBookKeepsOneSession() throws Exception {
        MapLayer layer = layer(9091, "communauto", "http://127.0.0.1:9/account");
        MapLayerPlacemark car = car("551", "Car 551", STATION_LAT, STATION_LNG, "1", FREE_UNTIL, "book");
        CommunautoService service = CommunautoService.getInstance(activity);
        assertFalse(service.isSignedIn(layer));
        service.reserve(layer, car);

        Dialog login = ShadowDialog.getLatestDialog();
        WebView web = NearbyBase.find(login.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:9/account", shadowOf(web).getLastLoadedUrl());
        CookieManager.getInstance().setCookie("http://127.0.0.1:9/", "SID=42");
        // Still on the sign-in page: not signed in yet.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/account");
        assertTrue(login.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/home");
        assertFalse(login.isShowing());
        assertTrue(service.isSignedIn(layer));
        assertEquals(1, prefs().getInt("automobile_session_provider", 0));
        assertEquals(Collections.singletonList("SID=42"), AccountManager2.getInstance(activity).getSession()
                .get(URI.create("http://127.0.0.1:9/x"), Collections.emptyMap()).get("Cookie"));
        await(() -> picker() != null);
        assertEquals(0, car.getModelInfo().getReserveStart() % (15 * 60 * 1000L));

        // CarShare Halifax (provider 3) shares the account: its sign-in ends provider 1's.
        MapLayer halifax = layer(9093, "carsharehfx", "http://127.0.0.1:9/account");
        CarShareService.getInstance(activity).reserve(halifax, car);
        web = NearbyBase.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:9/home");
        assertTrue(CarShareService.getInstance(activity).isSignedIn(halifax));
        assertFalse(service.isSignedIn(layer));
        assertEquals(3, prefs().getInt("automobile_session_provider", 0));
    }

    /**
     * Job 92: a signed-in rider books a car for the chosen range (a reply without data asks
     * again), cancels it, the layer lists bookings starting within 12 h; an expired session signs out.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS ends the tunnel to the fixed host
    public void communautoReserveCancelAndListBookings() throws Exception {
        server = new SharingTestSupport();
        String site = "/Scripts/Client/Ajax/";
        server.on("GET " + site + "Mobile/Login.asp", r -> "SID=77".equals(r.header("Cookie")) ? new Answer(200, "{}") : new Answer(401, "{}"));
        int[] adds = {0};
        server.on("GET " + site + "MobileApplication/ReservationAdd.asp",
                r -> new Answer(200, adds[0]++ == 0 ? "{}" : "{\"data\":{\"ReservationID\":\"9001\"}}"));
        server.on("GET " + site + "MobileApplication/ReservationModify.asp", 200, "{\"data\":{\"Error\":0}}");
        server.on("GET " + site + "MobileApplication/ReservationList.asp", 200, "{\"data\":["
                + "{\"Latitude\":45.5,\"Longitude\":-73.56,\"ReservationID\":\"9001\",\"StartDate\":\"2000/1/1 10:00:00\",\"EndDate\":\"2099/1/1 12:00:00\"},"
                + "{\"Latitude\":45.5,\"Longitude\":-73.56,\"ReservationID\":\"9002\",\"StartDate\":\"2099/1/1 10:00:00\",\"EndDate\":\"2099/1/1 12:00:00\"}]}");
        prefs().edit().putInt("automobile_session_provider", 1)
                .putStringSet("automobile_signed_in_layers", Collections.singleton("3"))
                .putString("automobile_session_url", "https://www.reservauto.net/").putString("automobile_session_cookies", "SID=77").commit();
        resetSingletons(AccountManager2.class, CommunautoService.class);
        CommunautoService service = CommunautoService.getInstance(activity);
        MapLayer layer = layer(3, "communauto", null);
        MapLayerPlacemark car = car("551", "Car 551", STATION_LAT, STATION_LNG, "1", FREE_UNTIL, "book");
        // The map keeps a reserved car in the layer of its service (the sample layer of this id).
        car.setParent(layer);
        service.addListener(new Listener());
        assertTrue(service.isSignedIn(layer));
        hosts = server.takeOverHosts("www.reservauto.net");

        service.reserve(layer, car);
        pickRange();
        // The first reply has no data: the booking starts again with the dates.
        await(() -> adds[0] == 1 && picker() != null);
        pickRange();
        await(() -> car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        Request add = server.last("GET " + site + "MobileApplication/ReservationAdd.asp");
        assertEquals("SID=77", add.header("Cookie"));
        assertTrue(add.query, add.query.contains("CarID=551"));
        assertEquals("9001", car.getModelInfo().getBookingId());
        assertEquals(car.getModelInfo().getReserveEnd(), car.getModelInfo().getReservedUntil());

        service.cancelReservation(layer, car);
        await(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        String cancel = server.last("GET " + site + "MobileApplication/ReservationModify.asp").query;
        assertTrue(cancel, cancel.contains("Action=Supprimer") && cancel.contains("ReservationID=9001"));

        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals("9001", listed.get(0).getModelInfo().getBookingId());

        // The site refuses the session: the rider is signed out.
        AccountManager2.getInstance(activity).getSession().getCookieStore().removeAll();
        service.showLayer(layer);
        await(() -> !service.isSignedIn(layer));
    }

    /**
     * Job 93: Evo over its SOAP service: a refused login signs out, an accepted one
     * keeps the password and books with the session's token; booking, cancelling and the current
     * booking follow.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS ends the tunnel to the fixed host
    public void evoSignInBookCancelAndCurrentBooking() throws Exception {
        server = new SharingTestSupport();
        server.on("POST /bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx", r -> {
            if (r.body.contains("<ValidateLogin")) {
                boolean ok = r.body.contains("<password>right</password>");
                return new Answer(200, soap("ValidateLoginResult", "<Success>" + ok + "</Success><Content><UserToken>tok-1</UserToken><UserId>u-8</UserId></Content>"));
            }
            if (r.body.contains("<CreateBooking")) return new Answer(200, soap("CreateBookingResult", "<Success>true</Success>"));
            if (r.body.contains("<CancelBooking")) return new Answer(200, soap("CancelBookingResult", "<Success>true</Success>"));
            return new Answer(200, soap("CurrentBookingResult", "<CurrentBooking><Vehicule><Id>EV-3</Id><LicensePlate>EVO 3</LicensePlate>"
                    + "<Position><Lat>45.5</Lat><Lon>-73.56</Lon></Position></Vehicule></CurrentBooking>"));
        });
        MapLayer layer = layer(7, "evo", null);
        MapLayerPlacemark car = car("EV-3", "Evo car", STATION_LAT, STATION_LNG, null, 0, "book");
        car.setParent(layer);
        EvoBookingService service = EvoBookingService.getInstance(activity);
        service.addListener(new Listener());
        hosts = server.takeOverHosts("fo.evo.vulog.com");

        service.reserve(layer, car);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "eve", "wrong");
        await(() -> results.contains(CarActionStatus.ERROR));
        assertFalse(service.isSignedIn(layer));
        assertTrue(login.isShowing());

        signIn(login, "eve", "right");
        await(() -> !login.isShowing() && server.requests.stream().anyMatch(r -> r.body.contains("<CreateBooking")));
        assertEquals("right", prefs().getString("evo_password", null));
        Request booking = server.requests.stream().filter(r -> r.body.contains("<CreateBooking")).findFirst().get();
        assertTrue(booking.body, booking.body.contains("<userToken>tok-1</userToken><userId>u-8</userId><vehicleId>EV-3</vehicleId>"));

        // Booked once after the sign-in, and the car shows it.
        await(() -> car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertEquals(1, server.requests.stream().filter(r -> r.body.contains("<CreateBooking")).count());
        service.cancelReservation(layer, car);
        await(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertTrue(server.requests.stream().anyMatch(r -> r.body.contains("<CancelBooking")));

        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": EVO 3", listed.get(0).getAnnotationInfo().getTitle());
    }

    /**
     * Job 94: a Twist car booked from its action sheet while signed out: sign-in through the
     * booking proxy, the booking, then the reserved car's sheet offers only cancelling, and the
     * layer lists the rider's live bookings.
     */
    @Test
    public void everyrideSignInBookCancelAndList() throws Exception {
        server = SharingTestSupport.onConfiguredEndpoint();
        String api = "/proxies/everyride/";
        String until = rome(180);
        server.on("POST " + api + "getBookings/", r -> r.body.contains("\"password\":\"pw\"")
                ? new Answer(200, "{\"status\":\"success\",\"data\":{\"bookings\":[{\"bookingID\":\"b9\",\"dateEnd\":\"" + until + "\","
                + "\"vehicle\":{\"providerID\":400,\"plates\":\"TW-1\",\"geoLat\":\"45.5\",\"geoLng\":\"-73.56\"}},"
                + "{\"bookingID\":\"b1\",\"dateEnd\":\"" + rome(-180) + "\",\"vehicle\":{\"providerID\":400,\"plates\":\"TW-0\"}}]}}")
                : new Answer(200, "{\"status\":\"error\",\"data\":{\"code\":\"3\"}}"));
        server.on("POST " + api + "createBooking/", 200, "{\"status\":\"success\",\"data\":{\"booking\":{\"bookingID\":\"b9\"},\"dateEnd\":\"" + until + "\"}}");
        server.on("POST " + api + "deleteBooking/", 200, "{\"status\":\"success\"}");
        MapLayer layer = layer(8, "twist", null);
        MapLayerPlacemark car = car("TW-1", "Twist car", STATION_LAT, STATION_LNG, "400", 0, "book");
        car.setParent(layer);
        TwistBookingService service = TwistBookingService.getInstance(activity);
        service.addListener(new Listener());

        service.showActionSheet(activity, layer, car, null);
        pickSheetItem("book");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "tina", "bad");
        await(() -> results.contains(CarActionStatus.ERROR));
        assertTrue(login.isShowing());
        assertFalse(service.isSignedIn(layer));

        signIn(login, "tina", "pw");
        // The booking's answer is applied on the main looper after the server has it.
        await(() -> !login.isShowing() && server.last("POST " + api + "createBooking/") != null
                && car.getModelInfo().getBookingId() != null && car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertEquals(1, server.requests.stream().filter(r -> r.path.endsWith("/createBooking/")).count());
        assertEquals("tina", new JSONObject(server.last("POST " + api + "getBookings/").body).getJSONObject("data").getString("username"));
        assertEquals("pw", prefs().getString("twist_password", null));
        JSONObject vehicle = new JSONObject(server.last("POST " + api + "createBooking/").body).getJSONObject("data").getJSONObject("vehicle");
        assertEquals("400", vehicle.getString("providerID"));
        assertEquals("TW-1", vehicle.getString("plates"));
        assertEquals("b9", car.getModelInfo().getBookingId());
        assertTrue(car.getModelInfo().isReserved());

        service.showActionSheet(activity, layer, car, null);
        pickSheetItem(activity.getString(R.string.cancel_reservation));
        await(() -> server.last("POST " + api + "deleteBooking/") != null && !car.getModelInfo().isReserved());
        assertEquals("b9", new JSONObject(server.last("POST " + api + "deleteBooking/").body)
                .getJSONObject("data").getJSONObject("booking").getString("bookingID"));

        // Only the booking that has not ended yet is shown.
        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals("TW-1", listed.get(0).getId());
    }

    /** Everyride: login error code 14 signs in; an Enjoy car (210) is booked by category, without plates. */
    @Test
    public void enjoyCodeFourteenSignsInAndBooksByCategory() throws Exception {
        server = SharingTestSupport.onConfiguredEndpoint();
        String api = "/proxies/everyride/";
        server.on("POST " + api + "getBookings/", 200, "{\"status\":\"error\",\"data\":{\"code\":\"14\"}}");
        server.on("POST " + api + "createBooking/", 200, "{\"status\":\"success\",\"data\":{\"booking\":{\"bookingID\":\"e5\"}}}");
        MapLayer layer = layer(9, "enjoy", null);
        MapLayerPlacemark car = car("EJ-7", "Enjoy car", STATION_LAT, STATION_LNG, "210", 0, "book");
        car.setParent(layer);
        EnjoyBookingService service = EnjoyBookingService.getInstance(activity);
        service.reserve(layer, car);
        signIn((SharingServiceLoginDialog) ShadowDialog.getLatestDialog(), "eli", "pw");
        await(() -> service.isSignedIn(layer) && server.last("POST " + api + "createBooking/") != null
                && car.getModelInfo().getBookingId() != null);
        JSONObject data = new JSONObject(server.last("POST " + api + "getBookings/").body).getJSONObject("data");
        assertEquals("210", data.getString("providerID"));
        JSONObject vehicle = new JSONObject(server.last("POST " + api + "createBooking/").body).getJSONObject("data").getJSONObject("vehicle");
        assertEquals("EJ-7", vehicle.getString("virtualRentalID"));
        assertEquals("8", vehicle.getString("carCategoryID"));
        assertEquals("", vehicle.getString("plates"));
        assertEquals("e5", car.getModelInfo().getBookingId());
    }

    /**
     * Job 95: Pogo sign-in reads the customer from the profile with basic authentication; the
     * booking requests an offer and reserves it; the layer lists live reservations. Pogo cars are
     * not reservable from the map, so a reserved one is not shown and cannot be cancelled.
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
        String item = "\"item\":{\"id\":\"r1\",\"licencePlate\":\"PG 1\",\"latestTripEndPosition\":{\"latitude\":45.5,\"longitude\":-73.56}}";
        server.on("GET /rest/8/v1/Reservations", 200, "{\"listData\":[{\"id\":\"8123\",\"untilUtc\":\"" + time("UTC", "yyyy-MM-dd'T'HH:mm:ss", 180)
                + "\"," + item + "},{\"id\":\"8000\",\"untilUtc\":\"2000-01-01T00:00:00\"," + item + "}]}");
        hosts = proxyHost("reservations.carshare.example");
        MapLayer layer = layer(10, "pogo", null);
        MapLayerPlacemark car = car("8123", "Pogo car", STATION_LAT, STATION_LNG, null, 0, "book");
        car.setParent(layer);
        PogoService service = PogoService.getInstance(activity);
        service.addListener(new Listener());

        service.reserve(layer, car);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "pat@example.org", "pw");
        await(() -> !login.isShowing() && server.last("POST /rest/8/v1/Reservations") != null
                && car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertEquals(1, server.requests.stream().filter(r -> "POST /rest/8/v1/Reservations".equals(r.method + " " + r.path)).count());
        assertEquals("314", prefs().getString("pogo_customer_id", null));
        assertEquals("cityId=11&reservationType=14&customerId=314&itemId=8123", server.last("POST /rest/8/v1/ReservationRequests").body);
        assertEquals("requestId=77", server.last("GET /rest/8/v1/ReservationOffers").query);
        assertEquals("offerId=5", server.last("POST /rest/8/v1/Reservations").body);
        assertEquals(basic, server.last("POST /rest/8/v1/Reservations").header("Authorization"));
        assertTrue(car.getModelInfo().isReserved());
        assertEquals(activity.getString(R.string.reserved_vehicle), car.getAnnotationInfo().getTitle());

        MapLayer live = new MapLayer(9096, "Pogo", "pogo", new MapLayerPlacemark[0], 60, 13, 11,
                System.currentTimeMillis() / 1000 - 978307200L, 0xFF43A047, null, null, null);
        assertFalse(service.acceptsPlacemark(live, car));
        assertTrue(service.acceptsPlacemark(live, car("8124", "Pogo car", STATION_LAT, STATION_LNG, null, 0, "book")));
        service.cancelReservation(layer, car);
        await(() -> results.contains(CarActionStatus.ERROR));
        assertTrue(car.getModelInfo().isReserved());
        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": PG 1", listed.get(0).getAnnotationInfo().getTitle());
    }

    /**
     * Job 96: the map's car2go provider opens the car2go app on the car, or its store page when
     * the app is missing; the "automobile" provider's sign-in action opens the account page.
     */
    @Test
    public void car2goOpensItsAppAndAutomobileSignsIn() throws Exception {
        MapLayer layer = layer(9097, "car2go", null);
        MapLayerPlacemark car = car("WME 4711", "car2go", 45.5, -73.56, null, 0, "book");
        Car2GoDataSource car2go = (Car2GoDataSource) activity.getMapLayer().getProviders().get("car2go");
        car2go.reserve(layer, car);
        assertEquals("car2go://car2go.com/vehicle/WME%204711?latlng=45.5,-73.56", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.car2go"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        car2go.openCar2Go(car);
        assertEquals("market://details?id=com.car2go", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(false);

        MapLayer automobile = layer(9098, "automobile", "http://127.0.0.1:9/account");
        MapLayerPlacemark signIn = car("a1", "Autos", 45.5, -73.56, null, 0, "sign-in");
        SharingLayer account = (SharingLayer) activity.getMapLayer().getProviders().get("automobile");
        account.performAction(signIn.getModelInfo().getActions().get(0), automobile, signIn, null);
        WebView web = NearbyBase.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1:9/account", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Rules: a layer without an account page cannot sign in (listeners hear an error); a booking
     * confirmed without an end time marks the car reserved, once, without "expires in".
     */
    @Test
    public void signInWithoutAccountPageFailsAndOpenBookingMarksOnce() throws Exception {
        AccountManager2 account = AccountManager2.getInstance(activity);
        account.addListener(new Listener());
        int dialogs = ShadowDialog.getShownDialogs().size();
        CommunautoService.getInstance(activity).reserve(layer(9099, "communauto", null),
                car("551", "Car 551", STATION_LAT, STATION_LNG, "1", FREE_UNTIL, "book"));
        assertEquals(Collections.singletonList(CarActionStatus.ERROR), results);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        server = SharingTestSupport.onConfiguredEndpoint();
        server.on("POST /proxies/everyride/createBooking/", 200, "{\"status\":\"success\"}");
        prefs().edit().putString("twist_password", "pw").commit();
        resetSingletons(TwistBookingService.class);
        TwistBookingService twist = TwistBookingService.getInstance(activity);
        twist.addListener(new Listener());
        MapLayer layer = layer(8, "twist", null);
        MapLayerPlacemark car = car("TW-2", "Twist car", STATION_LAT, STATION_LNG, "400", 0, "book");
        car.setParent(layer);
        twist.reserve(layer, car);
        await(() -> results.size() == 2);
        assertTrue(car.getModelInfo().isReserved());
        assertEquals("", car.getAnnotationInfo().getSubtitle());
        twist.reserve(layer, car);
        await(() -> results.size() == 3);
        assertEquals(CarActionStatus.SUCCESS, results.get(2));
        assertEquals("sharing-bike-reserved", car.getAnnotationInfo().getIcon());
    }

    /**
     * Job 91: vrtucar, CarShare Halifax and Communauto Paris tell the map their booking results,
     * as Communauto does: a cancel the site refuses shows the map's error.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS ends the tunnel to the fixed host
    public void communautoFamilyResultsReachTheMap() throws Exception {
        server = new SharingTestSupport();
        server.on("GET /Scripts/Client/Ajax/Mobile/Login.asp", 200, "{}");
        server.on("GET /Scripts/Client/Ajax/MobileApplication/ReservationModify.asp", 200, "{\"data\":{\"Error\":1}}");
        hosts = server.takeOverHosts("www.reservauto.net");
        String error = activity.getString(R.string.error_reserve_vehicle);
        for (CommunautoService service : new CommunautoService[]{SharingSource.getInstance(activity),
                CarShareService.getInstance(activity), DatabaseHelper.getInstance(activity)}) {
            ShadowToast.reset();
            service.cancelReservation(layer(9101, "vrtucar", null), car("551", "Car 551", STATION_LAT, STATION_LNG, "2", FREE_UNTIL, "book"));
            await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("Transit", 0);
    }

    private static String soap(String result, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><Response xmlns=\"http://tempuri.org/\"><" + result + ">" + content + "</" + result + "></Response></soap:Body></soap:Envelope>";
    }

    /** The booking proxy's wall-clock time the given minutes from now, as it writes booking ends. */
    private static String rome(int minutes) {
        return time("Europe/Rome", "yyyy-MM-dd HH:mm:ss", minutes);
    }

    private static String time(String zone, String pattern, int minutes) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    private static MapLayer layer(int id, String serviceId, String accountUrl) {
        return new MapLayer(id, "Cars", serviceId, new MapLayerPlacemark[0], 60, 13, 11, 0, 0xFF1E88E5, null, accountUrl, null);
    }

    /** The local server serves as the proxy of the given fixed http host. */
    private AutoCloseable proxyHost(String host) {
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(host.equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, server.server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> ProxySelector.setDefault(previous);
    }

    private DialogFragment picker() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dateTimePicker");
    }

    private void pickRange() throws InterruptedException {
        await(() -> {
            DialogFragment dates = picker();
            return dates != null && dates.getDialog() != null && dates.getDialog().isShowing();
        });
        DialogFragment dates = picker();
        ((AlertDialog) dates.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> picker() != dates);
    }

    private static void signIn(SharingServiceLoginDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the entry with the given title in the action sheet shown last. */
    private static void pickSheetItem(String title) throws InterruptedException {
        idle(100);
        NearbyBase.pickSheetItem(title);
        idle(100);
    }

    /** Runs the main looper in bounded steps while background tasks work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 12 s");
    }

    private final class Listener implements PlacemarkActionHandler.ActionListener {
        @Override
        public void onActionResult(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus status) {
            results.add(status);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPlacemarksLoaded(MapLayer layer, Object placemarks) {
            if (placemarks instanceof List) listed.addAll((List<MapLayerPlacemark>) placemarks);
        }
    }
}
