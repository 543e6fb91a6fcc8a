/*
 * Robolectric tests that drive TransitActivity through AppDriver. Each test starts the app's local
 * services, opens the commute config screen and uses choose to run the address search. It then
 * checks the favorites recorded by TransitEngine. setUp resets the driver before each test, and
 * tearDown finishes it and stops the services.
 */
package com.calvalio.CTPM.community;

import static com.calvalio.CTPM.community.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.screen.CommuteConfigScreen;
import com.calvalio.CTPM.screen.CommuteSearchAddressScreen;
import com.calvalio.CTPM.server.ServiceServer;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Setting home and work from the commute screen's address search, which offers
 * the places of the app's places service (its stand-in, as the start runs it) and, for what the
 * service does not know, the geocoder's.
 */
@RunWith(RobolectricTestRunner.class)
public class CommuteTest {
    /**
     * Null until a test starts the services; tearDown only stops them when set.
     */
    private ServiceServer services;

    @Before
    public void setUp() {
        AppDriver.reset();
        AppDriver.launchedBefore();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.finish();
        // The services are stopped after the driver has finished.
        if (services != null) services.stop();
    }

    private static void tap(View v) {
        // Both events land at (5, 5) inside the view, with the up 50 ms after the down. idle(1500)
        // runs before the next step.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1500);
    }

    /** Taps the home or work bubble, searches the address and picks the first result. */
    private static void choose(TransitActivity activity, int ripple, String query, String shown) {
        tap(AppDriver.screen(activity).getView().findViewById(ripple));
        Fragment search = AppDriver.screen(activity);
        // On failure, the message names the fragment actually shown.
        assertTrue(String.valueOf(search), search instanceof CommuteSearchAddressScreen);
        ((TextView) search.getView().findViewById(R.id.address_text)).setText(query);
        // The suggestions for the empty field (the saved places among them) give way to the search's.
        idle(300);
        // Results arrive later, so this polls up to 60 times with idle(100). It forces a layout
        // each time, so new rows become child views that findText can reach.
        RecyclerView results = (RecyclerView) search.getView().findViewById(R.id.address_recycler);
        for (int i = 0; i < 60 && AppDriver.findText(results, shown) == null; i++) {
            idle(100);
            PushNotificationsTest.layout(results);
        }
        assertTrue(AppDriver.texts(results).toString(), AppDriver.findText(results, shown) != null);
        // Climbs from the matching TextView to the row that is a direct child of the list, so the
        // tap goes to the row itself.
        View row = AppDriver.findText(results, shown);
        while (row.getParent() != results) row = (View) row.getParent();
        tap(row);
    }

    @Test
    public void homeAndWorkAreSavedAndTheCommuteIsPreviewed() throws Exception {
        services = Start.startServices(AppDriver.app());
        TransitActivity activity = AppDriver.start(null);
        Fragment config = AppDriver.open(activity, R.layout.screen_commute_config, null);
        assertTrue(String.valueOf(config), config instanceof CommuteConfigScreen);

        // Home: a place of the service, looked up for its position before it is saved.
        choose(activity, R.id.home_ripple, "alder pav", "Alder Park Pavilion");
        // Work at the same place first: each kind keeps its own record.
        choose(activity, R.id.work_ripple, "alder pav", "Alder Park Pavilion");
        // Home and work at the same place still give two records.
        assertEquals(2, TransitEngine.get().favorites().size());
        assertTrue(String.valueOf(AppDriver.screen(activity)), AppDriver.screen(activity) instanceof CommuteConfigScreen);
        // Back from the search, once the reveal has closed, the screen shows the chosen home's address.
        View shown = AppDriver.screen(activity).getView();
        // The config screen shows the chosen place's street address, not its name.
        assertTrue(AppDriver.texts(shown).toString(), AppDriver.findText(shown, "2000 Park Drive") != null);
        // Work: the service has no such place, so the geocoder's is offered.
        choose(activity, R.id.work_ripple, "Université McGill", "845 Rue Sherbrooke Ouest");
        config = AppDriver.screen(activity);
        assertTrue(String.valueOf(config), config instanceof CommuteConfigScreen);

        // After work is chosen a second time there are still two records, so the work record was
        // replaced, not added.
        List<TransitEngine.PlacemarkRec> favorites = TransitEngine.get().favorites();
        assertEquals(2, favorites.size());
        assertEquals(Placemark.FavoriteType.HOME.ordinal(), favorites.get(0).favoriteType);
        assertEquals("Home", favorites.get(0).favoriteName);
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(45.5155, favorites.get(0).lat, 1e-6);
        assertEquals(-73.5735, favorites.get(0).lng, 1e-6);
        assertEquals(Placemark.FavoriteType.WORK.ordinal(), favorites.get(1).favoriteType);
        assertEquals("Work", favorites.get(1).favoriteName);

        // With both set, the trip between them is planned and its lines are listed.
        RecyclerView routes = (RecyclerView) config.getView().findViewById(R.id.routes_recycler);
        // Waits up to 40 rounds of idle(100) for the planned trip's adapter to hold rows.
        for (int i = 0; i < 40 && (routes.getAdapter() == null || routes.getAdapter().getItemCount() == 0); i++) idle(100);
        assertTrue(routes.getAdapter() != null && routes.getAdapter().getItemCount() > 0);
    }

    /** Reopening the search for a home already set shows that home's address in the field. */
    @Test
    public void theSearchForASetHomeShowsItsAddress() throws Exception {
        services = Start.startServices(AppDriver.app());
        TransitActivity activity = AppDriver.start(null);
        AppDriver.open(activity, R.layout.screen_commute_config, null);
        choose(activity, R.id.home_ripple, "alder pav", "Alder Park Pavilion");

        tap(AppDriver.screen(activity).getView().findViewById(R.id.home_ripple));
        Fragment search = AppDriver.screen(activity);
        assertTrue(String.valueOf(search), search instanceof CommuteSearchAddressScreen);
        TextView field = (TextView) search.getView().findViewById(R.id.address_text);
        // The field holds the full address of the home saved above.
        assertEquals("2000 Park Drive, Port Alder", field.getText().toString());
    }

    /** Typed with a trailing space, an address only the geocoder knows is still offered. */
    @Test
    public void aGeocodedAddressIsOfferedForATrailingSpace() throws Exception {
        services = Start.startServices(AppDriver.app());
        TransitActivity activity = AppDriver.start(null);
        AppDriver.open(activity, R.layout.screen_commute_config, null);
        // The query ends with a space; the geocoded result must still be offered.
        choose(activity, R.id.work_ripple, "Université McGill ", "845 Rue Sherbrooke Ouest");
        // Only the work record exists, because this test never sets a home.
        assertEquals(1, TransitEngine.get().favorites().size());
        assertEquals(Placemark.FavoriteType.WORK.ordinal(), TransitEngine.get().favorites().get(0).favoriteType);
    }
}
