/*
 * Drives the transit activity under Robolectric through GO riding mode. A plan or a nearby line
 * opens the riding screen, and the Start action starts the ride and its service. Location fixes
 * spaced in simulated time then carry the ride from waiting to riding to arrival. Each test gets a
 * fresh activity placed at Harbourfront by setUp and stopped by tearDown, and most call goOnPlan
 * before startRide, since startRide taps a button that only the riding screen opened by goOnPlan
 * shows. The helpers read the fragment manager, the notification manager's shadow and the queue of
 * started services to check dialogs, notifications and foreground state. The TransitEngine from
 * the shadows package exposes the engine's side: pinned time, mute, confirmations and motion type.
 */
package com.calvalio.CTPM.trips;

import static com.calvalio.CTPM.trips.Trips.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.nearby.RouteCellHolder;
import com.calvalio.CTPM.dialog.AlarmDeltaDialog;
import com.calvalio.CTPM.dialog.GoModeOBDDialog;
import com.calvalio.CTPM.dialog.OverlappingLinesDialog;
import com.calvalio.CTPM.dialog.RidingModeExitDialog;
import com.calvalio.CTPM.dialog.StopListDialog;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.ActionViewModel;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.screen.RidingModeScreen;
import com.calvalio.CTPM.screen.RidingSummaryFragment;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.screen.TopicsScreen;
import com.calvalio.CTPM.screen.WebViewScreen;
import com.calvalio.CTPM.service.DetectedMotionIntentService;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.ui.Timebar;
import com.calvalio.CTPM.util.MotionDetection;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Riding mode (GO), its service, dialogs and notifications. */
@RunWith(RobolectricTestRunner.class)
public class RidingModeTest {
    /** Route 10's stops after Harbourfront, towards General Hospital. */
    private static final double[][] ROUTE_10 = {
            {45.5017, -73.561}, {45.5006, -73.5662}, {45.5033, -73.5724}, {45.5062, -73.576}, {45.511, -73.58}};

    /**
     * Kept so that tearDown stops the same activity that setUp started.
     */
    private ActivityController<TransitActivity> controller;
    private TransitActivity activity;
    /**
     * Robolectric's application, used for the "Transit" shared preferences, the notification
     * manager and the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built so tearDown can put it back; the frame delay lives in
     * ShadowChoreographer and not in the test, so a change made by one test would reach the next.
     */
    private final Duration frameDelay = ShadowChoreographer.getFrameDelay();

    @Before
    public void setUp() throws Exception {
        // Every test starts with the device at Harbourfront, so plans to the hospital board there.
        controller = start(HARBOUR_LAT, HARBOUR_LNG);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        stop(controller);
        // Undoes the pause that the onboarding test sets; frames would otherwise only come when a
        // test advances the clock.
        ShadowChoreographer.setPaused(false);
        ShadowChoreographer.setFrameDelay(frameDelay);
    }

    private TransitRide ride() {
        // Null when no ride is held, which lets await(this::ride) wait for a ride to exist and
        // lets the stop test assert there is none left.
        return rideBinder().getRide();
    }

    /** Plans to the hospital and taps the first plan: GO opens on it. */
    private TransitRide goOnPlan() throws InterruptedException {
        activity.showDirectionsTo(new Placemark("General Hospital", HOSPITAL_LAT, HOSPITAL_LNG));
        // The expression gives null until the current screen is a RoutingScreen whose view holds
        // at least one Timebar, and then gives those Timebars.
        List<Timebar> bars = await(() -> screen(activity) instanceof RoutingScreen && screen(activity).getView() != null
                && !views(screen(activity).getView(), Timebar.class).isEmpty() ? views(screen(activity).getView(), Timebar.class) : null);
        assertNotNull("no plan", bars);
        // Tapping the first plan's bar is what opens GO on that plan, so the ride and the riding
        // screen are checked only after it.
        bars.get(0).performClick();
        TransitRide ride = await(this::ride);
        assertNotNull("no ride was created", ride);
        assertTrue(screen(activity) instanceof RidingModeScreen);
        return ride;
    }

