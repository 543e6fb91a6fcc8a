/*
 * Robolectric tests for a line's map screen, mostly on route 10 opened as a whole line. stopList
 * polls until the seven stops load, and stopNames and indexOf read only Stop items from the
 * adapter. longTap and chooseIn stand in for the long tap on a stop and the pick in its action
 * sheet, while clickUp taps a direction tab. The engine's route is shared state: a direction
 * chosen on the map stays in TransitEngine, so route10() reflects it after the screen changes. The
 * banner dismissal is kept in preferences under "vehicle_banner_1" and is read by the later map of
 * route 24. chooseIn is also used by AlertsTest.
 */
package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.screen.ConnectingLinesScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;
import com.calvalio.CTPM.screen.SchedulesScreen;
import com.calvalio.CTPM.shadows.EngineObjects;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A line's map with its stops and vehicles, its direction tabs and its stop actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RouteMapTest extends LinesTestBase {

    /** Route 10 as the engine hands it to the app, seen from Central Station. */
    static NearbyRoute route10() {
        return EngineObjects.route(TransitEngine.get().net.routes.get(10));
    }

    /** Opens the map of route 10 the way the list of all lines does. */
    ItineraryScreen openRouteMap() throws Exception {
        // start() must run before any screen is opened.
        start();
        Bundle extras = new Bundle();
        extras.putSerializable("service", route10());
        // Marks the map as showing the whole line, which is what lets a plain tap on a stop open
        // its schedule.
        extras.putBoolean("allRoute", true);
        Fragment screen = open(R.layout.screen_map, extras);
        assertTrue(screen instanceof ItineraryScreen);
        return (ItineraryScreen) screen;
    }

    ListView stopList(Fragment screen) throws Exception {
        ListView list = (ListView) screen.getView().findViewById(R.id.stop_list);
        // Polls up to 20 times until route 10's seven stops are in place. The list is returned
        // even if fewer have loaded, and callers assert on the names.
        for (int i = 0; i < 20 && stopNames(list).size() < 7; i++) settle(1);
        return list;
    }

    /** Long-taps the stop and picks "Connecting lines" in its sheet, which opens their screen. */
    void openConnectingLines(ListView stops, String stop) throws Exception {
        // indexOf throws if the stop is absent, so a missing stop fails here instead of tapping a
        // wrong row.
        longTap(stops, indexOf(stops, stop));
        settle(2);
        chooseIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Connecting lines");
        settle(6);
        assertTrue(screen() instanceof ConnectingLinesScreen);
    }

    /** The names of the stops the list shows, without its header and footer rows. */
    static java.util.List<String> stopNames(ListView list) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Checking for a null adapter inside the loop condition yields an empty list before the
        // adapter is set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Stop) out.add(((Stop) item).getName());
        }
        return out;
    }

    /** The map lists the line's stops, and the engine's vehicles bring the banner, whose dismissal sticks per agency. */
    @Test
    public void routeMapShowsStopsAndVehicleBannerUntilDismissed() throws Exception {
        ItineraryScreen screen = openRouteMap();
        ListView stops = stopList(screen);
        // This order belongs to the default direction, whose headsign is General Hospital.
        assertEquals(java.util.Arrays.asList("Ferry Terminal", "Harbourfront", "Market Square", "Central Station",
                "Library", "University Gate", "General Hospital"), stopNames(stops));

        // No alert on this line: no alert icon in the header.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.severe_alert).getVisibility());
        View warning = screen.getView().findViewById(R.id.vehicle_warning);
        // The banner appears only once vehicles arrive, so the loop polls up to 25 times.
        for (int i = 0; i < 25 && warning.getVisibility() != View.VISIBLE; i++) settle(1);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(hasText(warning, "Vehicle positions come from the schedule"));

        screen.getView().findViewById(R.id.warning_dismiss).performClick();
        // Dismissal hides the banner at once, with no settle needed.
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(app.getSharedPreferences(AppConstants.PREFS_NAME, 0).getBoolean("vehicle_banner_1", false));

        // Another line of the same agency: the banner stays away.
        Bundle extras = new Bundle();
        extras.putSerializable("service", EngineObjects.route(TransitEngine.get().net.routes.get(24)));
        extras.putBoolean("allRoute", true);
        Fragment other = open(R.layout.screen_map, extras);
        stopList(other);
        // Settling 12 gives the banner time to appear if it were going to, so GONE here means it
        // stayed away rather than not yet shown.
        settle(12);
        assertEquals(View.GONE, other.getView().findViewById(R.id.vehicle_warning).getVisibility());
    }

    /** A direction tab turns the line around; the engine keeps the choice and the stops reload. */
    @Test
    public void directionTabTurnsTheLineAround() throws Exception {
        ItineraryScreen screen = openRouteMap();
        stopList(screen);
        NearbyRoute before = (NearbyRoute) screen.getArguments().getSerializable("service");
        assertEquals("General Hospital", before.getCurrentDirection().getHeadsign());
        View strip = screen.getView().findViewById(R.id.tabStrip);
        // The tab for the other direction is found by its headsign text.
        View tab = findText(strip, "Harbourfront");
        assertNotNull("tab for the other direction", tab);
        // The label may not be clickable itself, so the click goes to the nearest clickable
        // ancestor within the strip.
        clickUp(tab, strip);
        settle(6);
        // The screen's "service" argument now carries the turned-around route.
        NearbyRoute after = (NearbyRoute) screen.getArguments().getSerializable("service");
        assertEquals("Harbourfront", after.getCurrentDirection().getHeadsign());
        // The engine answers from the chosen direction from now on.
        assertEquals("Harbourfront", route10().getCurrentDirection().getHeadsign());
        // The stops now come in the order the line runs that way.
        assertEquals(java.util.Arrays.asList("General Hospital", "University Gate", "Library", "Central Station",
                "Market Square", "Harbourfront", "Ferry Terminal"), stopNames(stopList(screen)));

        // Back from a stop's schedule, the map keeps the chosen direction.
        ListView stops = stopList(screen);
        // Library is picked from the reversed list, whose positions differ from the default order.
        longTap(stops, indexOf(stops, "Library"));
        settle(2);
        chooseIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Show schedule");
        settle(6);
        assertTrue(screen() instanceof SchedulesScreen);
        activity.onBackPressed();
        settle(6);
        ItineraryScreen again = (ItineraryScreen) screen();
        assertEquals("Harbourfront", ((NearbyRoute) again.getArguments().getSerializable("service")).getCurrentDirection().getHeadsign());
        assertEquals("Harbourfront", route10().getCurrentDirection().getHeadsign());
        // General Hospital coming first shows the reversed order survived going back.
        assertEquals("General Hospital", stopNames(stopList(again)).get(0));
    }

    /** A long tap on a stop offers its actions; the schedule and the connecting lines open from there. */
    @Test
    public void stopActionsOpenScheduleAndConnectingLines() throws Exception {
        ItineraryScreen screen = openRouteMap();
        ListView stops = stopList(screen);
        int central = indexOf(stops, "Central Station");
        longTap(stops, central);
        settle(2);
        // The long tap's action sheet is the most recent dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        assertTrue(sheet.isShowing());
        View root = sheet.getWindow().getDecorView();
        assertTrue(hasText(root, "Show on map"));
        assertTrue(hasText(root, "Connecting lines"));
        chooseIn(root, "Show schedule");
        settle(6);
        assertTrue(screen() instanceof SchedulesScreen);
        // The schedule screen receives the chosen stop under "stop".
        assertEquals("Central Station", ((Stop) screen().getArguments().getSerializable("stop")).getName());

        activity.onBackPressed();
        settle(6);
        ItineraryScreen again = (ItineraryScreen) screen();
        stops = stopList(again);
        openConnectingLines(stops, "Central Station");
        // Lines 24 and 55, and the metro and train stations close by, connect at Central Station.
        assertTrue(waitForText(screen().getView(), "24", 15));
    }

    /** The connecting lines of another stop leave the line on the map as it was: its closest stop, where GO boards. */
    @Test
    public void connectingLinesElsewhereKeepTheBoardingStop() throws Exception {
        // Unlike openRouteMap, this map opens without "allRoute".
        start();
        Bundle extras = new Bundle();
        extras.putSerializable("service", route10());
        openConnectingLines(stopList(open(R.layout.screen_map, extras)), "Library");
        assertTrue(waitForText(screen().getView(), "55", 15));

        activity.onBackPressed();
        settle(6);
        ListView stops = stopList(screen());
        Stop closest = null;
        // The loop has no bound of its own: it stops at the first Stop flagged closest, so the
        // list must hold one.
        for (int i = 0; closest == null; i++) {
            Object item = stops.getAdapter().getItem(i);
            if (item instanceof Stop && ((Stop) item).isClosest()) closest = (Stop) item;
        }
        assertEquals("Central Station", closest.getName());
        NearbyRoute line = (NearbyRoute) screen().getArguments().getSerializable("service");
        // The line's trip still begins its first leg at Central Station, the boarding stop.
        assertEquals("Central Station", TripPlanLoader.getTripForRoute(line).legs[0].start.getName());
    }

    /** On the map of all of a line, a plain tap on a stop goes straight to its schedule. */
    @Test
    public void plainTapOnAStopOfTheWholeLineOpensItsSchedule() throws Exception {
        ItineraryScreen screen = openRouteMap();
        ListView stops = stopList(screen);
        int i = indexOf(stops, "University Gate");
        // A fresh row view is passed with the position also used as the id, as the list would do
        // for a tap.
        stops.performItemClick(stops.getAdapter().getView(i, null, stops), i, i);
        settle(6);
        assertTrue(screen() instanceof SchedulesScreen);
        assertEquals("University Gate", ((Stop) screen().getArguments().getSerializable("stop")).getName());
    }

    static int indexOf(ListView list, String stopName) {
        // Returns the first Stop with that name; headers and footers are skipped because they are
        // not Stop items.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Stop && stopName.equals(((Stop) item).getName())) return i;
        }
        throw new AssertionError("no stop " + stopName);
    }

    static void longTap(ListView list, int position) {
        // Calls the list's long-click listener directly instead of simulating a touch, so one must
        // be set. The position is passed as both position and id.
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        assertNotNull(l);
        l.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /** Clicks the row of a sheet or list that shows the text. */
    static void chooseIn(View root, String text) {
        View label = findText(root, text);
        assertNotNull(text, label);
        View row = label;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        // Rows inside an AdapterView are handled by the list's item listener, so they need
        // performItemClick with their position. Any other label is clicked as it is.
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            label.performClick();
        }
    }

    /** Clicks the view or the first ancestor under the strip that takes clicks. */
    static void clickUp(View v, View top) {
        while (v != top && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
    }
}
