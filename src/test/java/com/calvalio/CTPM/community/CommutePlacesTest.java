package com.calvalio.CTPM.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.screen.CommuteConfigScreen;
import com.calvalio.CTPM.server.ServiceServer;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Jobs 73 and 29 with the app's own services (their stand-in, as the start runs it): the commute
 * address search offers a place of the city from the places service, and the chosen one is looked
 * up for its position before it is saved as home.
 */
@RunWith(RobolectricTestRunner.class)
public class CommutePlacesTest {
    private ServiceServer services;

    @Before
    public void setUp() {
        AppDriver.reset();
        AppDriver.launchedBefore();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.finish();
        if (services != null) services.stop();
    }

    @Test
    public void placeFromTheServiceIsLookedUpAndSavedAsHome() throws Exception {
        TransitActivity activity = AppDriver.start(null);
        services = Start.startServices(activity);
        AppDriver.open(activity, R.layout.screen_commute_config, null);

        CommuteTest.choose(activity, R.id.home_ripple, "alder pav", "Alder Park Pavilion");
        assertTrue(String.valueOf(AppDriver.screen(activity)), AppDriver.screen(activity) instanceof CommuteConfigScreen);
        assertNotNull(services.last("GET", "/place/details"));
        List<TransitEngine.PlacemarkRec> favorites = TransitEngine.get().favorites();
        assertEquals(1, favorites.size());
        assertEquals(Placemark.FavoriteType.HOME.ordinal(), favorites.get(0).favoriteType);
        assertEquals(45.5155, favorites.get(0).lat, 1e-6);
        assertEquals(-73.5735, favorites.get(0).lng, 1e-6);
    }
}
