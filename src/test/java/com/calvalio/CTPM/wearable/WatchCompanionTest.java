package com.calvalio.CTPM.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.CTPM.NearbyActivity;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.conts.WearableConstants;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.ui.MinorErrorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The watch and the phone side of the companion in one app: the wearable stand-in carries the
 * messages between ListenToHandheldService and ListenToWearablesService, and the engine stand-in
 * answers the phone's nearby search.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCompanionTest {
    /** Ferry Terminal of the sample network: three lines stop near it, fewer than the watch's five rows. */
    private static final double STATION_LAT = 45.496, STATION_LNG = -73.553;
    /** Far outside the sample network's region. */
    private static final double FAR_LAT = 48.8566, FAR_LNG = 2.3522;

    /**
     * Runs after a failed test too, so the pinned noon does not reach later tests in the same
     * process.
     */
    @org.junit.After
    public void unpinClock() {
        TransitEngine.pinnedNow = 0;
    }

    @Test
    public void watchListsNearbyLinesChangesDirectionAndShowsErrors() throws Exception {
        // A new process: no engine, library, event bus or watch session left by an earlier test.
        TransitEngine.reset();
        // Nulling these static fields drops what an earlier test left behind. Each name must match
        // a declared field of its class, or getDeclaredField throws.
        for (Object[] field : new Object[][]{{com.calvalio.CTPM.data.TransitLib.class, "instance"},
                {org.greenrobot.eventbus.EventBus.class, "defaultInstance"}, {LocationProvider.class, "instance"},
                {com.calvalio.CTPM.util.WearableMessenger.class, "instance"}, {com.calvalio.CTPM.util.WearableStateStore.class, "instance"}}) {
            java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The watch sessions live in a static map, which is emptied rather than nulled.
        java.lang.reflect.Field sessions = NearbyWearableSession.class.getDeclaredField("instances");
        sessions.setAccessible(true);
        ((java.util.Map<?, ?>) sessions.get(null)).clear();
        // Every line runs at noon: the engine's clock is pinned there, a day ahead of the wall clock.
        TransitEngine.pinnedNow = java.time.ZonedDateTime.now(java.time.ZoneId.of("America/Toronto")).plusDays(1)
                .withHour(12).withMinute(0).withSecond(0).withNano(0).toEpochSecond();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(NearbyBase.fix(STATION_LAT, STATION_LNG));

        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<NearbyActivity> controller = Robolectric.buildActivity(NearbyActivity.class).setup();
        NearbyActivity activity = controller.get();

        // The watch asks, the phone answers from the engine, and the list fills.
        ListView list = waitForRows(activity, 2);
        assertTrue(rowCount(list) >= 2);
        View row = firstRow(list);
        TextView headsign = (TextView) row.findViewById(R.id.wear_route_headsign);
        String firstHeadsign = headsign.getText().toString();
        assertFalse(firstHeadsign.isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.wear_route_minutes)).getText().toString().isEmpty());

        // Tapping the direction asks the phone for the next direction; the phone applies it and
        // sends it with its next update.
        row.findViewById(R.id.wear_route_direction).performClick();
        String changed = firstHeadsign;
        // At most 400 rounds of 20 ms, about 8 s of real time. The looper moves one
        // UPDATE_INTERVAL at rounds 0, 50, ..., 350, eight times in all.
        for (int i = 0; i < 400 && changed.equals(firstHeadsign); i++) {
            // The phone's updates come every UPDATE_INTERVAL of the looper's clock, and are
            // loaded on the loader's thread in real time.
            if (i % 50 == 0)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WearableConstants.UPDATE_INTERVAL));
            Thread.sleep(20);
            // The list is fetched and laid out again each round, since an update may rebuild its
            // rows.
            changed = ((TextView) firstRow(waitForRows(activity, 1)).findViewById(R.id.wear_route_headsign)).getText().toString();
        }
        assertNotEquals(firstHeadsign, changed);

        // A coarse fix keeps the phone's location updates running until an accurate one comes.
        Location coarse = NearbyBase.fix(STATION_LAT, STATION_LNG);
        coarse.setAccuracy(500);
        LocationProvider.getInstance(app).onLocationChanged(coarse);
        LocationProvider.getInstance(app).getLocation();
        shadowOf(locationManager).simulateLocation(coarse);
        idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Fixes come at most every five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(locationManager).simulateLocation(NearbyBase.fix(STATION_LAT, STATION_LNG));
        idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // A phone far from any line answers with an error, which the watch shows in place of the
        // list.
        LocationProvider.getInstance(app).onLocationChanged(NearbyBase.fix(FAR_LAT, FAR_LNG));
        // Pausing and resuming makes the activity run onResume again with the far fix already
        // recorded.
        controller.pause().resume();
        MinorErrorLayout errorLayout = null;
        // Up to 200 rounds of 20 ms, about 4 s.
        for (int i = 0; i < 200; i++) {
            idle();
            errorLayout = findErrorLayout(activity);
            if (errorLayout != null && errorLayout.isErrorShown())
                break;
            Thread.sleep(20);
        }
        assertTrue(errorLayout != null && errorLayout.isErrorShown());
        assertFalse(((TextView) errorLayout.findViewById(R.id.minor_error_message)).getText().toString().isEmpty());
        assertEquals(View.INVISIBLE, list.getVisibility());

        controller.pause().stop().destroy();
    }

    /**
     * Runs only the tasks already due and leaves the looper's clock where it is, which is why
     * timed updates need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, while the loaders work on their own threads, until the list has the
     * given number of rows or five seconds have passed. The list is laid out on a watch-sized
     * screen so its rows exist as views.
     */
    private static ListView waitForRows(NearbyActivity activity, int rows) throws InterruptedException {
        ListView list = null;
        // 250 rounds of 20 ms make the five seconds.
        for (int i = 0; i < 250; i++) {
            idle();
            list = (ListView) activity.findViewById(R.id.list);
            if (list != null && rowCount(list) >= rows)
                break;
            Thread.sleep(20);
        }
        assertTrue("the watch list has no rows", list != null && rowCount(list) >= rows);
        // 320 by 320 px, exactly. Without measure and layout the ListView has no child views, and
        // getChildAt finds none.
        int size = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 320, 320);
        return list;
    }

    private static int rowCount(ListView list) {
        if (list.getAdapter() == null)
            return 0;
        // The adapter of a list with headers or footers counts them too. For example, 1 header and
        // 6 lines give a count of 7, which is 6 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View firstRow(ListView list) {
        // The first data row's position is the header count, and its child index subtracts the
        // first visible position. For example, 1 header with first visible 0 gives child 1. Once
        // that row scrolls out of view the index is negative, and getChildAt returns null.
        return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private static MinorErrorLayout findErrorLayout(NearbyActivity activity) {
        // Only direct children of the content view are searched, so an error layout nested deeper
        // is not found.
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MinorErrorLayout)
                return (MinorErrorLayout) content.getChildAt(i);
        }
        return null;
    }
}
