package com.calvalio.CTPM.trips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Shared setup of the trip tests: the engine's clock pinned, the device located in the sample
 * network, TransitActivity started, and ways to let the loaders and the main looper run.
 */
final class Trips {
    /**
     * The engine's clock: Wednesday 16 January 2030 at noon in the network's time zone, when
     * every line but the rush-hour express runs.
     */
    static final long NOON = 1894813200L;
    /** Beside the Harbourfront stop of route 10 and the 55. */
    static final double HARBOUR_LAT = 45.4987, HARBOUR_LNG = -73.5562;
    /** Beside the General Hospital stop, the end of route 10. */
    static final double HOSPITAL_LAT = 45.5108, HOSPITAL_LNG = -73.5798;

    /**
     * Only static helpers; never instantiated.
     */
    private Trips() {
    }

    static ActivityController<TransitActivity> start(double lat, double lng) throws Exception {
        // The engine is reset and its clock pinned before the activity exists, so the very first
        // plans already use NOON.
        TransitEngine.reset();
        TransitEngine.pinnedNow = NOON;
        Application app = RuntimeEnvironment.getApplication();
        // The device is placed before the activity is built, so the activity's first location
        // lookups see it.
        NearbyBase.placeDevice(app, lat, lng);
        // A fresh process: no ride, library, event bus or speech engine left from an earlier test,
        // and clicks not held back by the debouncing of a click the earlier test ended on.
        RidingModeService.running = false;
        // These singletons are cleared through reflection.
        NearbyBase.setStatic(Class.forName("com.calvalio.CTPM.shadows.RideSession"), "active", null);
        NearbyBase.setStatic(com.calvalio.CTPM.data.TransitLib.class, "instance", null);
        NearbyBase.setStatic(EventBus.class, "defaultInstance", null);
        NearbyBase.setStatic(com.calvalio.CTPM.util.TextToSpeechManager.class, "instance", null);
        NearbyBase.setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        // The system's part: binding RidingModeService gives its binder; unbinding tells nothing back.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The binder given to bindService comes from this created service, so the screens and
        // rideService reach the same instance.
        rideService = Robolectric.buildService(RidingModeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RidingModeService.class), rideService.get().onBind(null));
        // Set before setup so that settle feeds fixes from the first step onward.
        here = new double[]{lat, lng};
        ActivityController<TransitActivity> controller = Robolectric.buildActivity(TransitActivity.class).setup();
        // Eight steps give about 2.4 s of main-looper time and about half a second of real time
        // for the loaders.
        settle(8);
        return controller;
    }

    static void stop(ActivityController<TransitActivity> controller) {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // a screen left half-open must not hide the test's own result
        }
        // The clock is unpinned so that the pinned time does not carry over into other tests.
        TransitEngine.pinnedNow = 0;
        RidingModeService.running = false;
        try {
            rideService.destroy();
        } catch (RuntimeException ignored) {
            // the service may be gone with the test
        }
    }

    private static double[] here;
    /** The riding mode service the screens bind to. */
    static ServiceController<RidingModeService> rideService;

    static RidingModeService.RideBinder rideBinder() {
        return (RidingModeService.RideBinder) rideService.get().onBind(null);
    }

    /** Moves the device. */
    static void moveTo(double lat, double lng) throws InterruptedException {
        // The new place only takes effect through the fixes sent during the settle steps below.
        here = new double[]{lat, lng};
        settle(2);
    }

    /** Steps of time: a fix, the loaders' threads, then the main looper. */
    static void settle(int steps) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < steps; i++) {
            // A fix is sent on every step so that listeners keep getting a current location; no
            // fix is sent before a place is set.
            if (here != null) shadowOf(lm).simulateLocation(NearbyBase.fix(here[0], here[1]));
            // The real sleep lets the loaders' background threads run, because idleFor only
            // advances the main looper.
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Runs until the value is there (not null, not false), for up to about ten seconds. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 100 tries, each 40 ms of real time plus 100 ms of looper time, give about ten seconds on
        // the looper clock.
        for (int i = 0; i < 100; i++) {
            T v = value.get();
            // Boolean.FALSE counts as not there yet, so conditions written as boolean suppliers
            // also work.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last read after the loop; it can still be null or false, and callers assert on it.
        return value.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void open(int layout, Bundle extras) {
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(layout, extras));
        idle();
    }

    static Fragment screen(TransitActivity activity) {
        // Pending transactions are run first so that a screen that was just committed is found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself is included, and the walk is depth first, so the results follow the
        // layout order.
        if (type.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : views(root, TextView.class)) {
            // Hidden views are skipped, so only text the user would see ends up in the result, one
            // line per view.
            if (t.isShown() && t.getText() != null) sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }
}
