/*
 * Robolectric tests that drive the app through AppDriver and check which favourite places the
 * TransitEngine shadow ends up holding. AppDriver.reset() runs before each test and
 * AppDriver.finish() after it. The first test goes through the save-location dialog three times to
 * save, rename and then remove one place. The second test seeds old places named Home or Work
 * through TransitLib, starts the activity, and checks the one-time migration flag in the "Transit"
 * preferences. Every test place comes from place(), so all of them sit at the same station
 * coordinates.
 */
package com.calvalio.CTPM.community;

import static com.calvalio.CTPM.community.AppDriver.STATION_LAT;
import static com.calvalio.CTPM.community.AppDriver.STATION_LNG;
import static com.calvalio.CTPM.community.AppDriver.app;
import static com.calvalio.CTPM.community.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.util.SaveLocationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Favourite places and the home/work migration. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesOnboardingTest {
    @Before
    public void setUp() {
        // Resets the shared driver state so that favourites or preferences left by an earlier test
        // cannot change what this test sees.
        AppDriver.reset();
    }

    @After
    public void tearDown() {
        // Pairs with reset(): the activity started in a test is finished here, even when an
        // assertion failed.
        AppDriver.finish();
    }

    /**
     * Builds a place that has not been saved yet. Its address is the name plus " 1", its
     * coordinates are AppDriver's station and its type is SEARCH. For example, place("Central
     * Station") gives the address "Central Station 1".
     */
    private static Placemark place(String name) {
        Placemark p = new Placemark();
        p.setName(name);
        p.setAddress(name + " 1");
        p.setLatitude(STATION_LAT);
        p.setLongitude(STATION_LNG);
        p.setLocationType(Placemark.LocationType.SEARCH);
        return p;
    }

    private static DialogFragment saveDialog(TransitActivity activity, Placemark p) {
        SaveLocationHelper.showSaveLocationDialog(activity, p);
        // Lets the fragment transaction run before the lookup by the "save_location" tag. The
        // assertNotNull fails the test if the helper showed nothing.
        idle(200);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_location");
        assertNotNull(dialog);
        return dialog;
    }

    /** Save a place as a named favourite of a chosen kind, rename it, remove it. */
    @Test
    public void saveRenameAndRemoveAFavourite() {
        AppDriver.launchedBefore();
        TransitActivity activity = AppDriver.start(null);
        TransitEngine engine = TransitEngine.get();

        DialogFragment dialog = saveDialog(activity, place("Central Station"));
        // The hint follows the kind chosen; "Work" is picked and the name left empty.
        android.view.View work = dialog.getDialog().getWindow().getDecorView().findViewWithTag(Placemark.FavoriteType.WORK);
        assertEquals("Work", work.getContentDescription().toString());
        work.performClick();
        TextView name = (TextView) dialog.getDialog().findViewById(R.id.location_name);
        assertEquals("Work", name.getHint().toString());
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        List<TransitEngine.PlacemarkRec> favorites = engine.favorites();
        assertEquals(1, favorites.size());
        assertEquals("Work", favorites.get(0).favoriteName);
        // The engine record keeps the kind as the enum's ordinal, not as the enum.
        assertEquals(Placemark.FavoriteType.WORK.ordinal(), favorites.get(0).favoriteType);

        // Renamed: the stored place keeps its id and gets the typed name.
        Placemark stored = place("Central Station");
        // Copying the stored record's id ties this dialog to that record, so the save below
        // changes its name in place.
        stored.setId(favorites.get(0).id);
        stored.setFavoriteType(Placemark.FavoriteType.WORK);
        stored.setFavoriteName("Work");
        dialog = saveDialog(activity, stored);
        ((TextView) dialog.getDialog().findViewById(R.id.location_name)).setText("Office");
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals("Office", engine.favorites().get(0).favoriteName);

        // Removed.
        dialog = saveDialog(activity, stored);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(200);
        assertTrue(engine.favorites().isEmpty());
    }

    /** Old places named Home and Work become those kinds when the app starts, once per install. */
    @Test
    public void homeWorkMigrationRunsOnce() {
        // The place is stored through TransitLib before any activity starts, so it already exists
        // when startup runs the migration.
        TransitLib lib = TransitLib.getInstance(app());
        Placemark oldHome = place("Maple Street 12");
        oldHome.setFavoriteName("Home");
        lib.selectPlacemark(oldHome);
        AppDriver.launchedBefore();
        AppDriver.start(null);
        List<TransitEngine.PlacemarkRec> favorites = TransitEngine.get().favorites();
        assertEquals(1, favorites.size());
        assertEquals(Placemark.FavoriteType.HOME.ordinal(), favorites.get(0).favoriteType);
        // Mode 0 is MODE_PRIVATE. The flag is what stops a second run.
        assertTrue(app().getSharedPreferences("Transit", 0).getBoolean("migration_home_work", false));

        Placemark oldWork = place("Dock Road 4");
        oldWork.setFavoriteName("Work");
        lib.selectPlacemark(oldWork);
        // The flag is set, so this second start leaves the old "Work" place as it is and the
        // favourite count stays at 1.
        AppDriver.start(null);
        assertEquals(1, TransitEngine.get().favorites().size());
    }
}
