package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.RouteImageUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Cross-cutting jobs: the engine's upcalls reaching the screens and services, and the route and
 * icon images the engine draws.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossCuttingJobsTest {
    private SharingTestSupport server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Job 108: map layers the engine sends reach the main screen's map layer, and a layer of a
     * signed-in sharing service has its provider refresh the account from the service.
     */
    @Test
    public void engineLayersReachMapAndTheirService() throws Exception {
        resetSingletons(PbscAccessService.class);
        TransitActivity activity = startActivity(STATION_LAT, STATION_LNG);
        server = new SharingTestSupport();
        server.pointEndpointsHere();
        server.on("GET /staging/proxies/pbsc/9108/authenticate", 200, "{\"id\":5,\"firstName\":\"Eve\",\"lastName\":\"Lane\"}");
        activity.getSharedPreferences("Transit", 0).edit().putInt("pbsc_member_id_9108", 5)
                .putString("pbsc_username_9108", "eve").putString("pbsc_password_9108", "pw").commit();
        SharingMapLayer map = activity.getMapLayer();
        assertNotNull(map);
        MapLayer layer = layer(9108, "pbsc", placemark("3", "Central Station East", STATION_LAT, STATION_LNG));

        TransitLib.sendMessage(new MapLayer[]{layer});
        assertTrue(waitFor(() -> map.getMapLayers().contains(layer)));
        // A new layer makes the next refresh show it through its service.
        map.refreshLayers();
        assertTrue(waitFor(() -> server.last("GET /staging/proxies/pbsc/9108/authenticate") != null));
        assertEquals("Basic ZXZlOnB3", server.last("GET /staging/proxies/pbsc/9108/authenticate").header("Authorization"));
    }

    /**
     * Job 110: images the engine draws arrive on the main thread, are cached by name, size and
     * colour, and map-layer icons show a placeholder until theirs arrives.
     */
    @Test
    public void engineImagesAreLoadedThenServedFromCache() throws Exception {
        TransitActivity activity = startActivity(STATION_LAT, STATION_LNG);
        RouteImageUtility.clearCache();
        AtomicReference<Bitmap> first = new AtomicReference<>();
        RouteImageUtility.loadImage(activity, "sharing-bike", RouteImageUtility.RouteImageType.OTHER, false, 1f, (l, b) -> first.set(b));
        assertTrue(waitFor(() -> first.get() != null));
        AtomicReference<Bitmap> again = new AtomicReference<>();
        RouteImageUtility.loadImage(activity, "sharing-bike", RouteImageUtility.RouteImageType.OTHER, false, 1f, (l, b) -> again.set(b));
        assertSame(first.get(), again.get());
        AtomicReference<Bitmap> colored = new AtomicReference<>();
        RouteImageUtility.loadImage(activity, "sharing-bike", RouteImageUtility.RouteImageType.OTHER, true, 1f, (l, b) -> colored.set(b));
        assertNull(colored.get());
        assertTrue(waitFor(() -> colored.get() != null));
        assertNotSame(first.get(), colored.get());

        AtomicReference<Bitmap> icon = new AtomicReference<>();
        Pair<Boolean, Bitmap> placeholder = RouteImageUtility.loadMapLayerImage(activity, "sharing-bike", (l, b) -> icon.set(b));
        assertFalse(placeholder.first);
        assertNotNull(placeholder.second);
        assertTrue(waitFor(() -> icon.get() != null));
        Pair<Boolean, Bitmap> loaded = RouteImageUtility.loadMapLayerImage(activity, "sharing-bike", null);
        assertTrue(loaded.first);
        assertSame(icon.get(), loaded.second);
    }
}
