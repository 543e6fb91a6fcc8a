package com.calvalio.CTPM.sharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.nearby.NearbyBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the sharing tests: the main screen started at a position in the sample network,
 * whose map shows the sample sharing layers, and the steps a rider takes on them.
 */
public class SharingTestSupport {
    /** Central Station East bike station of the sample network, and a point next to it. */
    static final double STATION_LAT = 45.501, STATION_LNG = -73.565;

    /**
     * Drops the process-wide service singletons: each test has a new application, and a singleton
     * made in an earlier test would still hold that test's preferences.
     */
    static void resetSingletons(Class<?>... types) throws Exception {
        // Each given type must hold a static field named "instance"; nulling it makes the next use
        // build the singleton again for this test's application.
        for (Class<?> type : types) NearbyBase.setStatic(type, "instance", null);
    }

    /** Starts the main screen with the device at the given position. */
    static TransitActivity startActivity(double lat, double lng) throws Exception {
        // An engine as a new process finds it, whatever an earlier test left in it.
        com.calvalio.CTPM.shadows.TransitEngine.reset();
        // The engine follows the wall clock: the app counts a sharing layer whose update time is
        // older than five update periods as cached, and offers no actions on it.
        com.calvalio.CTPM.shadows.TransitEngine.pinnedNow = 0;
        // Frames come with the clock (Robolectric resets this after each test), so an endless
        // animation, such as the nearby pager's pagination hint, cannot keep the looper busy.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // With frames paused, one frame runs per 16 ms of looper time, so idle(100) runs about six
        // frames and no more.
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = RuntimeEnvironment.getApplication();
        // The position is set before the screen is built, so the screen starts at it.
        NearbyBase.placeDevice(app, lat, lng);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TransitActivity activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        // Ten fixes 100 ms apart cover a location listener that registers late in startup;
        // together they pass one second of looper time.
        for (int i = 0; i < 10; i++) {
            shadowOf(lm).simulateLocation(NearbyBase.fix(lat, lng));
            idle(100);
        }
        return activity;
    }

    /** Lets background work run for a moment, then the main looper. */
    static void idle(long millis) throws InterruptedException {
        // A quarter of the span is waited in real time for background threads, then the looper's
        // clock moves the whole span: idle(100) sleeps 25 ms and runs 100 ms of looper time.
        Thread.sleep(millis / 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper, 100 ms of its time a step while background tasks work, until the
     * condition holds (200 steps at most).
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 20 s of looper time, and at least 10 s of real sleep when the condition never
        // holds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // One last check, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }

    /** The placemark of the sample layer with this name, as the map holds it. */
    static MapLayerPlacemark placemark(TransitActivity activity, int layerId, String name) {
        // The first placemark whose name matches exactly; an absent one fails the test here.
        for (MapLayerPlacemark p : activity.getMapLayer().getLayerById(layerId).getPlacemarks()) if (name.equals(p.getName())) return p;
        throw new AssertionError("no placemark " + name);
    }

    /** Opens the action sheet of the placemark's marker on the map and picks the entry with this title. */
    static void act(TransitActivity activity, String placemark, String title) throws InterruptedException {
        // Tapping the marker's info window is what opens the action sheet.
        activity.getGoogleMap().performInfoWindowClick(NearbyBase.marker(activity, placemark));
        idle(100);
        NearbyBase.pickSheetItem(title);
        idle(100);
    }

    /** Types the user name and password in the sharing service's sign-in dialog and confirms. */
    public static void signIn(SharingServiceLoginDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
