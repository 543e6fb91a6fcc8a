package com.calvalio.CTPM.launch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.TransitLaunchActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device would: a fresh engine and event bus per test (as a new process would
 * have), the device standing in the sample network with location allowed unless a test says not.
 */
public abstract class LaunchBase {
    /** In the sample network, near Market Square. */
    static final double LAT = 45.5010, LNG = -73.5655;

    protected Application app;
    /**
     * Holds every activity started here so endProcess can tear it down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Saved so the choreographer's delay can be put back after the test.
     */
    private Duration frameDelay;

    @Before
    public void freshProcess() throws Exception {
        // Clearing these singletons means the next getInstance builds against this test's
        // application, not a previous test's.
        NearbyBase.setStatic(TransitLib.class, "instance", null);
        // Subscribers left by earlier tests' activities would otherwise still get this test's
        // events.
        NearbyBase.setStatic(EventBus.class, "defaultInstance", null);
        TransitEngine.reset();
        // The flag is static, so a ride set by an earlier test would carry over.
        RidingModeService.running = false;
        // Frames come with the clock, so endless animations (the tutorial's) do not keep the
        // looper busy forever.
        frameDelay = org.robolectric.shadows.ShadowChoreographer.getFrameDelay();
        // While paused, frames come only as the looper clock is advanced, one per 16 ms.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        app = RuntimeEnvironment.getApplication();
        // The manifest carries no Facebook app id (a deployment setting).
        com.facebook.FacebookSdk.setApplicationId("0");
        // The SDK is initialized only after the id is set.
        com.facebook.FacebookSdk.sdkInitialize(app);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The first location read places the device at LAT, LNG.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, NearbyBase.fix(LAT, LNG));
    }

    @After
    public void endProcess() throws Exception {
        // Live activities are destroyed before the statics are reset, so their teardown uses this
        // test's bus and engine. Exceptions are swallowed so one failing teardown does not skip
        // the rest or the reset.
        for (ActivityController<?> c : controllers) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        NearbyBase.setStatic(EventBus.class, "defaultInstance", null);
        TransitEngine.reset();
        // Unpausing and restoring the delay keeps other test classes unaffected.
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(frameDelay);
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A ride runs. The riding service is not bound here (its ride lives in the service, which the
     * screens then read), so the screens keep what the activity chose.
     */
    protected void rideRunning() {
        // Binding to the riding service fails, so no connection ever reports a ride.
        shadowOf(app).declareComponentUnbindable(
                new android.content.ComponentName(app, com.calvalio.CTPM.service.RidingModeService.class));
        RidingModeService.running = true;
        // A device tells a connection of a lost service, not of an unbinding.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    protected TransitActivity startMain(Intent intent) {
        ActivityController<TransitActivity> c = Robolectric.buildActivity(TransitActivity.class, intent);
        controllers.add(c);
        // setup runs the activity through create, start, resume and becoming visible.
        c.setup();
        idle(500);
        return c.get();
    }

    protected ActivityController<TransitActivity> controller(TransitActivity activity) {
        // Only startMain adds TransitActivity controllers, and lookup is by identity, so the cast
        // holds for any activity found. Returns null for an activity not started here.
        for (ActivityController<?> c : controllers) if (c.get() == activity) return (ActivityController<TransitActivity>) c;
        return null;
    }

    /** Opens a transit:// link; returns the intent it hands to TransitActivity, or null. */
    protected Intent openLink(String link) throws InterruptedException {
        // The explicit class starts the launch activity directly, without resolving the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, TransitLaunchActivity.class);
        return launch(Robolectric.buildActivity(TransitLaunchActivity.class, intent));
    }

    /** Runs a launch activity until it hands over to TransitActivity (geocoding runs on a thread). */
    protected Intent launch(ActivityController<? extends Activity> c) throws InterruptedException {
        controllers.add(c);
        Activity launcher = c.setup().get();
        // Up to 100 rounds. Each round sleeps 20 ms and 5 ms in real time and moves the looper 100
        // ms, which gives geocoding about 2.5 s in total.
        for (int i = 0; i < 100; i++) {
            // The handover may be started from the activity or from the application context, so
            // both queues are checked.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
            idle(50);
        }
        return null;
    }

    /** Main looper time passes; background work gets some real time too. */
    protected static void idle(long millis) {
        // Each step gives threads 5 ms of real time, then moves the looper 100 ms. The step count
        // rounds up: idle(300) is three steps, idle(50) is one, idle(0) is none.
        for (long t = 0; t < millis; t += 100) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Runs whatever is due at the final clock time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(NearbyBase.fix(lat, lng));
        idle(300);
    }

    protected static Fragment screen(TransitActivity activity) {
        // Without this, a commit() not yet run would leave the old fragment in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    protected static int backStack(TransitActivity activity) {
        // The Nearby root counts as 0.
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }
}