    private <T extends Fragment> T dialog(Class<T> type) {
        // Gives the first attached fragment of the type in the fragment manager's order, or null
        // if none is attached, so it doubles as an "is this dialog open" check.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Taps the summary's button, which shows the first action the engine hands, once it is the one expected. */
    private void tapAction(ActionViewModel.Type type) throws InterruptedException {
        // The action button inside the current screen's static summary; it shows one action at a
        // time, handed by the engine.
        ImageButton button = screen(activity).getView().findViewById(R.id.static_summary).findViewById(R.id.action_button);
        // Waits for the expected type specifically, because the button may show another action
        // first; the assertions after it report which condition failed if the wait ran out.
        await(() -> button.getVisibility() == View.VISIBLE && button.getTag() instanceof ActionViewModel && ((ActionViewModel) button.getTag()).type == type);
        assertEquals(type + " has no button", View.VISIBLE, button.getVisibility());
        assertEquals(type, ((ActionViewModel) button.getTag()).type);
        assertNotNull("no icon", button.getDrawable());
        button.performClick();
        idle();
    }

    /** The Start action of the summary; the first time, the onboarding opens and starts the ride when closed. */
    private void startRide() throws InterruptedException {
        // The onboarding was seen before (its endless animations do not settle under Robolectric).
        app.getSharedPreferences("Transit", 0).edit().putBoolean("go_mode_onboarding_shown", true).apply();
        // The preference is written before the tap because Start opens the onboarding only when it
        // has not been seen.
        tapAction(ActionViewModel.Type.Start);
        await(() -> ride().isStarted);
        assertNull("onboarding shown again", dialog(GoModeOBDDialog.class));
        assertTrue(ride().isStarted);
        // The system runs the service that startRide started.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && started.getAction() != null) started = shadowOf(app).getNextStartedService();
        // The loop above skips every started intent that carries an action and keeps the first one
        // without an action; null here means no such start was ever requested.
        assertNotNull("the service was not started", started);
        // The recorded intent is handed to the service by hand, so the service does the work it
        // would do on a real start.
        rideService.get().onStartCommand(started, 0, 2);
        idle();
    }

    /** Rides past the stops; the location service gives a fix every 5 s at most. */
    private void rideAlong(double[]... stops) throws InterruptedException {
        for (double[] s : stops) {
            // Each fix is preceded by 5 s on the main looper, matching the location service's
            // pace; three stops advance the clock by 15 s before the final settle.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            moveTo(s[0], s[1]);
        }
        settle(2);
    }

    /** The nearby list's cell of the line, the list laid out tall enough to bind every row. */
    private RouteCellHolder lineCell(String name) {
        android.support.v7.widget.RecyclerView list = screen(activity).getView().findViewById(R.id.routes_recycler);
        // Measured 1080 wide and 20000 tall so the RecyclerView lays out and binds every row, not
        // just a screenful; a line far down the list would otherwise have no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object h = list.getChildViewHolder(list.getChildAt(i));
            // Compares the whole short name, so asking for "10" does not match a line whose name
            // only begins with 10.
            if (h instanceof RouteCellHolder && name.equals(((RouteCellHolder) h).shortName.getText().toString())) return (RouteCellHolder) h;
        }
        return null;
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification currently posted through the manager, as the shadow records them.
        return shadowOf(nm).getAllNotifications();
    }

    private Notification notificationTitled(String title) {
        for (Notification n : notifications()) {
            // Notifications without a title are skipped, and the first one whose title equals the
            // text exactly is returned.
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (t != null && t.toString().equals(title)) return n;
        }
        return null;
    }

