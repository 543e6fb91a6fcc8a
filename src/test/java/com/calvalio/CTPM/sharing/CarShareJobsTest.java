package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.nearby.NearbyBase.marker;
import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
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
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.ui.HorizontalDatePicker;
import com.calvalio.CTPM.server.CarShare;
import com.calvalio.CTPM.server.ServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Car-share jobs on the sample network's cars, booked from their action sheets on the map, against
 * the services' stand-in (reservauto, Evo, Pogo at the hosts the code names; the Everyride proxy on
 * the configured endpoint) and its members. The looper runs in bounded steps while requests go.
 */
@RunWith(RobolectricTestRunner.class)
public class CarShareJobsTest {
    private ServiceServer services;
    private TransitActivity activity;
    private final List<CarActionStatus> results = new CopyOnWriteArrayList<>();
    private final List<MapLayerPlacemark> listed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        dropServices();
        services = Start.startServices(RuntimeEnvironment.getApplication());
        activity = startActivity(STATION_LAT, STATION_LNG);
    }

    @After
    public void tearDown() throws Exception {
        services.stop();
        dropServices();
    }

    /** Process-wide services holding an activity. */
    private static void dropServices() throws Exception {
        resetSingletons(AccountManager2.class, CommunautoService.class, TwistBookingService.class, EnjoyBookingService.class,
                PogoService.class, Car2GoDataSource.class, EvoBookingService.class);
        NearbyBase.setStatic(CarShareService.class, "instance2", null);
        NearbyBase.setStatic(DatabaseHelper.class, "instance3", null);
        NearbyBase.setStatic(SharingSource.class, "instance4", null);
    }

    /**
     * Booking a car of the Communauto family while signed out opens its layer's account
     * page, where a wrong password leaves the rider; once the site has signed in, the session is
     * the provider's and the booking goes on with the date range, and the map keeps the booked car
     * through its next update. The providers share one account: each sign-in ends the previous one.
     */
    @Test
    public void communautoFamilySignInFromBookKeepsOneSession() throws Exception {
        String[][] family = {{"Library Lot", "cam@example.org", "drive1"}, {"Market Garage", "noa@example.org", "drive2"},
                {"Harbourfront Lot", "hal@example.org", "drive3"}, {"Civic Avenue", "riv@example.org", "drive4"}};
        act(activity, "Library Lot", "Book");
        assertEquals("https://accounts.example/alder-car-co-op/account", shadowOf(webView()).getLastLoadedUrl());
        signInOnSite("cam@example.org", "wrong");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (int provider = 1; provider <= 4; provider++) {
            String car = family[provider - 1][0];
            int layer = provider + 2;
            if (provider > 1) act(activity, car, "Book");
            signInOnSite(family[provider - 1][1], family[provider - 1][2]);
            assertEquals(provider, prefs().getInt("automobile_session_provider", 0));
            assertTrue(AccountManager2.getInstance(activity).hasUsername(layer));
            if (provider > 1) assertFalse(AccountManager2.getInstance(activity).hasUsername(layer - 1));
            assertEquals(0, placemark(activity, layer, car).getModelInfo().getReserveStart() % (15 * 60 * 1000L));
            pickRange();
            await(() -> placemark(activity, layer, car).getModelInfo().isReserved());
            activity.getMapLayer().refreshLayers();
            // The update keeps the booking on the map: as the booked car, or as the reservation
            // that the service lists when its layer polls the bookings.
            await(() -> activity.getMapLayer().getLayerById(layer).getPlacemarks().stream().anyMatch(p -> p.getModelInfo().isReserved()
                    && marker(activity, p.getAnnotationInfo().getTitle()) != null
                    && marker(activity, p.getAnnotationInfo().getTitle()).getSnippet().startsWith("Expires in")));
            assertEquals(family[provider - 1][1], services.cars.bookings.get(provider - 1).member);
        }
    }

    /**
     * A signed-in member books a car for the chosen range, the layer lists the booking,
     * the member cancels it; once the site has ended the session, the member is signed out.
     */
    @Test
    public void communautoReserveCancelAndListBookings() throws Exception {
        CommunautoService service = CommunautoService.getInstance(activity);
        service.addListener(new Listener());
        act(activity, "Parkside Lot", "Book");
        signInOnSite("cam@example.org", "drive1");
        pickRange();
        MapLayerPlacemark car = placemark(activity, 3, "Parkside Lot");
        await(() -> car.getModelInfo().isReserved());
        CarShare.Booking booking = services.cars.bookings.get(0);
        assertEquals("302", booking.car);
        assertEquals(booking.id, car.getModelInfo().getBookingId());
        assertEquals(car.getModelInfo().getReserveEnd(), car.getModelInfo().getReservedUntil());

        act(activity, "Parkside Lot", activity.getString(R.string.cancel_reservation));
        await(() -> !car.getModelInfo().isReserved());
        assertTrue(services.cars.bookings.isEmpty());

        act(activity, "Parkside Lot", "Book");
        pickRange();
        await(() -> services.cars.bookings.size() == 1);
        MapLayer layer = activity.getMapLayer().getLayerById(3);
        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals(services.cars.bookings.get(0).id, listed.get(0).getModelInfo().getBookingId());

        // The site forgets its sessions: the next listing signs the member out.
        services.reset();
        service.showLayer(layer);
        await(() -> !service.isSignedIn(layer));
    }

    /** Moving a Communauto booking's start past its chosen end books the shortest range: half an hour from the new start. */
    @Test
    public void communautoStartPastEndBooksHalfAnHour() throws Exception {
        act(activity, "Parkside Lot", "Book");
        signInOnSite("cam@example.org", "drive1");
        await(() -> picker() != null && picker().getDialog() != null && picker().getDialog().isShowing());
        HorizontalDatePicker start = picker().getDialog().findViewById(R.id.start_time);
        HorizontalDatePicker end = picker().getDialog().findViewById(R.id.end_time);
        // The end a quarter hour after its first choice, then the start an hour later, past it.
        stepRight(end, 1);
        stepRight(start, 4);
        pickRange();
        await(() -> services.cars.bookings.size() == 1);
        CarShare.Booking booking = services.cars.bookings.get(0);
        assertEquals(30 * 60 * 1000L, booking.end - booking.start);
    }

    /**
     * Evo: a refused login keeps the dialog, an accepted one keeps the password and books
     * the car once; the current booking is listed, then cancelled.
     */
    @Test
    public void evoSignInBookCancelAndCurrentBooking() throws Exception {
        EvoBookingService service = EvoBookingService.getInstance(activity);
        service.addListener(new Listener());
        MapLayer layer = activity.getMapLayer().getLayerById(7);
        act(activity, "Car 701", "Book");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "eve@example.org", "wrong");
        await(() -> results.contains(CarActionStatus.ERROR));
        assertFalse(service.isSignedIn(layer));
        assertTrue(login.isShowing());

        signIn(login, "eve@example.org", "right");
        MapLayerPlacemark car = placemark(activity, 7, "Car 701");
        await(() -> !login.isShowing() && car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertEquals("right", prefs().getString("evo_password", null));
        assertEquals(1, services.requests.stream().filter(r -> r.body.contains("<CreateBooking")).count());
        assertEquals("701", services.cars.bookings.get(0).car);

        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": EVO 701", listed.get(0).getAnnotationInfo().getTitle());
        service.cancelReservation(layer, car);
        await(() -> !car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertTrue(services.cars.bookings.isEmpty());
    }

    /**
     * A Twist car booked from its sheet while signed out: sign-in through the booking
     * proxy, one booking marking the car once, the layer lists it, and the reserved car's sheet
     * cancels it.
     */
    @Test
    public void everyrideSignInBookCancelAndList() throws Exception {
        TwistBookingService service = TwistBookingService.getInstance(activity);
        service.addListener(new Listener());
        act(activity, "Car PA-801", "Book");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "tina", "bad");
        await(() -> results.contains(CarActionStatus.ERROR));
        assertTrue(login.isShowing());
        MapLayer layer = activity.getMapLayer().getLayerById(8);
        assertFalse(service.isSignedIn(layer));

        signIn(login, "tina", "pw");
        MapLayerPlacemark car = placemark(activity, 8, "Car PA-801");
        // The booking's answer is applied on the main looper after the server has it.
        await(() -> !login.isShowing() && car.getModelInfo().getBookingId() != null);
        assertEquals(1, services.requests.stream().filter(r -> r.path.endsWith("/createBooking/")).count());
        assertEquals("tina", prefs().getString("twist_username", null));
        assertEquals("pw", prefs().getString("twist_password", null));
        assertEquals("PA-801", services.cars.bookings.get(0).car);
        assertEquals(services.cars.bookings.get(0).id, car.getModelInfo().getBookingId());
        // The icon changes when the answer reaches the main looper, after the booking id is set.
        await(() -> "sharing-car-8-reserved".equals(car.getAnnotationInfo().getIcon()));
        // A cancel that the proxy answers with an error keeps the booking and reports the error.
        String bookingId = car.getModelInfo().getBookingId();
        car.getModelInfo().setBookingId("0");
        results.clear();
        act(activity, "Car PA-801", activity.getString(R.string.cancel_reservation));
        await(() -> !results.isEmpty());
        assertEquals(CarActionStatus.ERROR, results.get(0));
        assertTrue(car.getModelInfo().isReserved());
        car.getModelInfo().setBookingId(bookingId);

        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals("PA-801", listed.get(0).getId());
        act(activity, "Car PA-801", activity.getString(R.string.cancel_reservation));
        await(() -> services.cars.bookings.isEmpty() && layer.getPlacemarks().stream().noneMatch(p -> p.getModelInfo().isReserved()));
    }

    /**
     * Enjoy's car (model 210) and van (model 220) are booked by their rental id and
     * category, without plates, and the layer lists them back with their models.
     */
    @Test
    public void enjoyBooksByCategory() throws Exception {
        EnjoyBookingService service = EnjoyBookingService.getInstance(activity);
        service.addListener(new Listener());
        act(activity, "Car 901", "Book");
        signIn((SharingServiceLoginDialog) ShadowDialog.getLatestDialog(), "eli", "pw");
        MapLayerPlacemark car = placemark(activity, 9, "Car 901");
        await(() -> car.getModelInfo().getBookingId() != null);
        JSONObject vehicle = new JSONObject(services.last("POST", "/createBooking/").body).getJSONObject("data").getJSONObject("vehicle");
        assertEquals("901", vehicle.getString("virtualRentalID"));
        assertEquals("8", vehicle.getString("carCategoryID"));
        assertEquals("", vehicle.getString("plates"));
        assertEquals(services.cars.bookings.get(0).id, car.getModelInfo().getBookingId());

        MapLayerPlacemark van = placemark(activity, 9, "Van 902");
        act(activity, "Van 902", "Book");
        await(() -> van.getModelInfo().getBookingId() != null);
        assertEquals("902", services.cars.bookings.get(1).car);
        service.showLayer(activity.getMapLayer().getLayerById(9));
        await(() -> listed.size() == 2);
        assertEquals("902", listed.get(1).getId());
        assertEquals("220", listed.get(1).getModelInfo().getModelId());
    }

    /**
     * Pogo sign-in reads the customer from the profile; the booking requests an offer and
     * reserves it, once; the layer lists live reservations. Pogo cars are not reservable from the
     * map, so a reserved one is not shown and cannot be cancelled.
     */
    @Test
    public void pogoSignInAndBookThroughOffer() throws Exception {
        PogoService service = PogoService.getInstance(activity);
        service.addListener(new Listener());
        act(activity, "Car 1002", "Book");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "pat@example.org", "pw");
        MapLayerPlacemark car = placemark(activity, 10, "Car 1002");
        await(() -> !login.isShowing() && car.getAnnotationInfo().getIcon().endsWith("-reserved"));
        assertEquals(1, services.requests.stream().filter(r -> r.method.equals("POST") && r.path.endsWith("/Reservations")).count());
        assertEquals("314", prefs().getString("pogo_customer_id", null));
        assertEquals("cityId=11&reservationType=14&customerId=314&itemId=1002", services.last("POST", "/ReservationRequests").body);
        assertEquals("1002", services.cars.bookings.get(0).car);
        assertEquals(activity.getString(R.string.reserved_vehicle), car.getAnnotationInfo().getTitle());

        MapLayer layer = activity.getMapLayer().getLayerById(10);
        assertFalse(service.acceptsPlacemark(layer, car));
        assertTrue(service.acceptsPlacemark(layer, placemark(activity, 10, "Car 1001")));
        service.cancelReservation(layer, car);
        await(() -> results.contains(CarActionStatus.ERROR));
        assertTrue(car.getModelInfo().isReserved());
        service.showLayer(layer);
        await(() -> listed.size() == 1);
        assertEquals(activity.getString(R.string.reserved_vehicle) + ": PG 1002", listed.get(0).getAnnotationInfo().getTitle());
    }

    /**
     * Booking a car2go car opens the car2go app on the car, or its store page when the app
     * is missing; the "automobile" layer's sign-in opens its account page.
     */
    @Test
    public void car2goOpensItsAppAndAutomobileSignsIn() throws Exception {
        act(activity, "Car 1101", "Book");
        assertEquals("car2go://car2go.com/vehicle/1101?latlng=45.5015,-73.559", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo store = new android.content.pm.ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.car2go"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        act(activity, "Car 1101", "Book");
        assertEquals("market://details?id=com.car2go", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getApplication()).checkActivities(false);

        act(activity, "Car 1201", "Sign in");
        assertEquals("https://accounts.example/civic-cars/account", shadowOf(webView()).getLastLoadedUrl());
    }

    private android.content.SharedPreferences prefs() {
        return activity.getSharedPreferences("Transit", 0);
    }

    private static WebView webView() {
        return NearbyBase.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    }

    /**
     * Signs in on the account page of the sign-in dialog. A web view loads nothing under
     * Robolectric, so the test plays it: it posts the page's form, keeps the cookie the site sets,
     * and tells the dialog's page client where the browser ended up.
     */
    private static void signInOnSite(String login, String password) throws Exception {
        WebView web = webView();
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        HttpURLConnection form = (HttpURLConnection) new URL(action.group(1)).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        String next = form.getHeaderField("Location");
        if (next != null) CookieManager.getInstance().setCookie(next, form.getHeaderField("Set-Cookie"));
        shadowOf(web).getWebViewClient().onPageFinished(web, next != null ? next : action.group(1));
        idle(100);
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

    /** Presses the right key on the picker, item by item, letting each step settle. */
    private static void stepRight(HorizontalDatePicker picker, int items) {
        for (int i = 0; i < items; i++) {
            picker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            for (int j = 0; j < 10; j++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                picker.computeScroll();
            }
        }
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
