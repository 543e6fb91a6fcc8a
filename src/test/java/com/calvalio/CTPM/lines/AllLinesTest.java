/*
 * Robolectric tests for the screen listing every line. They cover the list grouped by agency and
 * mode, the "Browse all lines" suggestion in the toolbar search, and the screen's own search
 * field, both when a query is passed in through the "search" extra and when it is typed. Loading
 * is asynchronous, so each test polls with bounded loops of settle(1) until the adapter holds the
 * expected count. Each assertion follows the loop so that a timeout still fails. Opening a line
 * goes through the screen()'s arguments, where the chosen NearbyRoute arrives under "service".
 */
package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.screen.AllRoutesScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The list of all lines, and finding a line in it by name or number. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AllLinesTest extends LinesTestBase {

    /** Every line of every agency, grouped under agency and mode; a tap opens its map. */
    @Test
    public void allLinesListsEveryLineByAgencyAndOpensItsMap() throws Exception {
        start();
        Fragment screen = open(R.layout.screen_all_routes, null);
        assertTrue(screen instanceof AllRoutesScreen);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.routes_recycler);
        // The adapter can be null or empty until loading ends, so the loop polls up to 20 times.
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) settle(1);
        // 3 groups (bus, metro, train) + 7 lines of the sample network.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(waitForText(list, "PORT ALDER TRANSIT BUS", 5));
        assertTrue(hasText(list, "80X"));
        // Once the list is filled, the loading image is hidden.
        assertEquals(View.GONE, screen.getView().findViewById(R.id.loading_image).getVisibility());

        // A tap on the line opens its route map.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(6);
        assertTrue(screen() instanceof ItineraryScreen);
        NearbyRoute route = (NearbyRoute) screen().getArguments().getSerializable("service");
        assertEquals(10, route.getGlobalRouteID());
    }

    /** With no favourite line, the empty search field offers "Browse all lines", which opens the list. */
    @Test
    public void emptySearchFieldOffersBrowseAllLines() throws Exception {
        start();
        activity.findViewById(R.id.search_button).performClick();
        settle(1);
        ((EditText) activity.findViewById(R.id.location_search)).setText("");
        RecyclerView suggestions = (RecyclerView) activity.findViewById(R.id.search_results);
        // The suggestion shows its label upper-cased, so the search text is upper-cased to match.
        String browse = activity.getString(R.string.browse_all_lines).toUpperCase();
        assertTrue(texts(suggestions).toString(), waitForText(suggestions, browse, 10));
        View row = findText(suggestions, browse);
        while (row.getParent() != suggestions) row = (View) row.getParent();
        row.performClick();
        settle(6);
        assertTrue(screen() instanceof AllRoutesScreen);
    }

    /** The search field of the list finds a line by its name or number; clearing it hides the results. */
    @Test
    public void searchFieldFindsLineByNameAndNumber() throws Exception {
        start();
        Bundle extras = new Bundle();
        // Opened from the toolbar search, the typed text comes along and is searched at once.
        extras.putString("search", "green");
        Fragment screen = open(R.layout.screen_all_routes, extras);
        View view = screen.getView();
        ListView results = (ListView) view.findViewById(R.id.route_search_results_list);
        EditText search = (EditText) view.findViewById(R.id.search_route);
        assertEquals("green", search.getText().toString());
        // Polls up to 20 times until the passed-in query yields results.
        for (int i = 0; i < 20 && results.getAdapter().getCount() == 0; i++) settle(1);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        // "green" matches only route 1, whose row shows "Harbour East".
        assertEquals(1, ((Placemark) results.getAdapter().getItem(0)).getRouteId());
        assertTrue(hasText(results, "Harbour East"));
        // The list keeps showing the search across its 3 s reloads.
        settle(12);
        assertEquals(View.VISIBLE, results.getVisibility());

        // By number: the exact short name first ("2" before "24").
        search.setText("2");
        // "2" matches both route 2 and route 24, so the loop waits for exactly two rows.
        for (int i = 0; i < 20 && results.getAdapter().getCount() != 2; i++) settle(1);
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(2, ((Placemark) results.getAdapter().getItem(0)).getRouteId());
        assertEquals(24, ((Placemark) results.getAdapter().getItem(1)).getRouteId());
        // The row is built straight from the adapter and clicked itself, so this relies on the row
        // view carrying its own click handling.
        View row = results.getAdapter().getView(0, null, results);
        row.performClick();
        settle(6);
        assertTrue(screen() instanceof ItineraryScreen);
        NearbyRoute route = (NearbyRoute) screen().getArguments().getSerializable("service");
        // The opened line must be route 2 of feed 2, the exact match ranked first.
        assertEquals(2, route.getFeedID());
        assertEquals(2, route.getGlobalRouteID());
    }

    /** An emptied search field hides the results and keeps the list of all lines. */
    @Test
    public void clearingTheSearchHidesResults() throws Exception {
        start();
        Fragment screen = open(R.layout.screen_all_routes, null);
        View view = screen.getView();
        EditText search = (EditText) view.findViewById(R.id.search_route);
        ListView results = (ListView) view.findViewById(R.id.route_search_results_list);
        // "zzz" matches nothing, so the results list is visible but empty; this is distinct from
        // the hidden state after clearing.
        search.setText("zzz");
        settle(3);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(0, results.getAdapter().getCount());
        // The clear button must both empty the text and hide the results list.
        view.findViewById(R.id.search_clear).performClick();
        settle(2);
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, results.getVisibility());
    }
}