    /** The foreground notification opens GO, and its Stop ends the ride. */
    @Test
    public void foregroundNotificationAndStop() throws Exception {
        goOnPlan();
        startRide();
        // The notification most recently passed when the service entered the foreground.
        Notification n = shadowOf(rideService.get()).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        // The title begins with the boarding stop because no fix has yet shown the rider on the
        // bus.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Board at Harbourfront"));
        // The content PendingIntent may hold several saved intents; the last one is the one
        // checked here, and it must open TransitActivity in the riding-mode category.
        Intent open = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        assertEquals(TransitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("riding-mode", open.getStringExtra("category"));
        assertEquals(1, n.actions.length);
        // The notification's only action, whose intent carries the "stop-go" action that the
        // service handles.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("stop-go", stop.getAction());

        // The stop intent is delivered as a later start of the service, with a higher start id
        // than the one startRide used, as tapping the action would deliver it.
        rideService.get().onStartCommand(stop, 0, 3);
        idle();
        // Stopping clears the service's running flag and the static active ride, empties the
        // binder's ride, drops the foreground state and closes the riding screen.
        assertFalse(RidingModeService.running);
        assertFalse(TransitRide.hasActiveRide());
        assertNull(ride());
        assertTrue(shadowOf(rideService.get()).isForegroundStopped());
        assertFalse(screen(activity) instanceof RidingModeScreen);
    }

    /** GO on a nearby line rides it at once; another trip while riding is confirmed first. */
    @Test
    public void goFromANearbyLineAndConfirmWhileRiding() throws Exception {
        // Written before the tap so that GO from a nearby line skips the onboarding and starts at
        // once.
        app.getSharedPreferences("Transit", 0).edit().putBoolean("go_mode_onboarding_shown", true).apply();
        RouteCellHolder cell = await(() -> lineCell("10"));
        assertNotNull("line 10 is not listed", cell);
        assertEquals(View.VISIBLE, cell.routeGoButton.getVisibility());
        cell.routeGoButton.performClick();
        TransitRide ride = await(this::ride);
        assertNotNull("no ride", ride);
        assertTrue(screen(activity) instanceof RidingModeScreen);
        // A ride from a nearby line has context 0; a ride from the trip planner has context 4, as
        // the onboarding test asserts.
        assertEquals(0, ride.context);
        boolean onLine = false;
        for (Leg leg : ride.tripPlan.legs) onLine |= leg.service instanceof NearbyRoute && "10".equals(((NearbyRoute) leg.service).getName());
        assertTrue("the ride is not on line 10", onLine);
        // Not from the trip planner: the ride starts by itself, the onboarding having been seen.
        assertTrue(await(() -> RidingModeService.running));

        Bundle args = new Bundle();
        args.putSerializable("trip", ride.tripPlan);
        // Cleared so that the latest dialog can only be one opened by the screen below.
        ShadowDialog.reset();
        // Opening the riding screen with a trip while a ride is running must ask before replacing
        // it.
        open(R.layout.screen_riding_mode, args);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull("no confirmation", confirm);
        assertTrue(text(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.new_go_trip_question)));
    }

