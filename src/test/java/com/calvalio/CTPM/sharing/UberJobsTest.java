package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.nearby.UberCellHolder;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 97: the ride-hailing card of the nearby list, as the list binds it for a NearbyUber the
 * engine sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UberJobsTest {

    /** Catches the screens the card asks the main screen to open. */
    public static final class Screens {
        final List<BundleEvents.BundleWithCode> opened = new ArrayList<>();

        @Subscribe
        public void onOpen(BundleEvents.BundleWithCode event) {
            opened.add(event);
        }
    }

    @Test
    public void uberCardRequestsRideExplainsAndFavorites() throws Exception {
        TransitActivity activity = startActivity(STATION_LAT, STATION_LNG);
        RouteDirection x = new RouteDirection("UberX", null, null, null, new String[]{"4"}, new boolean[]{true},
                new boolean[]{false}, false, true, 1.0, "prod-x", null);
        RouteDirection xl = new RouteDirection("UberXL", null, null, null, new String[]{"7"}, new boolean[]{true},
                new boolean[]{false}, false, true, 1.0, "prod-xl", null);
        NearbyUber uber = new NearbyUber(4242L, 0, new RouteDirection[]{x, xl}, 0, 0, 0, 0, 0, 0, 0, 0f, false);

        FrameLayout parent = new FrameLayout(activity);
        UberCellHolder holder = new UberCellHolder(LayoutInflater.from(activity).inflate(R.layout.cell_uber, parent, false));
        holder.uberController.bind(uber, null);
        android.widget.TextView request = (android.widget.TextView) holder.itemView.findViewById(R.id.route_uber_button);
        // Without the ride app, the card offers a free ride on the mobile site.
        assertEquals(activity.getString(R.string.get_a_free_ride), request.getText().toString());

        request.performClick();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertNotNull(ride);
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        Uri uri = ride.getData();
        assertEquals("m.uber.com", uri.getHost());
        assertEquals("prod-x", uri.getQueryParameter("product_id"));
        double lat = Double.parseDouble(uri.getQueryParameter("pickup[latitude]"));
        assertEquals(STATION_LAT, lat, 1e-6);

        Screens screens = new Screens();
        EventBus.getDefault().register(screens);
        try {
            holder.itemView.findViewById(R.id.what_is_uber).performClick();
        } finally {
            EventBus.getDefault().unregister(screens);
        }
        assertEquals(1, screens.opened.size());
        String url = screens.opened.get(0).extras.getString("url");
        assertTrue(url, url.startsWith("http://promo.example/banners/uber?lat=" + STATION_LAT + "&lng="));

        holder.itemView.findViewById(R.id.route_fav_button).performClick();
        assertTrue(uber.isFavorite());
        assertTrue(TransitEngine.get().favoriteServices.contains(4242L));

        // Switching the product page tells the engine which product is chosen.
        ((android.support.v4.view.ViewPager) holder.itemView.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals(Integer.valueOf(1), TransitEngine.get().selectedProducts.get(4242L));
    }
}
