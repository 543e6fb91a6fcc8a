package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.screen.AlertScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;
import com.calvalio.CTPM.shadows.EngineObjects;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A line's service alerts, and its alert notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AlertsTest extends LinesTestBase {

    static NearbyRoute route(int id) {
        return EngineObjects.route(TransitEngine.get().net.routes.get(id));
    }

    AlertScreen openAlerts(int routeId) throws Exception {
        Bundle extras = new Bundle();
        extras.putSerializable("service", route(routeId));
        Fragment screen = open(R.layout.screen_alert, extras);
        assertTrue(screen instanceof AlertScreen);
        return (AlertScreen) screen;
    }

    /** The alert icon of a metro line's map (its agency takes no riders' reports) opens its alerts; a line without any shows the empty state and a joke. */
    @Test
    public void alertIconOpensTheLinesAlertsAndEmptyLinesShowAJoke() throws Exception {
        start();
        Bundle extras = new Bundle();
        extras.putSerializable("service", route(1));
        extras.putBoolean("allRoute", true);
        Fragment map = open(R.layout.screen_map, extras);
        assertTrue(map instanceof ItineraryScreen);
        View icon = map.getView().findViewById(R.id.severe_alert);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        settle(6);
        assertTrue(screen() instanceof AlertScreen);
        View view = screen().getView();
        assertTrue(waitForText(view, "Elevator out of service at Museum", 15));
        assertEquals(View.GONE, view.findViewById(R.id.empty_alerts).getVisibility());

        // Bus 10 has no alert: after a refresh, the empty state and a joke with its attribution.
        AlertScreen empty = openAlerts(10);
        View emptyView = empty.getView();
        for (int i = 0; i < 15 && emptyView.findViewById(R.id.empty_alerts).getVisibility() != View.VISIBLE; i++) settle(1);
        assertEquals(View.VISIBLE, emptyView.findViewById(R.id.empty_alerts).getVisibility());
        assertTrue(waitForText(emptyView, "Port Alder joke box", 15));
        assertFalse(hasText(emptyView, "Elevator out of service at Museum"));
    }

    /** The notification button subscribes the line for all times, and the update sheet unsubscribes it. */
    @Test
    public void notificationButtonSubscribesAndUnsubscribesTheLine() throws Exception {
        app.getSharedPreferences("Transit", 0).edit().putString("alert_push_token", "test-token").apply();
        start();
        AlertScreen screen = openAlerts(10);
        View button = screen.getView().findViewById(R.id.alert_push_button);
        assertTrue(hasText(button, "Not receiving notifications?"));
        // The button draws its touch feedback over its content, so it must be drawn.
        assertFalse(button.willNotDraw());

        button.performClick();
        settle(1);
        RouteMapTest.chooseIn(sheet(), "At all times");
        settle(4);
        assertEquals(Integer.valueOf(NearbyRoute.AlertSubscriptionType.ALL_TIME.ordinal()), TransitEngine.get().subscriptions.get(10));
        assertTrue(hasText(button, "At all times"));

        // Commute hours only: they open an hour before the rider leaves home (Harbourfront) to
        // reach work (General Hospital) by 9:30, and work to be home by 19:00.
        com.calvalio.CTPM.data.TransitLib lib = com.calvalio.CTPM.data.TransitLib.getInstance(app);
        for (Object[] place : new Object[][]{{"Home", 45.4987, -73.5562, Placemark.FavoriteType.HOME},
                {"Work", 45.5108, -73.5798, Placemark.FavoriteType.WORK}}) {
            Placemark p = new Placemark((String) place[0], (Double) place[1], (Double) place[2]);
            p.setFavoriteType((Placemark.FavoriteType) place[3]);
            lib.selectPlacemark(p);
        }
        button.performClick();
        settle(1);
        RouteMapTest.chooseIn(sheet(), "Commute hours only");
        settle(4);
        assertTrue(texts(button).toString(), hasText(button, "Receiving between 8:00 - 9:30, 17:45 - 19:00"));

        // Subscribed, the button offers the update sheet, whose last choice stops the notifications.
        button.performClick();
        settle(1);
        View update = sheet();
        assertTrue(hasText(update, "At all times"));
        RouteMapTest.chooseIn(update, "Stop notifications");
        settle(4);
        assertNull(TransitEngine.get().subscriptions.get(10));
        assertTrue(hasText(button, "Not receiving notifications?"));
        assertEquals(NearbyRoute.AlertSubscriptionType.NEVER,
                com.calvalio.CTPM.loader.ServiceAlertLoader.getSubscriptionType(route(10)));
    }

    private static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }
}
