package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.screen.AllRoutesScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 30 and 31: the list of all lines, and finding a line in it by name or number. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AllLinesTest extends LinesTestBase {

    /** Job 30: every line of every agency, grouped under agency and mode; a tap opens its map. */
    @Test
    public void allLinesListsEveryLineByAgencyAndOpensItsMap() throws Exception {
        start();
        Fragment screen = open(R.layout.screen_all_routes, null);
        assertTrue(screen instanceof AllRoutesScreen);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.routes_recycler);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) settle(1);
        // 3 groups (bus, metro, train) + 7 lines of the sample network.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(waitForText(list, "PORT ALDER TRANSIT BUS", 5));
        assertTrue(hasText(list, "Harbour - Hospital"));
        assertEquals(View.GONE, screen.getView().findViewById(R.id.loading_image).getVisibility());

        // A tap on the line opens its route map.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(6);
        assertTrue(screen() instanceof ItineraryScreen);
        NearbyRoute route = (NearbyRoute) screen().getArguments().getSerializable("service");
        assertEquals(10, route.getGlobalRouteID());
    }
}