    /** The riding menu's service alerts open the live reports of the ride's line. */
    @Test
    public void serviceAlertsOfTheRidesLine() throws Exception {
        app.getSharedPreferences("Transit", 0).edit().putBoolean("go_mode_onboarding_shown", true).apply();
        await(() -> lineCell("55")).routeGoButton.performClick();
        await(this::ride);
        RoboMenu menu = new RoboMenu(activity);
        // The screen fills a RoboMenu, since no real options menu is shown, and the service alerts
        // item is clicked on it directly.
        screen(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((RoboMenuItem) menu.findItem(R.string.service_alerts)).click();
        settle(2);
        assertTrue(screen(activity) instanceof TopicsScreen);
        assertTrue(text(screen(activity).getView()), text(screen(activity).getView()).contains("55"));
    }

    /** Start shows the GO onboarding, which starts the ride when done; the ride follows the rider to the end. */
    @Test
    public void onboardingStartsTheRideWhichFollowsTheRider() throws Exception {
        TransitRide ride = goOnPlan();
        // Context 4 marks a ride opened from the trip planner, which waits for Start instead of
        // starting by itself.
        assertEquals(4, ride.context);
        settle(2);
        // From the trip planner the onboarding waits for the Start action.
        assertNull(dialog(GoModeOBDDialog.class));
        // The onboarding animates without end: frames come with the clock, so time passes in bounded steps.
        ShadowChoreographer.setPaused(true);
        // With frames paused and 16 ms apart, each advance of the looper runs a bounded number of
        // frames, so the endless onboarding animation cannot keep the looper busy.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        tapAction(ActionViewModel.Type.Start);
        GoModeOBDDialog obd = await(() -> dialog(GoModeOBDDialog.class));
        assertNotNull("no onboarding", obd);
        assertFalse(ride.isStarted);
        // One tap per step.
        for (int i = 0; i < 8 && dialog(GoModeOBDDialog.class) != null; i++) {
            // At most eight taps, each after 500 ms, stopping once the dialog is gone; the bound
            // keeps the test from looping if the onboarding never closes.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The fragment may briefly have no dialog between steps, and then the tap is skipped
            // for that round.
            if (obd.getDialog() != null) obd.getDialog().findViewById(R.id.dialog_button).performClick();
        }
        // One more half second so the dismissal and the ride start it triggers can finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull("onboarding still open", dialog(GoModeOBDDialog.class));
        assertTrue(ride.isStarted);
        assertTrue(RidingModeService.running);
        assertTrue(app.getSharedPreferences("Transit", 0).getBoolean("go_mode_onboarding_shown", false));
        // The ride has started but no fix has yet placed the rider on the bus, so it is still
        // waiting.
        assertEquals("waiting", ride.getState());

        // Two fixes along the route show the rider moving with the bus, which moves the ride to
        // riding.
        rideAlong(ROUTE_10[0], ROUTE_10[1]);
        assertEquals("riding", ride.getState());
        String summary = text(screen(activity).getView());
        // After ROUTE_10[1], three of the five stops remain, ROUTE_10[2] to ROUTE_10[4], hence "3
        // stops".
        assertTrue(summary, summary.contains("3 stops to General Hospital"));
        // The last fix is the final stop of ROUTE_10, which ends the ride.
        rideAlong(ROUTE_10[2], ROUTE_10[3], ROUTE_10[4]);
        // Arrived: the ride ends, the service stops and the riding screen closes.
        assertTrue(await(() -> !RidingModeService.running));
        assertTrue(await(() -> !(screen(activity) instanceof RidingModeScreen)));
        // The overlapping lines' prompt, left unanswered, goes with the ride.
        assertNull("the ride's prompt outlives it", dialog(OverlappingLinesDialog.class));
    }

    /** Stop announcements are shown, and spoken unless muted. */
    @Test
    public void announcementsAreShownAndSpokenUnlessMuted() throws Exception {
        goOnPlan();
        startRide();
        // Once past ROUTE_10[2], two stops remain, [3] and [4], which triggers the two-stops-away
        // heads-up.
        rideAlong(ROUTE_10[0], ROUTE_10[1], ROUTE_10[2]);
        Notification twoAway = notificationTitled(activity.getString(R.string.heads_up));
        assertNotNull("no announcement two stops away", twoAway);
        assertEquals(activity.getString(R.string.stop_is_two_stops_away, "General Hospital"),
                twoAway.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Muted, the next stop is announced on screen but not spoken.
        View mute = screen(activity).getView().findViewById(R.id.mute_button);
        // Toggles the engine's speech flag; the on-screen title changes to the muted text at the
        // same time.
        mute.performClick();
        assertTrue(TransitEngine.get().speechMuted);
        assertEquals(activity.getString(R.string.muted), ((android.widget.TextView) screen(activity).getView().findViewById(R.id.mute_title)).getText().toString());
        // At ROUTE_10[3] the next stop is the hospital, so the heads-up notification now says
        // approaching.
        rideAlong(ROUTE_10[3]);
        Notification approaching = notificationTitled(activity.getString(R.string.heads_up));
        assertEquals(activity.getString(R.string.approaching, "General Hospital"),
                approaching.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is the raw resource's URI, which ends with the resource id, so matching the
        // suffix identifies the ding sound.
        assertTrue(approaching.sound.toString().endsWith("/" + R.raw.ding_ding_ding));
        Notification getOff = notificationTitled("Get off at the next stop");
        assertNotNull("no trip announcement", getOff);
        assertTrue(getOff.sound.toString().endsWith("/" + R.raw.ding_ding_ding));
        // No TextToSpeech instance exists at all, which shows nothing was queued for speech while
        // muted.
        assertNull("spoken while muted", ShadowTextToSpeech.getLastTextToSpeechInstance());

        // Unmuted, the engine's announcement is spoken once the speech engine is ready.
        mute.performClick();
        assertFalse(TransitEngine.get().speechMuted);
        // The notification is sent through TransitLib directly, as the engine would send it, so
        // speech can be checked without another fix.
        com.calvalio.CTPM.data.TransitLib.sendNotification(new com.calvalio.CTPM.model.cpp.LocalNotification(
                "Get off at the next stop", "General Hospital", "ding-ding-ding.caf", null, "Get off at the next stop, General Hospital", true, true));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("not spoken", tts);
        // The init listener is called by hand with SUCCESS before the spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Get off at the next stop, General Hospital", shadowOf(tts).getLastSpokenText());
    }

    /** The walk time to the stop, set in the walk dialog, goes to the ride. */
    @Test
    public void walkTimeToTheStop() throws Exception {
        TransitRide ride = goOnPlan();
        // Posting the CustomWalk action on the event bus opens the walk dialog without a button
        // for it on screen.
        EventBus.getDefault().post(new RidingEvents.ActionViewModelEvent(new ActionViewModel(ActionViewModel.Type.CustomWalk)));
        idle();
        AlarmDeltaDialog dialog = await(() -> dialog(AlarmDeltaDialog.class));
        assertNotNull("no walk dialog", dialog);
        com.calvalio.CTPM.ui.HorizontalNumberPicker picker = dialog.getDialog().findViewById(R.id.delta_picker);
        // Seven steps to the right with the keys, as far as the scrolling carries it.
        for (int i = 0; i < 7; i++) picker.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        // Thirty rounds of 100 ms, three seconds in all, with computeScroll called each round
        // because nothing draws the picker to advance its scroll.
        for (int i = 0; i < 30; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            picker.computeScroll();
        }
        // Only a positive value is required, since where the scroll stops is not fixed; the value
        // read is then used as the expected result.
        assertTrue("picker at " + picker.getValue(), picker.getValue() > 0);
        int minutes = picker.getValue();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The picker counts minutes and the ride stores seconds: 3 minutes would give 180.
        assertEquals(minutes * 60, ride.walkDuration);
        assertEquals(minutes * 60, ride.getEstimatedWalkDuration());
    }

    /**
     * The reminder: a ride starts without one, the summary's Alarm button chooses it in the dialog, and
     * clears it when set. The reminder comes that many seconds before the bus leaves.
     */
    @Test
    public void reminderBeforeDeparture() throws Exception {
        // Five minutes before noon: the next bus leaves Harbourfront in seven minutes.
        TransitEngine.pinnedNow = NOON - 5 * 60;
        TransitRide ride = goOnPlan();
        startRide();
        // A new ride has no reminder, so the first Alarm tap opens the dialog to choose one.
        assertEquals(0, ride.getAlarmOffset());
        tapAction(ActionViewModel.Type.Alarm);
        AlarmDeltaDialog dialog = await(() -> dialog(AlarmDeltaDialog.class));
        assertNotNull("no reminder dialog", dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Before departure, the reminder is 5 minutes unless changed.
        assertEquals(5 * 60, ride.getAlarmOffset());

        // It comes 300 seconds before the bus leaves, not before, as the rider waits at the stop.
        long departure = 0;
        // The departure is the start of the last transit leg, converted from milliseconds to
        // seconds to match pinnedNow.
        for (Leg leg : ride.tripPlan.legs) if (leg.service instanceof NearbyRoute) departure = leg.startTime / 1000;
        // One second before the 300 s window opens; the reminder must not come yet.
        TransitEngine.pinnedNow = departure - 5 * 60 - 1;
        // A fix slightly north of the stop, so the engine gets a new location while the rider is
        // still at the stop.
        rideAlong(new double[]{HARBOUR_LAT + 0.0001, HARBOUR_LNG});
        assertNull("reminded early", notificationTitled("10 General Hospital"));
        TransitEngine.pinnedNow = departure - 5 * 60;
        // At exactly departure minus 300 s, the next fix must bring the reminder.
        rideAlong(new double[]{HARBOUR_LAT, HARBOUR_LNG});
        Notification reminder = notificationTitled("10 General Hospital");
        assertNotNull("no reminder", reminder);
        // Five minutes before departure, the text counts down from the boarding stop.
        assertEquals("Leaves Harbourfront in 5 min", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With a reminder set, the same action clears it back to zero.
        tapAction(ActionViewModel.Type.Alarm);
        assertEquals(0, ride.getAlarmOffset());
    }

    /** Another stop to get off at, from the trip's stop list, which the ride's stop to get off at opens. */
    @Test
    public void changeDestinationStop() throws Exception {
        TransitRide ride = goOnPlan();
        settle(2);
        android.support.v7.widget.RecyclerView legs = screen(activity).getView().findViewById(R.id.riding_recycler);
        // Laid out tall so every leg row is bound, including the one with the stop to get off at.
        legs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        legs.layout(0, 0, 1080, 20000);
        View getOff = null;
        for (android.widget.TextView t : views(legs, android.widget.TextView.class)) {
            // Only a shown leg-end title naming the hospital counts; if several match, the last
            // one found is kept.
            if (t.getId() == R.id.leg_end_title && t.isShown() && "General Hospital".equals(t.getText().toString())) getOff = t;
        }
        assertNotNull("the stop to get off at is not shown", getOff);
        assertTrue(getOff.hasOnClickListeners());
        getOff.performClick();
        idle();
        StopListDialog dialog = await(() -> dialog(StopListDialog.class));
        assertNotNull("no stop list", dialog);
        ListView list = dialog.getDialog().findViewById(R.id.stop_list);
        // The stop list fills after the dialog opens, so its reading waits until it holds more
        // than one stop.
        await(() -> list.getAdapter().getCount() > 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Stop) list.getAdapter().getItem(i)).getName());
        // The trip's stops in riding order, from the boarding stop to the planned destination.
        assertEquals(Arrays.asList("Harbourfront", "Market Square", "Central Station", "Library", "University Gate", "General Hospital"), names);
        // Position 3 of the list above is Library.
        list.performItemClick(list, 3, 3);
        idle();
        assertEquals("Library", await(() -> ride.destination != null ? ride.destination.getName() : null));
        // The ride is refreshed through the binder before its prediction state is read.
        rideBinder().refreshRide();
        idle();
        String shown = text(screen(activity).getView());
        // A stop chosen by the rider is no longer a predicted stop.
        assertFalse(shown, ride.isStopPredicted());
    }

    /** The line's row in the prompt of the lines that share the ride's stretch, which the engine opens as the ride starts. */
    private View overlappingLine(String name) throws InterruptedException {
        OverlappingLinesDialog dialog = await(() -> dialog(OverlappingLinesDialog.class));
        assertNotNull("no overlapping lines", dialog);
        android.support.v7.widget.RecyclerView routes = dialog.getDialog().findViewById(R.id.recycler_view);
        // Width fixed at 1000 and height at most 2000, enough for the offered lines to be bound as
        // rows.
        routes.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        routes.layout(0, 0, 1000, 2000);
        View row = null;
        for (int i = 0; i < routes.getChildCount(); i++) {
            // If several rows contain the name, the last one is kept.
            if (text(routes.getChildAt(i)).contains(name)) row = routes.getChildAt(i);
            // Only lines towards the hospital are offered: 55 towards Alder Park, not towards the ferry.
            assertFalse(text(routes.getChildAt(i)), text(routes.getChildAt(i)).contains("Ferry Terminal"));
        }
        assertNotNull("route " + name + " is not offered", row);
        return row;
    }

    /** The overlapping lines: the rider confirms the other line, the ride follows it. */
    @Test
    public void confirmTheOverlappingLine() throws Exception {
        goOnPlan();
        startRide();
        View row55 = overlappingLine("55");
        assertTrue(text(row55), text(row55).contains("Alder Park"));
        row55.performClick();
        idle();
        settle(2);
        String route = null;
        // The ride's line is the short name of its last transit leg after the confirmation.
        for (Leg leg : TransitRide.class.cast(ride()).tripPlan.legs) if (leg.service instanceof NearbyRoute) route = ((NearbyRoute) leg.service).getShortName();
        assertEquals("55", route);
        assertNull("dialog still open", dialog(OverlappingLinesDialog.class));
        assertTrue(text(screen(activity).getView()), text(screen(activity).getView()).contains("55"));
    }

    /** Each row confirms its own line: the ride's own line 10, listed before 55, keeps the ride on 10. */
    @Test
    public void confirmTheRidesOwnLine() throws Exception {
        goOnPlan();
        startRide();
        overlappingLine("10").performClick();
        settle(2);
        assertEquals("{10=1}", TransitEngine.get().rideConfirmations.toString());
        assertTrue(text(screen(activity).getView()), text(screen(activity).getView()).contains("10 General Hospital"));
    }

    /** The crowd figures count the riders' confirmations that the engine has received, and show none before. */
    @Test
    public void crowdFiguresCountTheRidersConfirmations() throws Exception {
        // From a corner a short walk from Harbourfront: the ride walks to the stop, then rides.
        moveTo(45.4995, -73.5545);
        goOnPlan();
        startRide();
        // The first fix reaches the stop and the next two follow the route, so the ride is past
        // boarding before the crowd view is read.
        rideAlong(new double[]{HARBOUR_LAT, HARBOUR_LNG}, ROUTE_10[0], ROUTE_10[1]);
        View crowd = screen(activity).getView().findViewById(R.id.crowd_container);
        // No confirmation yet, so the crowd figures stay hidden.
        assertEquals(View.GONE, crowd.getVisibility());

        overlappingLine("55").performClick();
        idle();
        settle(2);
        assertEquals(View.VISIBLE, crowd.getVisibility());
        // The single confirmation made above counts as one rider.
        assertEquals("1", ((android.widget.TextView) screen(activity).getView().findViewById(R.id.crowd_number)).getText().toString());
        // Back on a running ride opens the exit dialog, which repeats the count of riders helped.
        activity.onBackPressed();
        idle();
        RidingModeExitDialog exit = await(() -> dialog(RidingModeExitDialog.class));
        assertNotNull("no exit dialog with the riders helped", exit);
        assertTrue(text(exit.getDialog().getWindow().getDecorView()).contains(activity.getString(R.string.exit_rider_count, 1)));
    }

    /** The crowd question opens the crowdsourcing page for the ride's line, where the rider is. */
    @Test
    public void crowdQuestionOpensTheCrowdsourcingPage() throws Exception {
        goOnPlan();
        startRide();
        screen(activity).getView().findViewById(R.id.crowd_extra).performClick();
        idle();
        assertTrue(screen(activity) instanceof WebViewScreen);
        // The WebViewScreen gets the page's address through its "url" argument.
        String url = screen(activity).getArguments().getString("url");
        assertTrue(url, url.startsWith("https://rides.example/banners/crowdsourcing?feed_id=1&global_route_id=10&hud_count=0&lat="));
        android.net.Uri link = android.net.Uri.parse(url);
        // The map shows the ride, which starts beside the device.
        assertEquals(url, HARBOUR_LAT, Double.parseDouble(link.getQueryParameter("lat")), 0.02);
        assertEquals(url, HARBOUR_LNG, Double.parseDouble(link.getQueryParameter("lng")), 0.02);
    }

    /** Minimise to the summary and restore; back asks before leaving; an expired ride closes with a notice. */
    @Test
    public void minimiseRestoreExitAndExpiry() throws Exception {
        goOnPlan();
        startRide();
        // Tapping the static summary minimises GO, leaving the summary fragment in the riding_mode
        // container.
        screen(activity).getView().findViewById(R.id.static_summary).performClick();
        idle();
        assertFalse(screen(activity) instanceof RidingModeScreen);
        RidingSummaryFragment summary = (RidingSummaryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.riding_mode);
        assertNotNull("no summary", summary);
        assertEquals(View.VISIBLE, summary.getView().getVisibility());
        // Tapping the visible summary restores the riding screen and hides the summary again.
        summary.getView().performClick();
        idle();
        assertTrue(screen(activity) instanceof RidingModeScreen);
        assertEquals(View.GONE, summary.getView().getVisibility());

        // Back on a started ride: confirm before leaving.
        ShadowDialog.reset();
        // With a started ride, back opens a confirmation instead of leaving at once.
        activity.onBackPressed();
        idle();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("leaving without confirmation", exit);
        assertTrue(RidingModeService.running);
        // The positive button leaves, stopping the service and closing the riding screen.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(RidingModeService.running);
        assertFalse(screen(activity) instanceof RidingModeScreen);

        // Another ride, minimised, expires: a notice, then the summary goes.
        goOnPlan();
        startRide();
        screen(activity).getView().findViewById(R.id.static_summary).performClick();
        idle();
        ShadowDialog.reset();
        // Expiry is triggered directly on the service instead of waiting for it.
        rideService.get().onRideExpired();
        idle();
        assertFalse(RidingModeService.running);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertNotNull("no expiry notice", expired);
        assertTrue(text(expired.getWindow().getDecorView()).contains(activity.getString(R.string.trip_expired_error_title)));
        // The summary fragment is removed only once the expiry notice is dismissed.
        expired.dismiss();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.riding_mode));
    }

    /**
     * Collects every MotionDetected event posted on the default bus; EventBus calls only public
     * methods annotated with Subscribe.
     */
    public static class MotionListener {
        final List<MotionDetection.MotionDetected> got = new ArrayList<>();

        @Subscribe
        public void on(MotionDetection.MotionDetected e) {
            got.add(e);
        }
    }

    /** While riding, detected motions are told to the engine; unsure ones are dropped. */
    @Test
    public void motionDetectionFeedsTheEngine() throws Exception {
        goOnPlan();
        startRide();
        settle(1);
        Intent callback = new Intent(app, DetectedMotionIntentService.class);
        // With FLAG_NO_CREATE, a PendingIntent is returned only if one matching this intent
        // already exists, so non-null proves activity recognition was asked to call this service.
        PendingIntent requested = PendingIntent.getService(app, 0, callback, PendingIntent.FLAG_NO_CREATE);
        assertNotNull("activity recognition was not asked for", requested);

        MotionListener listener = new MotionListener();
        EventBus.getDefault().register(listener);
        try {
            // Walking on foot at 80 outweighs in a vehicle at 30, so the single event posted must
            // be WALKING.
            callback.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(Arrays.asList(
                    new DetectedActivity(DetectedActivity.IN_VEHICLE, 30), new DetectedActivity(DetectedActivity.ON_FOOT, 80)), 0, 0));
            // The intent service is built and its intent is handled synchronously, so the posted
            // event can be read right after.
            Robolectric.buildIntentService(DetectedMotionIntentService.class, callback).create().handleIntent();
            assertEquals(1, listener.got.size());
            assertEquals(MotionDetection.Type.WALKING, listener.got.get(0).type);
            // The engine stores the motion as the ordinal of MotionDetection.Type, which the wait
            // compares against.
            assertEquals(Integer.valueOf(MotionDetection.Type.WALKING.ordinal()),
                    await(() -> TransitEngine.get().motionType == MotionDetection.Type.WALKING.ordinal() ? TransitEngine.get().motionType : null));
        } finally {
            // Unregistered in finally so that a failing assertion does not leave the listener on
            // the shared default bus for later tests.
            EventBus.getDefault().unregister(listener);
        }
    }
}
