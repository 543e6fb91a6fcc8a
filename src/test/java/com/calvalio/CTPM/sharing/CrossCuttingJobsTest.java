/*
 * Robolectric tests that start the app's services and main screen, then wait for the engine's
 * asynchronous results to reach them. One test checks that sharing layers appear on the map and
 * that a saved account gets a plan name. The other checks that images come back through callbacks
 * and are then reused from a cache. Both rely on waitFor from SharingTestSupport to poll until a
 * condition holds.
 */
package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.server.ServiceServer;
import com.calvalio.CTPM.util.RouteImageUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Cross-cutting jobs: the engine's upcalls reaching the screens and services, and the route and
 * icon images the engine draws.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossCuttingJobsTest {
    /**
     * Only the first test sets this, so the other test leaves it null, which is why teardown
     * checks for null.
     */
    private ServiceServer services;

    @After
    public void tearDown() throws Exception {
        // Stops the server started by the test so it is not left running into the next test.
        if (services != null) services.stop();
    }

    /**
     * The sharing layers the engine sends reach the main screen's map, and the layer of a
     * service the rider is signed in to (from an earlier run) has its provider refresh the account.
     */
    @Test
    public void engineLayersReachMapAndTheirService() throws Exception {
        // Resets the PbscAccessService singleton before services start, so this test does not pick
        // up an instance left by an earlier test.
        resetSingletons(PbscAccessService.class);
        services = Start.startServices(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Transit", 0);
        // The _1 suffix on every key matches the layer id checked below. commit() writes
        // synchronously, so these keys exist before the activity starts.
        prefs.edit().putInt("pbsc_member_id_1", 77).putString("pbsc_username_1", "ada").putString("pbsc_password_1", "secret").commit();
        TransitActivity activity = startActivity(STATION_LAT, STATION_LNG);
        SharingMapLayer map = activity.getMapLayer();
        // The layer with id 1 must both exist and carry the expected name; waitFor keeps polling
        // until both are true.
        assertTrue(waitFor(() -> map.getLayerById(1) != null && "Alder Bikes".equals(map.getLayerById(1).getName())));
        // The plan name under the same _1 suffix only appears once the provider has refreshed the
        // account using the saved credentials.
        assertTrue(waitFor(() -> "Monthly".equals(prefs.getString("pbsc_plan_name_1", null))));
    }

    /**
     * Images the engine draws arrive on the main thread, are cached by name, size and
     * colour, and map-layer icons show a placeholder until theirs arrives. The image is one the
     * screens do not load themselves, so none of theirs can land in the cache during the test.
     */
    @Test
    public void engineImagesAreLoadedThenServedFromCache() throws Exception {
        TransitActivity activity = startActivity(STATION_LAT, STATION_LNG);
        // The cache is cleared after the activity starts, so only the loads made below can fill
        // it.
        RouteImageUtility.clearCache();
        AtomicReference<Bitmap> first = new AtomicReference<>();
        // The arguments are the name, the type, false for no colour, a scale of 1f, and a callback
        // that receives the bitmap.
        RouteImageUtility.loadImage(activity, "sharing-scooter", RouteImageUtility.RouteImageType.OTHER, false, 1f, (l, b) -> first.set(b));
        assertTrue(waitFor(() -> first.get() != null));
        AtomicReference<Bitmap> again = new AtomicReference<>();
        RouteImageUtility.loadImage(activity, "sharing-scooter", RouteImageUtility.RouteImageType.OTHER, false, 1f, (l, b) -> again.set(b));
        // The identical request is answered from the cache before loadImage returns, so again is
        // already set and holds the very same instance.
        assertSame(first.get(), again.get());
        AtomicReference<Bitmap> colored = new AtomicReference<>();
        RouteImageUtility.loadImage(activity, "sharing-scooter", RouteImageUtility.RouteImageType.OTHER, true, 1f, (l, b) -> colored.set(b));
        // Turning colour on changes the cache key, so there is no immediate hit and the callback
        // has not run yet.
        assertNull(colored.get());
        assertTrue(waitFor(() -> colored.get() != null));
        assertNotSame(first.get(), colored.get());

        AtomicReference<Bitmap> icon = new AtomicReference<>();
        // For an icon that is not cached yet, first is false and second is a placeholder bitmap;
        // the real icon arrives later through the callback.
        Pair<Boolean, Bitmap> placeholder = RouteImageUtility.loadMapLayerImage(activity, "sharing-scooter", (l, b) -> icon.set(b));
        assertFalse(placeholder.first);
        assertNotNull(placeholder.second);
        assertTrue(waitFor(() -> icon.get() != null));
        // Once the icon is cached, a null callback is enough: first is true and second is the
        // bitmap the earlier callback delivered.
        Pair<Boolean, Bitmap> loaded = RouteImageUtility.loadMapLayerImage(activity, "sharing-scooter", null);
        assertTrue(loaded.first);
        assertSame(icon.get(), loaded.second);
    }
}
