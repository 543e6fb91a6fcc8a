/*
 * Drives the schedule screen under Robolectric. It opens the screen with a serialized line and
 * stop, polls until the adapter has entries, then finds a departure's row by a predicate, scrolls
 * to it and acts on it. openSchedule starts the app first. reopenSchedule only opens the screen
 * again over the running app, so the alarm test can reload the list while the engine still holds
 * the alarm it set. Each row carries its ScheduleItem as a view tag, which the tests compare with
 * what the next screen or the engine's alarm store received. Timing rests on settle steps and
 * bounded polling loops, never on callbacks.
 */
package com.calvalio.CTPM.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.ScheduleAdapter;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.screen.ItineraryScreen;
import com.calvalio.CTPM.screen.SchedulesScreen;
import com.calvalio.CTPM.shadows.EngineObjects;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.shadows.TransitNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

/** The departures of a line at a stop, a departure's trip on the map, and departure alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SchedulesTest extends LinesTestBase {

    /** Opens the schedule of route 10 at Central Station, as the stop sheet of the route map does. */
    SchedulesScreen openSchedule() throws Exception {
        // start runs only here. Later reloads go through reopenSchedule, so that whatever the
        // engine has kept since then, such as alarms, is not reset.
        start();
        return reopenSchedule();
    }

    SchedulesScreen reopenSchedule() throws Exception {
        // Takes the line from RouteMapTest.route10, so this test and the route map tests look at
        // the same line and stop.
        return openSchedule(RouteMapTest.route10());
    }

    /** Opens the schedule of the line at the stop it is seen from. */
    SchedulesScreen openSchedule(NearbyRoute route) throws Exception {
        // The screen reads these three keys. The stop is the one of the route's current direction,
        // so a direction changed before the call also changes the stop passed.
        Bundle extras = new Bundle();
        extras.putSerializable("service", route);
        extras.putSerializable("stop", route.getCurrentDirection().getStop());
        extras.putBoolean("allRoute", true);
        // The screen is opened by its layout id. The instanceof check fails the test with an
        // assertion rather than a ClassCastException on the cast below.
        Fragment screen = open(R.layout.screen_schedule, extras);
        assertTrue(screen instanceof SchedulesScreen);
        return (SchedulesScreen) screen;
    }

    static RecyclerView rows(Fragment screen) {
        // getView is null until the fragment's view exists, so this is only called on a screen
        // already opened.
        return (RecyclerView) screen.getView().findViewById(R.id.schedule_recycler);
    }

    ScheduleAdapter waitForDepartures(Fragment screen) throws Exception {
        RecyclerView list = rows(screen);
        // Polls at most 20 single settle steps while the adapter reports no entries. The adapter
        // is fetched from the list on every check and again on return, so a replaced adapter is
        // still seen. If the list is still empty after 20 rounds, it is returned empty and the
        // caller's assertions decide.
        for (int i = 0; i < 20 && ((ScheduleAdapter) list.getAdapter()).getEntryCount() == 0; i++) settle(1);
        return (ScheduleAdapter) list.getAdapter();
    }

    /** The holder on screen of the first departure still to come (the engine's next one). */
    RecyclerView.ViewHolder upcomingRow(Fragment screen, ScheduleAdapter adapter) throws Exception {
        // NOON is multiplied by 1000, so it counts seconds while departures are in milliseconds.
        // The added 7,200,000 ms puts the cut two hours later, and only departures strictly after
        // it match.
        long after = NOON * 1000 + 2 * 3600 * 1000L;
        return row(screen, adapter, item -> item.getDeparture() > after);
    }

    /** The holder on screen of the first departure that matches. */
    RecyclerView.ViewHolder row(Fragment screen, ScheduleAdapter adapter, Predicate<ScheduleItem> match) throws Exception {
        RecyclerView list = rows(screen);
        int position = -1;
        // Day titles are entries without a value. They are skipped, and the predicate only sees
        // real departures.
        for (int i = 0; i < adapter.getEntryCount(); i++) {
            if (adapter.getEntry(i).hasValue() && match.test(adapter.getEntry(i).getValue())) {
                position = i;
                break;
            }
        }
        // Rejects both "not found" (-1) and a match at entry 0.
        assertTrue(position > 0);
        // A RecyclerView only binds holders for positions it has laid out. Without the scroll and
        // the settle, findViewHolderForAdapterPosition returns null for a row off screen.
        list.scrollToPosition(position);
        settle(2);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }

    /** Today's and tomorrow's departures of the line at the stop, each day under its title, with the scheduled-times toggle. */
    @Test
    public void scheduleListsTheDaysDepartures() throws Exception {
        SchedulesScreen screen = openSchedule();
        ScheduleAdapter adapter = waitForDepartures(screen);
        // A weekday of route 10: every 10 minutes from 05:30 to 24:40 at the first stop, 116 trips.
        int titles = 0, departures = 0;
        // Zero means no earlier departure yet, so the first departure of the day is not compared
        // with anything.
        long previous = 0;
        for (int i = 0; i < adapter.getEntryCount(); i++) {
            // Every entry without a value counts as a title. Only entries while titles == 1, that
            // is between the first and second title, are checked as today's.
            if (!adapter.getEntry(i).hasValue()) {
                titles++;
                continue;
            }
            ScheduleItem item = adapter.getEntry(i).getValue();
            if (titles == 1) {
                departures++;
                assertEquals("General Hospital", item.getHeadsign());
                // Consecutive departures must be exactly 600,000 ms apart. For example, 05:30
                // followed by 05:40.
                if (previous > 0) assertEquals(10 * 60 * 1000L, item.getDeparture() - previous);
                previous = item.getDeparture();
            }
        }
        // At least two titles, for today and tomorrow.
        assertTrue(titles >= 2);
        assertEquals(116, departures);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.toggle_schedule).getVisibility());
    }

    /** A line turned to its second direction on its nearby cell opens on that direction's departures. */
    @Test
    public void scheduleOfALineTurnedToItsSecondDirection() throws Exception {
        start();
        NearbyRoute route = RouteMapTest.route10();
        // Index 1 is the second direction. It is chosen before the route is serialized into the
        // extras.
        route.changeDirection(1);
        // The nearby cell's schedule button names the line only, not a stop.
        Bundle extras = new Bundle();
        extras.putSerializable("service", route);
        // Unlike openSchedule, neither "stop" nor "allRoute" is given.
        SchedulesScreen screen = (SchedulesScreen) open(R.layout.screen_schedule, extras);
        ScheduleAdapter adapter = waitForDepartures(screen);
        assertTrue(adapter.getEntryCount() > 0);
        // Every departure must carry the second direction's headsign, so none from the first
        // direction slips in.
        for (int i = 0; i < adapter.getEntryCount(); i++)
            if (adapter.getEntry(i).hasValue()) assertEquals("Harbourfront", adapter.getEntry(i).getValue().getHeadsign());
    }

    /** A line with live data lists its next departures as predictions, late by its delay; the toggle shows their scheduled times. */
    @Test
    public void liveDeparturesShowTheirScheduledTimesOnTheToggle() throws Exception {
        start();
        TransitNetwork.Route line55 = TransitEngine.get().net.routes.get(55);
        SchedulesScreen screen = openSchedule(EngineObjects.route(line55));
        ScheduleAdapter adapter = waitForDepartures(screen);
        // Takes the first row whose item is real-time.
        RecyclerView.ViewHolder row = row(screen, adapter, ScheduleItem::isRealTime);
        ScheduleItem item = (ScheduleItem) row.itemView.getTag(R.id.tag_schedule);
        // Start time minus end time must equal the line's liveDelay turned into milliseconds. For
        // example, a liveDelay of 90 gives 90,000.
        assertEquals(line55.liveDelay * 1000L, item.getStartTime() - item.getEndTime());

        // Sends a bare ACTION_DOWN at (0, 0), with down and event times 0, instead of a click, so
        // the toggle reacts to the press itself.
        screen.getView().findViewById(R.id.toggle_schedule).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TextView scheduled = row.itemView.findViewById(R.id.schedule_time_scheduled);
        assertEquals(View.VISIBLE, scheduled.getVisibility());
        // Expects "Scheduled", an hour, a colon, two minute digits, then anything. The actual text
        // is the failure message.
        assertTrue(scheduled.getText().toString(), scheduled.getText().toString().matches("Scheduled \\d+:\\d\\d.*"));
    }

    /** A tap on a departure shows that trip on the route map. */
    @Test
    public void departureOpensItsTripOnTheMap() throws Exception {
        SchedulesScreen screen = openSchedule();
        ScheduleAdapter adapter = waitForDepartures(screen);
        RecyclerView.ViewHolder row = upcomingRow(screen, adapter);
        ScheduleItem item = (ScheduleItem) row.itemView.getTag(R.id.tag_schedule);
        // Eight settle steps give the click time to bring up the itinerary screen.
        row.itemView.performClick();
        settle(8);
        assertTrue(screen() instanceof ItineraryScreen);
        // The departure is passed to the new screen under "schedule". It is compared by departure
        // time, not by identity.
        ScheduleItem shown = (ScheduleItem) screen().getArguments().getSerializable("schedule");
        assertEquals(item.getDeparture(), shown.getDeparture());
        // The header names the trip's headsign instead of offering direction tabs.
        assertTrue(waitForText(screen().getView(), "General Hospital", 10));
    }

    /** The bell sets an alarm for the departure through the minutes picker; a second press removes it. */
    @Test
    public void bellSetsAndRemovesADepartureAlarm() throws Exception {
        // The push token the alarm service is reached with (the GCM registration is not run).
        app.getSharedPreferences("Transit", 0).edit().putString("alert_push_token", "test-token").apply();
        SchedulesScreen screen = openSchedule();
        ScheduleAdapter adapter = waitForDepartures(screen);
        RecyclerView.ViewHolder row = upcomingRow(screen, adapter);
        ScheduleItem item = (ScheduleItem) row.itemView.getTag(R.id.tag_schedule);
        // The bell is the row's schedule_action view. It must be visible for an upcoming
        // departure.
        View bell = row.itemView.findViewById(R.id.schedule_action);
        assertEquals(View.VISIBLE, bell.getVisibility());

        // Cancelling the picker sets nothing.
        bell.performLongClick();
        // With null as the previous dialog, any dialog now showing is accepted.
        Dialog first = waitForPicker(null);
        press(first, DialogInterface.BUTTON_NEGATIVE);
        settle(3);
        // After a cancel, the engine's alarm map must still be empty.
        assertTrue(TransitEngine.get().alarms.isEmpty());

        bell.performLongClick();
        // The cancelled dialog is passed in so it is not mistaken for the new picker.
        press(waitForPicker(first), DialogInterface.BUTTON_POSITIVE);
        settle(4);
        assertEquals(1, TransitEngine.get().alarms.size());
        TransitEngine.AlarmRec alarm = TransitEngine.get().alarms.values().iterator().next();
        // The alarm holds route 10, stop 103 and the departure in seconds, which is the item's
        // start time divided by 1000.
        assertEquals(10, alarm.routeId);
        assertEquals(103, alarm.stopId);
        assertEquals(item.getStartTime() / 1000, alarm.departure);
        assertEquals("test-token", alarm.deviceToken);

        // The schedule reloads with the alarm on the departure; its bell now removes it.
        screen = reopenSchedule();
        adapter = waitForDepartures(screen);
        row = upcomingRow(screen, adapter);
        ScheduleItem withAlarm = (ScheduleItem) row.itemView.getTag(R.id.tag_schedule);
        assertTrue(withAlarm.hasAlarm());
        // On a departure that already has an alarm, a long press removes it with no picker to
        // answer.
        row.itemView.findViewById(R.id.schedule_action).performLongClick();
        settle(4);
        assertTrue(TransitEngine.get().alarms.isEmpty());
    }

    /** The alarm picker newly shown (not the given one). */
    private Dialog waitForPicker(Dialog previous) throws Exception {
        // ShadowDialog.getLatestDialog returns the last dialog created. The loop waits at most 10
        // steps until that dialog is a different one.
        for (int i = 0; i < 10 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() == previous); i++) settle(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("alarm picker", dialog);
        assertTrue(dialog != previous && dialog.isShowing());
        return dialog;
    }

    private static void press(Dialog dialog, int button) {
        // The support AlertDialog and the framework AlertDialog are unrelated types, so each needs
        // its own cast. Any other dialog makes the framework cast throw.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((AlertDialog) dialog).getButton(button).performClick();
        }
    }
}
