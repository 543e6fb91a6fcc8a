package com.calvalio.CTPM.trips;

import static com.calvalio.CTPM.trips.Trips.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.NearbyServicesAdapter;
import com.calvalio.CTPM.dialog.DateTimeDialog;
import com.calvalio.CTPM.event.PlacemarkEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.screen.RidingModeScreen;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.screen.SimilarTripScreen;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.ui.Timebar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Planning trips between two places, and what is done with the plans. */
@RunWith(RobolectricTestRunner.class)
public class TripPlanningTest {
    private ActivityController<TransitActivity> controller;
    private TransitActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = start(HARBOUR_LAT, HARBOUR_LNG);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        stop(controller);
    }

    private RoutingScreen routing() {
        return screen(activity) instanceof RoutingScreen ? (RoutingScreen) screen(activity) : null;
    }

    /** The plans drawn as timebars on the current screen, top to bottom. */
    private List<TripPlan> bars() {
        List<TripPlan> out = new ArrayList<>();
        if (screen(activity) == null || screen(activity).getView() == null) return out;
        for (Timebar t : views(screen(activity).getView(), Timebar.class)) out.add((TripPlan) t.getTag());
        return out;
    }

    private List<TripPlan> awaitBars() throws InterruptedException {
        List<TripPlan> plans = await(() -> bars().isEmpty() ? null : bars());
        assertNotNull("no timebar drawn", plans);
        return plans;
    }

    private static String routeOf(TripPlan plan) {
        for (Leg leg : plan.legs) if (leg.service instanceof NearbyRoute) return ((NearbyRoute) leg.service).getName();
        return null;
    }

    private List<TripPlan> planToHospital() throws InterruptedException {
        activity.showDirectionsTo(new Placemark("General Hospital", HOSPITAL_LAT, HOSPITAL_LNG));
        return awaitBars();
    }

    /** Directions to a place from where the user stands, drawn as timebars. */
    @Test
    public void directionsToAPlacePlansFromTheUserAndDrawsTimebars() throws Exception {
        List<TripPlan> plans = planToHospital();
        assertEquals("10", routeOf(plans.get(0)));
        assertTrue(plans.get(0).startTime >= NOON * 1000);
        assertEquals(HOSPITAL_LAT, plans.get(0).end.getLatitude(), 1e-6);
    }

    /** The shown plans are brought up to date every 5 s, as an update of the same request. */
    @Test
    public void plansAreUpdatedEveryFiveSeconds() throws Exception {
        planToHospital();
        TransitEngine.PlanRequest request = TransitEngine.get().lastRequest;
        long later = NOON + 1800;
        TransitEngine.pinnedNow = later;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<TripPlan> plans = await(() -> !bars().isEmpty() && bars().get(0).startTime >= later * 1000 ? bars() : null);
        assertNotNull("the plans were not refreshed", plans);
        assertSame("refreshed by a new plan instead of an update", request, TransitEngine.get().lastRequest);
    }

    /** A request without any plan shows the engine's error; ends too close only a toast. */
    @Test
    public void planningErrorsAreShown() throws Exception {
        // Outside the reach of every stop and too far to walk.
        Bundle extras = new Bundle();
        extras.putSerializable("from", new Placemark("Harbourfront", HARBOUR_LAT, HARBOUR_LNG));
        extras.putSerializable("to", new Placemark("Far west", 45.475, -73.62));
        open(R.layout.screen_routing, extras);
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertNotNull("no error dialog", dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.no_trips_found)));
        assertEquals(View.GONE, routing().getView().findViewById(R.id.timebar_container).getVisibility());

        // Start and end 50 m apart: no request, a toast.
        dialog.dismiss();
        TransitEngine.get().lastRequest = null;
        extras = new Bundle();
        extras.putSerializable("from", new Placemark("Harbourfront", HARBOUR_LAT, HARBOUR_LNG));
        extras.putSerializable("to", new Placemark("Next door", HARBOUR_LAT + 0.00045, HARBOUR_LNG));
        open(R.layout.screen_routing, extras);
        settle(3);
        assertEquals(activity.getString(R.string.alert_directions_not_available_message), ShadowToast.getTextOfLatestToast());
        assertNull(TransitEngine.get().lastRequest);
    }

    /** Time options, arrive by a time: the plans are the latest that arrive in time. */
    @Test
    public void arriveByFromTheTimeOptions() throws Exception {
        planToHospital();
        shadowOf(activity).clickMenuItem(R.string.time_options);
        idle();
        DateTimeDialog dialog = (DateTimeDialog) activity.getSupportFragmentManager().findFragmentByTag("dateTimePicker");
        assertNotNull("no time options", dialog);
        long arriveBy = NOON + 3 * 3600;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(arriveBy * 1000);
        dialog.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.onTimeSet(null, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        Spinner type = (Spinner) dialog.getDialog().findViewById(R.id.picker_type);
        type.setSelection(2);
        idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<TripPlan> plans = await(() -> !bars().isEmpty() && bars().get(0).endTime <= arriveBy * 1000 ? bars() : null);
        assertNotNull("not planned to arrive by the time", plans);
        // The latest trip that arrives in time leaves well after now.
        assertTrue(plans.get(0).startTime > (NOON + 3600) * 1000);
    }

    /** A destination from the calendar with a future event plans to arrive by its start. */
    @Test
    public void calendarEventDestinationArrivesByItsStart() throws Exception {
        Placemark event = new Placemark("Check-up", HOSPITAL_LAT, HOSPITAL_LNG);
        long eventStart = NOON + 2 * 3600;
        event.setEventStartTime(eventStart * 1000);
        Bundle extras = new Bundle();
        extras.putSerializable("from", new Placemark("Harbourfront", HARBOUR_LAT, HARBOUR_LNG));
        extras.putSerializable("to", event);
        open(R.layout.screen_routing, extras);
        List<TripPlan> plans = awaitBars();
        assertTrue(plans.get(0).endTime <= eventStart * 1000);
        assertTrue(plans.get(0).startTime > (NOON + 3600) * 1000);
    }

    /** Choosing the destination on the map names it by its address and plans to it. */
    @Test
    public void destinationChosenOnTheMap() throws Exception {
        planToHospital();
        RoutingScreen screen = routing();
        EventBus.getDefault().post(new PlacemarkEvents.PlacemarkUpdate(new Placemark(Placemark.LocationType.UNKNOWN, "Choose on map"), 0));
        idle();
        assertEquals(View.GONE, screen.getView().findViewById(R.id.timebar_container).getVisibility());
        // The pin and its button show while a point is picked, and only then.
        View pin = screen.getView().findViewById(R.id.location_pin);
        View choose = screen.getView().findViewById(R.id.choose_location);
        assertTrue(pin.isShown() && choose.isShown());
        assertEquals(activity.getString(R.string.set_destination), ((android.widget.TextView) choose).getText().toString());
        screen.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5062, -73.5765), 16));
        idle();
        choose.performClick();
        assertFalse("a second lookup could start", choose.isEnabled());
        TripPlan plan = await(() -> !bars().isEmpty() && Math.abs(bars().get(0).end.getLatitude() - 45.5062) < 1e-6 ? bars().get(0) : null);
        assertNotNull("not planned to the chosen point", plan);
        assertTrue(choose.isEnabled());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.timebar_container).getVisibility());
        assertFalse(pin.isShown() || choose.isShown());
    }

    /** Swapping the ends plans the way back. */
    @Test
    public void swapPlansTheWayBack() throws Exception {
        planToHospital();
        routing().getView().findViewById(R.id.routing_switch).performClick();
        TripPlan plan = await(() -> !bars().isEmpty() && Math.abs(bars().get(0).start.getLatitude() - HOSPITAL_LAT) < 1e-6 ? bars().get(0) : null);
        assertNotNull("the way back was not planned", plan);
        assertEquals(HARBOUR_LAT, plan.end.getLatitude(), 1e-6);
        assertEquals("10", routeOf(plan));
    }

    /** Next similar trips, from the recurring label; tapping one opens GO on it. */
    @Test
    public void similarTripsThenGoOnOne() throws Exception {
        // Some 300 m from Harbourfront: the walk to the stop takes almost five minutes.
        moveTo(45.4965, -73.5585);
        TripPlan first = planToHospital().get(0);
        android.widget.TextView recurring = (android.widget.TextView) screen(activity).getView().findViewById(R.id.recurring);
        assertEquals(View.VISIBLE, recurring.getVisibility());
        // The headway of the trip's own day: route 10 runs every 10 minutes on weekdays, 15 at weekends.
        assertEquals("Every 10 min", recurring.getText().toString());
        recurring.performClick();
        idle();
        assertTrue(screen(activity) instanceof SimilarTripScreen);
        List<TripPlan> plans = await(() -> bars().size() > 2 ? bars() : null);
        assertNotNull("no similar trips", plans);
        assertSame(first, plans.get(0));
        TripPlan later = null;
        java.util.Set<Long> starts = new java.util.HashSet<>();
        starts.add(first.startTime);
        for (TripPlan p : plans.subList(1, plans.size())) {
            assertEquals("10", routeOf(p));
            // Each trip once, the selected one not again, and none whose leave-by time is past.
            assertTrue("listed twice", starts.add(p.startTime));
            assertTrue("leave-by time past", p.startTime >= NOON * 1000);
            if (p.startTime > first.startTime && later == null) later = p;
        }
        assertNotNull("no later trip", later);
        List<Timebar> timebars = views(screen(activity).getView(), Timebar.class);
        timebars.get(plans.indexOf(later)).performClick();
        idle();
        assertTrue(screen(activity) instanceof RidingModeScreen);
        assertSame(later, screen(activity).getArguments().getSerializable("trip"));
        assertEquals(4, screen(activity).getArguments().getInt("context"));
    }

    /** A walk-only trip has no headway, so it offers no similar trips. */
    @Test
    public void walkOnlyTripIsNotRecurring() throws Exception {
        activity.showDirectionsTo(new Placemark("Riverside Cafe", 45.5003, -73.5575));
        TripPlan walk = awaitBars().get(0);
        assertNull(routeOf(walk));
        assertEquals(View.GONE, screen(activity).getView().findViewById(R.id.recurring).getVisibility());
    }

    /**
     * Where rides are served, the product chosen on the nearby list's ride card is
     * the ride shown with the transit plans; tapping it offers the ride, which opens the ride
     * request (the web page without the app).
     */
    @Test
    public void rideHailingInTripResults() throws Exception {
        RecyclerView nearby = (RecyclerView) screen(activity).getView().findViewById(R.id.routes_recycler);
        NearbyServicesAdapter rows = (NearbyServicesAdapter) nearby.getAdapter();
        // The rider scrolls down to the ride card and swipes it to the second product.
        Integer position = await(() -> {
            for (int i = 0; i < rows.getItemCount(); i++) if (rows.getItem(i) instanceof NearbyUber) return i;
            return null;
        });
        nearby.scrollToPosition(position);
        RecyclerView.ViewHolder card = await(() -> nearby.findViewHolderForAdapterPosition(position));
        ((ViewPager) card.itemView.findViewById(R.id.pager)).setCurrentItem(1);
        TripPlan[] uber = new TripPlan[1];
        planToHospital();
        await(() -> {
            for (TripPlan p : bars()) if (p.isUberTrip()) uber[0] = p;
            return uber[0];
        });
        assertNotNull("no ride in the results", uber[0]);
        int rides = 0;
        for (TripPlan p : bars()) if (p.isUberTrip()) rides++;
        assertEquals(1, rides);
        assertEquals("par-large", ((NearbyUber) uber[0].legs[0].service).getCurrentDirection().getProductId());

        List<Timebar> timebars = views(screen(activity).getView(), Timebar.class);
        timebars.get(bars().indexOf(uber[0])).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull("no ride actions", sheet);
        android.widget.AdapterView<?> items = views(sheet.getWindow().getDecorView(), android.widget.AdapterView.class).get(0);
        int request = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == R.id.request_uber_button) request = i;
        }
        assertTrue("no request action", request >= 0);
        items.performItemClick(null, request, R.id.request_uber_button);
        idle();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the ride was not requested", ride);
        assertTrue(ride.getDataString(), ride.getDataString().startsWith("https://m.uber.com/ul/?action=setPickup&product_id=par-large"));
        assertEquals(String.valueOf(HOSPITAL_LAT), ride.getData().getQueryParameter("dropoff[latitude]"));
    }

    /** Tapping a planned trip starts GO on it, from the trip planner. */
    @Test
    public void tappingAPlanOpensGo() throws Exception {
        TripPlan plan = planToHospital().get(0);
        views(screen(activity).getView(), Timebar.class).get(0).performClick();
        idle();
        assertTrue(screen(activity) instanceof RidingModeScreen);
        assertSame(plan, screen(activity).getArguments().getSerializable("trip"));
        assertEquals(4, screen(activity).getArguments().getInt("context"));
    }

    /** The leave time takes the gap between the plan's zone and the device's the same way, whichever is ahead. */
    @Test
    public void leaveTimeCorrectsTheZoneGapEitherWay() {
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT"));
        try {
            long now = System.currentTimeMillis() / 1000;
            // Half a minute past 30 minutes once the 5 h gap is taken off: earlier ahead, later behind.
            for (Object[] zone : new Object[][]{{"GMT+05:00", -5 * 3600 + 1830}, {"GMT-05:00", 5 * 3600 + 1830}}) {
                long start = now + (Integer) zone[1];
                TripPlan plan = new TripPlan(0, new Leg[0], start, start + 600, (String) zone[0], false, null, null, -1, -1, false, false);
                assertEquals("Leave in 30 min", plan.getLeaveString(activity, false));
            }
        } finally {
            java.util.TimeZone.setDefault(device);
        }
    }
}
