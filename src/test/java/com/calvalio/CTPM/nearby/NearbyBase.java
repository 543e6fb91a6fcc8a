package com.calvalio.CTPM.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.NearbyServicesAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.screen.BaseMapScreen;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.ui.TransitBanner;
import com.google.android.gms.maps.model.Marker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the nearby tests: a fresh engine and event bus per test (as a new process), the
 * engine's clock pinned to a Wednesday noon in the sample network's time zone (every line runs
 * then, and every alert of the sample is in force), and the device standing at a given point.
 */
public abstract class NearbyBase {
    /** Central Station of the sample network, where lines 10, 24 and 55, the metro and the train stop. */
    static final double STATION_LAT = 45.5006, STATION_LNG = -73.5662;
    /** Far outside the sample network's region. */
    static final double FAR_LAT = 48.8566, FAR_LNG = 2.3522;
    /** Wednesday 16 December 2026, 12:00 in America/Toronto. */
    static final long WEDNESDAY_NOON = 1797440400L;

    protected Application app;
    protected ActivityController<TransitActivity> controller;
    protected TransitActivity activity;
    /**
     * Remembered so that every settle() sends its fix at the same point.
     */
    private double lat, lng;

    @Before
    public void freshProcess() throws Exception {
        // The singletons are cleared through reflection, so the next use builds fresh ones, as in
        // a new process.
        setStatic(TransitLib.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        TransitEngine.reset();
        // The value comes from clock(), so subclasses pick the pinned time, or 0 for the wall
        // clock.
        TransitEngine.pinnedNow = clock();
        // A static flag would otherwise carry over from an earlier test.
        RidingModeService.running = false;
        // Butterknife's click debouncing is re-enabled by a runnable on the main looper, which a
        // previous test's end may have dropped.
        Field debounce = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        app = RuntimeEnvironment.getApplication();
    }

    /** The engine's clock for the test (seconds; 0 follows the wall clock). */
    protected long clock() {
        // Overridden by tests that need another time.
        return WEDNESDAY_NOON;
    }

    @After
    public void endProcess() throws Exception {
        if (controller != null) {
            try {
                // A failure while tearing down is swallowed, so it does not hide the test's own
                // result.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        TransitEngine.pinnedNow = 0;
        // Dropping the bus again also drops every subscriber the test registered, such as
        // ScreenRequests.
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /** Starts the main screen (nearby) with the device at the point, and lets it load. */
    protected TransitActivity start(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        // The device is placed before the activity is built, so its first location lookup already
        // finds the fix.
        placeDevice(app, lat, lng);
        controller = Robolectric.buildActivity(TransitActivity.class).setup();
        activity = controller.get();
        // 6 x settle(300) is 1.8 s of looper time, with a fresh fix at each step.
        for (int i = 0; i < 6; i++) settle(300);
        return activity;
    }

    /** One step of time: a fresh fix at the device's point, background work, then the main looper. */
    protected void settle(long millis) {
        // fix() stamps the current time, so each step delivers a fix that is new, not a repeated
        // one.
        shadowOf(locationManager()).simulateLocation(fix(lat, lng));
        idle(millis);
    }

    /** Main looper time passes; background work (loaders) gets some real time too. */
    protected static void idle(long millis) {
        // Each 100 ms of looper time gets 10 ms of real sleep: settle(300) sleeps 30 ms for 300 ms
        // of looper time, and settle(1) still runs one full 100 ms step.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    protected static boolean waitFor(BooleanSupplier condition) {
        // 200 rounds, each with at least 50 ms of real sleep, make the 10 s bound; each round also
        // advances the looper by 100 ms.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // One last check after the final round.
        return condition.getAsBoolean();
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The app set up as on a device: Facebook ready, location allowed and on, the device at the point. */
    public static void placeDevice(Application app, double lat, double lng) {
        // The manifest carries no Facebook app id (a deployment setting).
        com.facebook.FacebookSdk.setApplicationId("0");
        // The SDK is initialised only after the app id is set.
        com.facebook.FacebookSdk.sdkInitialize(app);
        // Granted up front, so no permission prompt interrupts the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both providers report the same last known fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lng));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(lat, lng));
    }

    public static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy is in metres.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        // Stamped now on both the wall clock and the elapsed-realtime clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    protected NearbyScreen nearby() {
        return (NearbyScreen) screen();
    }

    protected RecyclerView list() {
        return (RecyclerView) screen().getView().findViewById(R.id.routes_recycler);
    }

    protected NearbyServicesAdapter adapter() {
        return (NearbyServicesAdapter) list().getAdapter();
    }

    /** The services the list holds (the map header row excluded). */
    protected List<NearbyService> services() {
        List<NearbyService> out = new ArrayList<>();
        NearbyServicesAdapter a = adapter();
        // Starts at firstRow() so the map header is skipped.
        for (int i = firstRow(); i < a.getItemCount(); i++) out.add(a.getItem(i));
        return out;
    }

    /** The adapter position of the first service: 1 below the map header, 0 without it. */
    protected int firstRow() {
        try {
            // Reads the adapter's private hasHeader flag; any reflection failure becomes a test
            // failure.
            return (Boolean) field(adapter(), "hasHeader") ? 1 : 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected List<String> routeNames() {
        List<String> out = new ArrayList<>();
        for (NearbyService s : services()) if (s instanceof NearbyRoute) out.add(((NearbyRoute) s).getShortName());
        return out;
    }

    /** Lays the list out tall enough to bind every row (the map header fills the screen). */
    protected void layOut(RecyclerView list) {
        // 20000 px of exact height puts every row inside the bounds, so each one is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The adapter position of the first service matching, or -1. */
    protected int position(java.util.function.Predicate<NearbyService> match) {
        NearbyServicesAdapter a = adapter();
        for (int i = firstRow(); i < a.getItemCount(); i++) if (match.test(a.getItem(i))) return i;
        return -1;
    }

    protected NearbyRoute route(String shortName) {
        for (NearbyService s : services())
            if (s instanceof NearbyRoute && shortName.equals(((NearbyRoute) s).getShortName())) return (NearbyRoute) s;
        return null;
    }

    /** The dialog last shown, if it is still showing. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog() keeps returning a dialog after it is dismissed, hence the isShowing()
        // check.
        return d != null && d.isShowing() ? d : null;
    }

    /** Picks the entry of the bottom sheet shown last whose menu id is given. */
    protected static void pickSheetItem(int itemId) {
        pickSheetItem(item -> item.getItemId() == itemId);
    }

    /** Picks the entry of the bottom sheet shown last with the given title. */
    public static void pickSheetItem(String title) {
        pickSheetItem(item -> title.equals(String.valueOf(item.getTitle())));
    }

    private static void pickSheetItem(java.util.function.Predicate<MenuItem> match) {
        Dialog d = shownDialog();
        // Uses the first AdapterView in the sheet's window; with no dialog showing, d is null and
        // this throws.
        AdapterView<?> list = find(d.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && match.test((MenuItem) item)) {
                // No row view is passed; only the position and its id.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                // The main looper runs the click's effects before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such sheet item");
    }

    /** The titles the bottom sheet shown last offers. */
    protected static List<String> sheetItems() {
        List<String> out = new ArrayList<>();
        AdapterView<?> list = find(shownDialog().getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem) out.add(String.valueOf(((MenuItem) item).getTitle()));
        }
        return out;
    }

    /** The first view of the type under root (root included), or null. */
    public static <T> T find(View root, Class<T> type) {
        // Depth-first, root first; the first match in child order wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The visible marker with this title on the activity's map, or null. */
    public static Marker marker(TransitActivity activity, String title) {
        // Hidden markers are skipped even when their title matches.
        for (Marker m : activity.getGoogleMap().getMarkers()) if (title.equals(m.getTitle()) && m.isVisible()) return m;
        return null;
    }

    /** The banner the current screen shows, or null. */
    protected TransitBanner shownBanner() {
        TransitBanner banner = ((BaseMapScreen) screen()).getBannerView();
        return banner != null && banner.isShowing() ? banner : null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The bound row holding the service at the given adapter position, laid out first. */
    protected RecyclerView.ViewHolder holder(int position) {
        RecyclerView list = list();
        layOut(list);
        return list.findViewHolderForAdapterPosition(position);
    }

    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree; only its own flag
        // is checked, not its parents'.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and blank ones are left out.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Records the screens asked for on the event bus, before the activity opens them; with
     * {@code stop} set, the request goes no further (the screen is not opened).
     */
    public static class ScreenRequests {
        final List<BundleEvents.BundleWithCode> seen = new ArrayList<>();
        private final boolean stop;

        ScreenRequests(boolean stop) {
            this.stop = stop;
            // Registers on the default bus; endProcess() drops that bus, which ends the
            // registration.
            EventBus.getDefault().register(this);
        }

        /**
         * POSTING with priority 100 runs this before lower-priority subscribers on the posting
         * thread, which is what lets cancelEventDelivery keep the request from reaching them.
         */
        @Subscribe(threadMode = ThreadMode.POSTING, priority = 100)
        public void onScreen(BundleEvents.BundleWithCode event) {
            seen.add(event);
            if (stop) EventBus.getDefault().cancelEventDelivery(event);
        }

        BundleEvents.BundleWithCode last() {
            // Null when no request was seen.
            return seen.isEmpty() ? null : seen.get(seen.size() - 1);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Only a field declared on this exact class is found, not one declared on a superclass.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object target, String name) throws Exception {
        // Walks up the superclasses for fields declared higher up; the subclass's own field wins
        // if a name repeats.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
