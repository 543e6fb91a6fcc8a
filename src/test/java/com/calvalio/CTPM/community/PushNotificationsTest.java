/*
 * Robolectric tests that send pushes to the app's receiver, set alarms and subscriptions, and use
 * the notifications screen, then check the shadowed NotificationManager, the intents behind each
 * notification's tap and the records kept by the TransitEngine shadow. Every test starts from
 * AppDriver.reset followed by AppDriver.launchedBefore and ends with AppDriver.finish. push builds
 * the broadcast and idles the looper so that the receiver's work is finished before any assertion.
 * tapTarget reads what a tap on a notification would launch. layout, clickMenu and clickSheetItem
 * are package-private helpers that stand in for the user: they lay out a list, tap an options-menu
 * item and tap a bottom-sheet row.
 */
package com.calvalio.CTPM.community;

import static com.calvalio.CTPM.community.AppDriver.STATION_LAT;
import static com.calvalio.CTPM.community.AppDriver.STATION_LNG;
import static com.calvalio.CTPM.community.AppDriver.WEDNESDAY_NOON;
import static com.calvalio.CTPM.community.AppDriver.app;
import static com.calvalio.CTPM.community.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.screen.NotificationScreen;
import com.calvalio.CTPM.screen.TopicsScreen;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Pushes, alarms, the notifications screen and the service-alert transition. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * JUnit runs this after every test, failed ones included, so whatever AppDriver.finish tears
     * down does not leak into the next test.
     */
    @After
    public void tearDown() {
        AppDriver.finish();
    }

    @Before
    public void setUp() {
        // reset runs before launchedBefore, so launchedBefore acts on the state that reset leaves.
        AppDriver.reset();
        AppDriver.launchedBefore();
    }

    private static NotificationManager notifications() {
        // Looked up from the application context on every call; the tests only wrap it in shadowOf
        // to read what was posted.
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as GCM hands it to the app: an ordered broadcast to the manifest's receiver. */
    private static void push(String category, String title, String payload, Integer alarmId) {
        // The RECEIVE action, with the app's package as both category and target package, so that
        // only this app's manifest receiver gets the broadcast; sendOrderedBroadcast is given no
        // permission.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        intent.setPackage(app().getPackageName());
        intent.putExtra("category", category);
        // The title extra is left out when null so that the untitled case really lacks it; the
        // body is always set, and string concatenation turns a null title into "Body of null".
        if (title != null) intent.putExtra("title", title);
        intent.putExtra("body", "Body of " + title);
        // A null payload means no payload extra at all, as in the alarm-dismiss push, which
        // carries only alarmId.
        if (payload != null) intent.putExtra("payload", payload);
        if (alarmId != null) intent.putExtra("alarmId", alarmId.intValue());
        app().sendOrderedBroadcast(intent, null);
        // Runs the main looper so that the receiver and anything it posts are done before the
        // caller reads the notifications.
        idle(200);
    }

    /**
     * Expects the notification to have a content intent; of the intents saved in its
     * PendingIntent, the last is the one that ends up on top, so it is taken as the tap target.
     */
    private static Intent tapTarget(Notification n) {
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static NearbyRoute line10() {
        // Route 10 at the station, direction 0, headsign "General Hospital": the same values the
        // alarm push payload carries in the alarm test.
        return ScheduleAlarm.getRouteForAlarmInfo(10, STATION_LAT, STATION_LNG, 0, "General Hospital");
    }

    /** An alert push, and the live reports it opens. */
    @Test
    public void alertPushSeeMoreOpensTheLinesLiveReports() {
        TransitLib.getInstance(app());
        // The route id is a string in the payload, yet the notification is tagged "alert_10" with
        // id 0, and the tap intent carries it as an int extra.
        push("alert", "Line 10 detour", "{\"global_route_id\":\"10\",\"severity\":\"1\"}", null);
        Notification n = shadowOf(notifications()).getNotification("alert_10", 0);
        assertNotNull(n);
        assertEquals("See more", n.actions[0].title.toString());
        Intent open = tapTarget(n);
        assertEquals(10, open.getIntExtra("alert_global_route_id", -1));

        // Starting the activity with the tap intent, then idling so the screen can load, must land
        // on TopicsScreen for the same route 10.
        TransitActivity activity = AppDriver.start(open);
        idle(1000);
        Fragment screen = AppDriver.screen(activity);
        assertTrue(String.valueOf(screen), screen instanceof TopicsScreen);
        NearbyRoute route = (NearbyRoute) ((TopicsScreen) screen).getService();
        assertEquals(10, route.getGlobalRouteID());
    }

    /** Pushes that carry no route, or a payload that is not JSON. */
    @Test
    public void alertWithoutRouteIsNotShownAndBadPayloadFallsBack() {
        TransitLib.getInstance(app());
        // A payload with no global_route_id posts nothing at all: not even a plain notification is
        // left behind.
        push("alert", "No route", "{\"severity\":\"3\"}", null);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // A payload that is not JSON still produces a notification, tagged with its title "Plain
        // news" and with no tap action.
        push("news", "Plain news", "{not json", null);
        Notification n = shadowOf(notifications()).getNotification("Plain news", 0);
        assertNotNull(n);
        assertNull(n.contentIntent);

        // An alarm push without an alarm id is plain: no tap action.
        push("alarm", "Alarm", "{}", null);
        // The missing alarm id shows up as -1 in the tag, giving "alarm_-1".
        n = shadowOf(notifications()).getNotification("alarm_-1", 0);
        assertNotNull(n);
        assertNull(n.contentIntent);
    }

    /** A news push with a body but no title still shows up. */
    @Test
    public void untitledNewsPushIsShownUnderItsBody() {
        TransitLib.getInstance(app());
        // With a null title the push has no title extra and its body is "Body of null"; exactly
        // one notification must still be posted.
        push("news", null, "{}", null);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    /** An alarm push, then an alarm-dismiss push. */
    @Test
    public void alarmPushOpensTheAlarmsLineAndDismissCancelsIt() {
        TransitLib.getInstance(app());
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable; -1 stays in it if the add fails, and the assertion below then fails.
        final int[] added = {-1};
        // Times are seconds from WEDNESDAY_NOON, so adding 1800 sets the alarm for 12:30.
        ScheduleAlarm.addAlarm(app().getPackageName(), "token", line10(), null, WEDNESDAY_NOON + 1800, 300,
                new ScheduleAlarm.ScheduleAlarmListener() {
                    @Override
                    public void onAlarmAdded(boolean success, int scheduleId, int stopId) {
                        if (success) added[0] = scheduleId;
                    }

                    @Override
                    public void onAlarmRemoved(boolean success) {
                    }
                });
        // Gives the listener callback time to run; reading added[0] earlier could still find -1.
        idle(100);
        int id = added[0];
        assertTrue(id >= 0);

        // The alarm push carries its id inside the payload, together with route 10, direction 0,
        // the headsign and the station coordinates; the alarmId extra is used only by the dismiss
        // push below.
        push("alarm", "Line 10 leaves soon", "{\"alarm_id\":" + id + ",\"global_route_id\":10,\"direction_type\":0,"
                + "\"grouping_headsign\":\"General Hospital\",\"latitude\":" + STATION_LAT + ",\"longitude\":" + STATION_LNG + "}", null);
        // The tag is "alarm_" plus the id, so an alarm with id 3 is tagged "alarm_3".
        Notification n = shadowOf(notifications()).getNotification("alarm_" + id, 0);
        assertNotNull(n);
        assertEquals("alarm", n.category);
        Intent open = tapTarget(n);
        assertEquals(id, open.getIntExtra("alarm_id", -1));
        assertEquals(10, open.getIntExtra("global_route_id", -1));
        // The alarm that rang is dismissed in the engine, so it does not ring again.
        assertTrue(TransitEngine.get().alarms.get(id).dismissed);

        // A dismiss push with no title or payload, only the alarmId extra, must remove the
        // notification that has that tag.
        push("alarm-dismiss", null, null, id);
        assertNull(shadowOf(notifications()).getNotification("alarm_" + id, 0));
    }

    /** The notifications screen from the menu, an alarm and a subscription row, the test notification. */
    @Test
    public void notificationsScreenListsSubscriptionsAndSendsATestNotification() {
        TransitActivity activity = AppDriver.start(null);
        ServiceAlertLoader.subscribeToPush("device", "token", line10(), NearbyRoute.AlertSubscriptionType.ALL_TIME, null);
        NearbyRoute line24 = ScheduleAlarm.getRouteForAlarmInfo(24, STATION_LAT, STATION_LNG, 0, "Stadium");
        ScheduleAlarm.addAlarm(app().getPackageName(), "token", line24, null, WEDNESDAY_NOON + 1800, 300, null);
        idle(100);

        clickMenu(activity, "Notifications");
        idle(1000);
        Fragment screen = AppDriver.screen(activity);
        assertTrue(String.valueOf(screen), screen instanceof NotificationScreen);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.notification_list_view);
        // A RecyclerView binds its rows only when it is measured and laid out, so texts would be
        // empty without this step.
        layout(list);
        List<String> texts = AppDriver.texts(list);
        assertFalse(texts.toString(), texts.contains("You have no departure alarms."));
        assertTrue(texts.toString(), texts.contains("Old Mill - Stadium"));
        assertTrue(texts.toString(), texts.contains("At all times"));
        assertTrue(texts.toString(), texts.contains("Harbour - Hospital"));

        // Tapping the alarm switches it off, and again on; it stays listed.
        TransitEngine.AlarmRec alarm = TransitEngine.get().alarms.values().iterator().next();
        AppDriver.clickRow(list, "Old Mill - Stadium");
        idle(500);
        assertFalse(alarm.enabled);
        // The list is laid out again after the first tap so that the second click finds the
        // rebound row.
        layout(list);
        AppDriver.clickRow(list, "Old Mill - Stadium");
        idle(500);
        assertTrue(alarm.enabled);

        // Tapping the line offers the subscription choices; commute hours only switches it.
        AppDriver.clickRow(list, "Harbour - Hospital");
        idle(200);
        clickSheetItem("Commute hours only");
        idle(1000);
        layout(list);
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("Commute hours only"));
        // Checks the stored subscription type as well as the row text, so that a changed label
        // without a changed subscription would fail.
        assertEquals(NearbyRoute.AlertSubscriptionType.COMMUTE_HOURS, ServiceAlertLoader.getSubscriptionType(line10()));

        // Troubleshooting: the test notification goes through a fresh push token to the engine.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        list.findViewById(R.id.test_notification).performClick();
        idle(1000);
        boolean found = false;
        // Other notifications may already be posted, so all of them are scanned; String.valueOf
        // turns a missing title into "null", which never matches.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            found |= "Test notification".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(found);
        // The fresh push token is kept under "alert_push_token" in the "Transit" preferences.
        assertNotNull(app().getSharedPreferences("Transit", 0).getString("alert_push_token", null));
    }

    /** An alarm added while the notifications screen is open replaces the empty alarms row with the line. */
    @Test
    public void alarmAddedOnOpenScreenShowsTheLineInsteadOfTheEmptyRow() {
        TransitActivity activity = AppDriver.start(null);
        clickMenu(activity, "Notifications");
        idle(1000);
        NotificationScreen screen = (NotificationScreen) AppDriver.screen(activity);
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.notification_list_view);
        layout(list);
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("You have no departure alarms."));

        // The open screen itself is passed as the listener, so its callback is what must replace
        // the empty-alarms row in the list that is already showing.
        ScheduleAlarm.addAlarm(app().getPackageName(), "token", line10(), null, WEDNESDAY_NOON + 1800, 300, screen);
        idle(1000);
        layout(list);
        List<String> texts = AppDriver.texts(list);
        assertFalse(texts.toString(), texts.contains("You have no departure alarms."));
        assertTrue(texts.toString(), texts.contains("Harbour - Hospital"));
        assertTrue(texts.toString(), texts.contains("Tap to change notification settings"));
    }

    /** Of two alarms on a line, the one tapped is switched off, not the latest. */
    @Test
    public void tappingAnAlarmSwitchesOffThatAlarm() {
        TransitActivity activity = AppDriver.start(null);
        // Two alarms on the same line: noon plus 3 h 7 min is 15:07, and noon plus 4 h 27 min is
        // 16:27.
        ScheduleAlarm.addAlarm(app().getPackageName(), "token", line10(), null, WEDNESDAY_NOON + 3 * 3600 + 7 * 60, 300, null);
        ScheduleAlarm.addAlarm(app().getPackageName(), "token", line10(), null, WEDNESDAY_NOON + 4 * 3600 + 27 * 60, 300, null);
        idle(100);

        clickMenu(activity, "Notifications");
        idle(1000);
        RecyclerView list = (RecyclerView) AppDriver.screen(activity).getView().findViewById(R.id.notification_list_view);
        layout(list);
        // The rows come in the order the alarms were set: 15:07 first.
        AppDriver.clickRow(list, "Harbour - Hospital");
        idle(500);
        // Relies on the engine's alarm map returning records in the order they were added: the
        // first (15:07) is switched off and the second stays on.
        java.util.Iterator<TransitEngine.AlarmRec> alarms = TransitEngine.get().alarms.values().iterator();
        assertFalse(alarms.next().enabled);
        assertTrue(alarms.next().enabled);
    }

    /** The engine's transition prompt asks, and OK + a frequency moves the alerts to the push token. */
    @Test
    public void serviceAlertTransitionPromptSubscribesWithThePushToken() {
        TransitActivity activity = AppDriver.start(null);
        // With false passed in, the prompt must appear as a dialog showing the service-alert text.
        TransitLib.showServiceAlertPrompt(false);
        idle(200);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertNotNull(AppDriver.findText(dialog.getWindow().getDecorView(), "Service alerts are now shown with live reports."));
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // After OK, the frequency sheet must be answered before the token is stored.
        clickSheetItem("At all times");
        idle(1000);
        String token = app().getSharedPreferences("Transit", 0).getString("alert_push_token", null);
        assertNotNull(token);
        assertFalse(activity.isFinishing());
        // Done: the prompt does not come back.
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        // Passes if no dialog is left, if the last one is hidden, or if it is some other dialog
        // than the prompt.
        assertTrue(last == null || !last.isShowing()
                || AppDriver.findText(last.getWindow().getDecorView(), "Service alerts are now shown with live reports.") == null);
    }

    static void layout(View v) {
        // Exact 1080 × 4000 bounds give a tall viewport, so many rows bind in one pass.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** Builds the activity's options menu and taps the item with this title. */
    static void clickMenu(TransitActivity activity, String title) {
        // The RoboMenu is filled by the activity's own onCreateOptionsMenu; contentEquals compares
        // against the CharSequence title, and the first match is clicked.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
                return;
            }
        }
        // Reached only when no item has the title, so a renamed menu item fails loudly here.
        throw new AssertionError("no menu item " + title);
    }

    /** Taps an item of the bottom sheet shown last. */
    static void clickSheetItem(String title) {
        // Starts from the view that shows the text and walks up its parents until one of them is
        // an AdapterView, then clicks the row at that view's position with its adapter id.
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        View item = AppDriver.findText(sheet.getWindow().getDecorView(), title);
        assertNotNull(title, item);
        android.widget.AdapterView<?> list = null;
        // The loop stops once a list is found, or when the parent is no longer a View, which
        // happens at the window root.
        for (View v = item; v != null && list == null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            }
        }
        // If the text is not inside any AdapterView, list stays null and this assertion fails.
        assertNotNull("sheet list", list);
    }
}
