package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.screen.AllRoutesScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.server.ServiceServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The search field of the main screen, its suggestions from the engine, the
 * clipboard, the permission prompts and the places service, and what a suggestion does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SearchTest extends LinesTestBase {
    private ServiceServer services;

    @After
    public void stopServices() throws Exception {
        if (services != null) services.stop();
    }

    EditText field() {
        return (EditText) activity.findViewById(R.id.location_search);
    }

    RecyclerView suggestions() {
        return (RecyclerView) activity.findViewById(R.id.search_results);
    }

    /** Focuses the field (as the toolbar's search button does) and types the text. */
    void type(String text) throws Exception {
        activity.findViewById(R.id.search_button).performClick();
        settle(1);
        field().setText(text);
        settle(3);
    }

    /** The suggestion row showing this title, waiting for it to come. */
    View row(String title) throws Exception {
        for (int i = 0; i < 20; i++) {
            RecyclerView list = suggestions();
            for (int j = 0; j < list.getChildCount(); j++) {
                if (findText(list.getChildAt(j), title) != null) return list.getChildAt(j);
            }
            settle(1);
        }
        throw new AssertionError("no suggestion " + title + " in " + texts(suggestions()));
    }

    /** Typed text brings stops and lines from the engine, a contacts prompt, then places from the service. */
    @Test
    public void typingSuggestsStopsLinesAndPlaces() throws Exception {
        services = Start.startServices(app);
        start();
        type("market");
        assertEquals(View.VISIBLE, suggestions().getVisibility());
        assertNotNull(row("Market Square"));
        assertNotNull(row("Market"));
        assertNotNull(row("Search for \"market\" in contacts"));
        // After the pause in typing, the places service adds its prediction, searched around here.
        assertNotNull(row("12 Harbour Market Road"));
        ServiceServer.Request search = services.last("GET", "/proxies/googleapis/place/autocomplete");
        assertTrue(search.query, search.query.startsWith("input=market&location=45.5006,-73.5662&radius=5000"));
        assertEquals(1, services.requests.stream().filter(r -> r.path.equals(search.path)).count());
    }

    /** The empty field offers the current place, an address from the clipboard and the calendar prompt. */
    @Test
    public void emptyFieldSuggestsHistoryClipboardAndCalendar() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "250 Harbour Street"));
        start();
        type("");
        assertNotNull(row("My locations".toUpperCase()));
        assertNotNull(row("Clipboard"));
        assertNotNull(row("Show upcoming events"));

        // The calendar prompt asks for the calendar permission (request 84).
        row("Show upcoming events").performClick();
        settle(1);
        assertEquals("android.permission.READ_CALENDAR", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(84, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Text that does not start like a street address is not offered.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "see you at noon"));
        field().setText("x");
        settle(1);
        field().setText("");
        settle(3);
        assertFalse(hasText(suggestions(), "Clipboard"));
    }

    /** A stop is selected as the place searched around, remembered, and found again among the recents. */
    @Test
    public void choosingAStopSelectsItAndRemembersIt() throws Exception {
        start();
        type("market squ");
        row("Market Square").performClick();
        settle(4);
        assertEquals("45.5017,-73.561", app.getSharedPreferences("Transit", 0).getString("lastSelectedLocation", null));
        assertEquals("Market Square", field().getText().toString());
        for (int i = 0; i < 5 && suggestions().getVisibility() == View.VISIBLE; i++) settle(1);
        assertEquals(View.GONE, suggestions().getVisibility());

        type("");
        assertNotNull(row("Recent".toUpperCase()));
        assertNotNull(row("Market Square"));
    }

    /** The row's directions button plans a trip from here to the place. */
    @Test
    public void directionsButtonPlansATripToThePlace() throws Exception {
        start();
        type("market squ");
        row("Market Square").findViewById(R.id.suggestion_directions).performClick();
        settle(6);
        assertTrue(screen() instanceof RoutingScreen);
        // The screen takes the places from its arguments into its from and to fields.
        assertTrue(texts(screen().getView()).toString(), waitForText(screen().getView(), "Market Square", 10));
    }

    /** A line opens its map; the "all matching lines" row opens the list of all lines searched for the text; the suggestions go. */
    @Test
    public void choosingALineOrAllMatchingLinesOpensThem() throws Exception {
        start();
        type("2");
        row("All matching lines (2)".toUpperCase()).performClick();
        settle(6);
        assertTrue(screen() instanceof AllRoutesScreen);
        assertEquals("2", screen().getArguments().getString("search"));
        assertFalse("the suggestions cover the lines", suggestions() != null && suggestions().isShown());

        activity.onBackPressed();
        settle(4);
        type("orange");
        // The line's row, by its name, above the row for all matching lines.
        View line = row("2");
        assertTrue(hasText(suggestions(), "All matching lines (1)".toUpperCase()));
        line.performClick();
        settle(6);
        assertTrue(screen() instanceof ItineraryScreen);
        assertEquals(2, ((NearbyRoute) screen().getArguments().getSerializable("service")).getGlobalRouteID());
        assertFalse("the suggestions cover the line's map", suggestions() != null && suggestions().isShown());
    }

    /** The engine's placeholder message becomes the field's hint. */
    @Test
    public void engineSetsTheSearchHint() throws Exception {
        start();
        TransitLib.sendSearchPlaceholderMessage("Search Port Alder");
        settle(1);
        assertEquals("Search Port Alder", String.valueOf(field().getHint()));
    }

    /** A place from the service is looked up for its position before it is chosen; one that cannot be found is not. */
    @Test
    public void placeResultIsLookedUpBeforeItIsChosen() throws Exception {
        services = Start.startServices(app);
        start();
        type("harbour market");
        // The place is gone from the service by the time it is looked up.
        JSONArray places = services.data.getJSONArray("places");
        Object place = places.remove(0);
        row("12 Harbour Market Road").performClick();
        settle(4);
        assertEquals(null, app.getSharedPreferences("Transit", 0).getString("lastSelectedLocation", null));
        assertEquals(View.VISIBLE, suggestions().getVisibility());
        assertEquals(app.getString(R.string.alert_server_error_message), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        places.put(place);
        row("12 Harbour Market Road").performClick();
        settle(4);
        assertEquals("45.5072,-73.5541", app.getSharedPreferences("Transit", 0).getString("lastSelectedLocation", null));
        assertEquals("placeid=pa-p1", services.last("GET", "/proxies/googleapis/place/details").query);
    }
}
