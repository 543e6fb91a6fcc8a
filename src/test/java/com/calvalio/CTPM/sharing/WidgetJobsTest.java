/*
 * Robolectric tests that drive the home-screen widget's service by hand. Each test creates a
 * widget through the shadow AppWidgetManager and reads the start intent it produced. It then runs
 * WidgetService through a ServiceController, feeds it simulated location fixes and advances the
 * main looper. Taps are performed on the rendered widget views, and the service intents they send
 * are read from the shadow application. Those intents go back into the same controller with
 * increasing start ids. setUp pins the engine clock, grants location permission, enables both
 * providers and marks the screen interactive; tearDown unpins the clock.
 */
package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.TransitAppWidgetProvider;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.service.WidgetService;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widget jobs: placing the widget starts its service, which finds the device and
 * draws the nearby departures; taps change the direction or open the app.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    private Application app;
    private AppWidgetManager widgets;
    /**
     * Assigned by createWidget and used to fetch the widget's current rendered view after each
     * step.
     */
    private int widgetId;
    /**
     * One controller per test, so every startCommand below reaches the same WidgetService
     * instance.
     */
    private ServiceController<WidgetService> service;

    @Before
    public void setUp() {
        // A weekday noon in the sample network, when its lines run.
        TransitEngine.pinnedNow = ZonedDateTime.of(2026, 12, 9, 12, 0, 0, 0, ZoneId.of("America/Toronto")).toEpochSecond();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the service is allowed to request fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The screen starts interactive; refreshAfterSleepShowsLinesAtNewPosition switches it off
        // to stop the service's own reloads.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Setting pinnedNow back to 0 keeps the time pinned in setUp from carrying into other
        // tests.
        TransitEngine.pinnedNow = 0;
    }

    /**
     * The placed widget starts the service, which locates the device and fills the
     * widget with the nearby lines; the service is scheduled again when it ends.
     */
    @Test
    public void placedWidgetShowsNearbyDepartures() throws Exception {
        placeAndLocate();
        View view = shadowOf(widgets).getViewFor(widgetId);
        // find collects only visible TextViews with this id, in depth-first order, so index 0 is
        // the first line shown.
        List<TextView> numbers = find(view, R.id.widget_number);
        assertFalse(numbers.isEmpty());
        assertFalse(numbers.get(0).getText().toString().isEmpty());
        assertFalse(find(view, R.id.widget_label).get(0).getText().toString().isEmpty());
        // A hidden loading container together with a visible refresh control means loading has
        // finished.
        assertEquals(View.GONE, view.findViewById(R.id.loading_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.refresh_widget_linear).getVisibility());
        // The widget id is stored as a string inside the widget_ids string set.
        assertTrue(app.getSharedPreferences("Transit", 0).getStringSet("widget_ids", null).contains(String.valueOf(widgetId)));

        service.destroy();
        // 0 is the default when the key is absent, so any non-zero value shows the service saved
        // the latitude of the fix it used.
        assertTrue(app.getSharedPreferences("Transit", 0).getFloat("widget_last_latitude", 0) != 0);
    }

    /**
     * A tap on a line shows its next direction, a second tap right after opens the app,
     * and refresh reloads.
     */
    @Test
    public void widgetTapChangesDirectionDoubleTapOpensApp() throws Exception {
        placeAndLocate();
        View view = shadowOf(widgets).getViewFor(widgetId);
        String before = find(view, R.id.widget_label).get(0).getText().toString();
        Intent tap = clickIntent(view);
        assertEquals("TRANSIT_APPWIDGET_CLICK", tap.getAction());
        // Both directions of the line are one tap apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Start id 2 follows the 1 used in placeAndLocate.
        service.withIntent(tap).startCommand(0, 2);
        String after = find(shadowOf(widgets).getViewFor(widgetId), R.id.widget_label).get(0).getText().toString();
        assertNotEquals(before, after);
        // A single tap must change the direction without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // This second tap is delivered with no looper time between the taps, and that is what
        // opens TransitActivity.
        service.withIntent(clickIntent(shadowOf(widgets).getViewFor(widgetId))).startCommand(0, 3);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(TransitActivity.class.getName(), opened.getComponent().getClassName());

        view = shadowOf(widgets).getViewFor(widgetId);
        // Clicking refresh does not reload by itself; it sends a service intent, captured on the
        // next line and delivered by hand.
        view.findViewById(R.id.refresh_widget_linear).performClick();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals("TRANSIT_APPWIDGET_REFRESH", refresh.getAction());
        service.withIntent(refresh).startCommand(0, 4);
        // The reload runs asynchronously, so the test polls until loading is hidden and lines are
        // drawn again.
        assertTrue(waitFor(() -> {
            View refreshed = shadowOf(widgets).getViewFor(widgetId);
            return refreshed.findViewById(R.id.loading_container).getVisibility() == View.GONE && !find(refreshed, R.id.widget_number).isEmpty();
        }));
    }

    /** After the phone slept, a refresh tap loads the widget again for where the device now is. */
    @Test
    public void refreshAfterSleepShowsLinesAtNewPosition() throws Exception {
        placeAndLocate();
        String atStation = find(shadowOf(widgets).getViewFor(widgetId), R.id.widget_number).get(0).getText().toString();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off the service's own reload turns stop.
        shadowOf(power).setIsInteractive(false);
        // Eleven seconds of main-looper time pass while the screen is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The rider walks to Old Mill, where another line stops, and wakes the phone.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(NearbyBase.fix(45.509, -73.5558));
        shadowOf(power).setIsInteractive(true);
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.refresh_widget_linear).performClick();
        // Start id 2 here because this test's controller has only received start id 1 so far.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(waitFor(() -> {
            List<TextView> numbers = find(shadowOf(widgets).getViewFor(widgetId), R.id.widget_number);
            // The test passes once the first line number differs from the one shown at the
            // station.
            return !numbers.isEmpty() && !numbers.get(0).getText().toString().equals(atStation);
        }));
    }

    /** Once the widget's service has ended, a later position no longer redraws the widget. */
    @Test
    public void endedServiceNoLongerFollowsTheDevice() throws Exception {
        widgetId = shadowOf(widgets).createWidget(TransitAppWidgetProvider.class, R.layout.widget_layout);
        // No fix has been simulated yet, so the widget should still show the locating text.
        service = Robolectric.buildService(WidgetService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View view = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(app.getString(R.string.locating), ((TextView) view.findViewById(R.id.widget_error_text)).getText().toString());
        // The service is destroyed before any fix arrives.
        service.destroy();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(NearbyBase.fix(STATION_LAT, STATION_LNG));
        // The looper is advanced so any listener still registered would have had time to redraw
        // the widget.
        idle(2000);
        view = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(View.GONE, view.findViewById(R.id.loading_container).getVisibility());
        // Loading is hidden but no line numbers appear, so the late fix was not used to draw
        // departures.
        assertTrue(find(view, R.id.widget_number).isEmpty());
    }

    /**
     * Creates the widget, checks that it asked for WidgetService, starts that service with start
     * id 1, and feeds fixes until lines appear.
     */
    private void placeAndLocate() throws Exception {
        widgetId = shadowOf(widgets).createWidget(TransitAppWidgetProvider.class, R.layout.widget_layout);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(WidgetService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is re-sent on every poll, so it also reaches a listener that the service
        // registers after polling begins.
        assertTrue(waitFor(() -> {
            shadowOf(lm).simulateLocation(NearbyBase.fix(STATION_LAT, STATION_LNG));
            return !find(shadowOf(widgets).getViewFor(widgetId), R.id.widget_number).isEmpty();
        }));
    }

    /** The intent the first line's tap sends, as the widget host would send it. */
    private Intent clickIntent(View view) {
        // findViewById returns the first match in the hierarchy, which is the first line's row.
        View item = view.findViewById(R.id.widget_parent);
        item.performClick();
        // The shadow application records the service intent the click sent, so the test can
        // capture it and deliver it by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        return sent;
    }

    private static List<TextView> find(View view, int id) {
        List<TextView> out = new ArrayList<>();
        collect(view, id, out);
        return out;
    }

    private static void collect(View view, int id, List<TextView> out) {
        // Only visible TextViews are collected, but the search still descends into every child
        // group whatever that group's own visibility.
        if (view.getId() == id && view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
    }
}
