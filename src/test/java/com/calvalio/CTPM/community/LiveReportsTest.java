package com.calvalio.CTPM.community;

import static com.calvalio.CTPM.community.AppDriver.STATION_LAT;
import static com.calvalio.CTPM.community.AppDriver.STATION_LNG;
import static com.calvalio.CTPM.community.AppDriver.app;
import static com.calvalio.CTPM.community.AppDriver.db;
import static com.calvalio.CTPM.community.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.screen.MessageCreateScreen;
import com.calvalio.CTPM.screen.ThreadScreen;
import com.calvalio.CTPM.screen.TopicCreateScreen;
import com.calvalio.CTPM.screen.TopicsScreen;
import com.calvalio.CTPM.server.ServiceServer;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

/** A line's live reports, their threads, votes and resolves, and the social sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveReportsTest {
    /** Line 10 is feed 1's global route 10: its reports live under topics/1/10. */
    private static final String TOPICS = "topics/1/10";

    private TransitActivity activity;
    /**
     * Null unless the test started the services; JUnit makes a new instance for each test, so
     * tearDown only stops servers this test started.
     */
    private ServiceServer services;

    @After
    public void tearDown() throws Exception {
        AppDriver.finish();
        if (services != null) services.stop();
    }

    @Before
    public void setUp() {
        AppDriver.reset();
        AppDriver.launchedBefore();
        activity = AppDriver.start(null);
    }

    /**
     * The reports screen and the create screen both take this route as their "service" extra.
     */
    private static NearbyRoute line10() {
        return ScheduleAlarm.getRouteForAlarmInfo(10, STATION_LAT, STATION_LNG, 0, "General Hospital");
    }

    /**
     * If another screen opens instead, the assertion message names it.
     */
    private TopicsScreen openReports() {
        Bundle extras = new Bundle();
        extras.putSerializable("service", line10());
        Fragment screen = AppDriver.open(activity, R.layout.screen_topics, extras);
        assertTrue(String.valueOf(screen), screen instanceof TopicsScreen);
        return (TopicsScreen) screen;
    }

    /**
     * Writes a report with the fields the screens read: text under content/default, an author id
     * and name, and sort_order and device_timestamp fixed at 1000. The idle lets the write reach
     * listeners before the caller looks.
     */
    private static void putTopic(String key, String text, String authorId) {
        Map<String, Object> topic = new HashMap<>();
        Map<String, Object> content = new HashMap<>();
        content.put("default", text);
        topic.put("content", content);
        Map<String, Object> user = new HashMap<>();
        user.put("id", authorId);
        user.put("name", "Rider " + authorId);
        topic.put("user", user);
        topic.put("sort_order", 1000L);
        topic.put("device_timestamp", 1000L);
        FirebaseDatabase.getInstance().getReference(TOPICS).child(key).setValue(topic);
        idle(100);
    }

    /**
     * Lays the list out through PushNotificationsTest.layout so that child views exist before a
     * test reads or clicks them. Tests lay it out again after each data change.
     */
    private RecyclerView list(Fragment screen) {
        RecyclerView list = (RecyclerView) screen.getView().findViewById(R.id.recycler_view);
        PushNotificationsTest.layout(list);
        return list;
    }

    /** Signs in through the dialog's Google button, as the user would. */
    private void signInWithGoogle(String name) {
        // The social_login dialog must already be showing from an earlier step. GET_ACCOUNTS is
        // granted before the Google button is pressed.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("social_login");
        assertNotNull("sign-in dialog", dialog);
        shadowOf(app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        dialog.getDialog().findViewById(R.id.connect_google).performClick();
        idle(100);
        // The button must start the Google sign-in intent for a result. The test answers it with
        // RESULT_OK and an account built from the name, whose photo path ends in "_normal", then
        // idles 500 ms so the sign-in and the profile write can finish.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, started.intent.getAction());
        Intent result = new Intent().putExtra(GoogleSignInApi.EXTRA_SIGN_IN_ACCOUNT,
                new GoogleSignInAccount("g-" + name, "id-token-" + name, name + "@example.org", name,
                        Uri.parse("https://pbs.twimg.com/" + name + "_normal.jpg")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle(500);
    }

    /** Read reports, sign in at the gate, write a report. */
    @Test
    public void readReportsSignInAndCreateAReport() {
        putTopic("t1", "Detour on Market Street", "someone");
        TopicsScreen screen = openReports();
        RecyclerView list = list(screen);
        // The list's texts form the failure message, so a missing report shows what was on screen.
        assertNotNull(AppDriver.texts(list).toString(), AppDriver.findText(list, "Detour on Market Street"));

        // A report written by someone else while the screen is open shows up.
        putTopic("t2", "Elevator out at Central Station", "other");
        // Nothing reloads the screen; laying the list out again is enough for a report written
        // while it is open to appear.
        PushNotificationsTest.layout(list);
        assertNotNull(AppDriver.findText(list, "Elevator out at Central Station"));

        // The new-report button asks a signed-out rider to sign in first.
        list.getChildAt(1).performClick();
        idle(300);
        // Facebook's button opens Facebook's sign-in screen.
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("social_login");
        // Only checks that the Facebook activity starts; no result is sent back for it, and
        // sign-in then goes through Google.
        login.getDialog().findViewById(R.id.connect_facebook).performClick();
        assertEquals("com.facebook.FacebookActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        idle(100);
        signInWithGoogle("Ada");
        // After Google sign-in the "social_login_sent" preference is set and the Firebase user
        // carries the given name. The stored avatar_url is the photo path with its "_normal" part
        // removed.
        assertTrue(app().getSharedPreferences("Transit", 0).getBoolean("social_login_sent", false));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Ada", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // The profile is saved with the full-size avatar.
        assertEquals("https://pbs.twimg.com/Ada.jpg", ((Map<?, ?>) db("users/" + uid)).get("avatar_url"));
        // The dialog is gone and the create screen shows, because the new-report request goes on
        // once sign-in succeeds.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("social_login"));

        // Signed in, the create screen opens; posting writes one report and goes back.
        Fragment create = AppDriver.screen(activity);
        assertTrue(String.valueOf(create), create instanceof TopicCreateScreen);
        TextView content = (TextView) create.getView().findViewById(R.id.content);
        content.setText("Bus 10 is full");
        // The counter shows the characters left: "Bus 10 is full" is 14 characters, leaving 160 -
        // 14 = 146.
        assertEquals("146", ((TextView) create.getView().findViewById(R.id.count_text)).getText().toString());
        create.getView().findViewById(R.id.post).performClick();
        idle(500);
        // Three reports are expected: t1, t2 and the new one, exactly one of them by the signed-in
        // uid.
        Map<?, ?> topics = (Map<?, ?>) db(TOPICS);
        assertEquals(3, topics.size());
        int mine = 0;
        for (Object t : topics.values()) {
            Map<?, ?> topic = (Map<?, ?>) t;
            if (uid.equals(((Map<?, ?>) topic.get("user")).get("id"))) {
                mine++;
                assertEquals("Bus 10 is full", ((Map<?, ?>) topic.get("content")).get("default"));
                // The author's own up vote comes with the report.
                assertEquals(0L, ((Number) ((Map<?, ?>) ((Map<?, ?>) topic.get("votes")).get(uid)).get("vote_type")).longValue());
            }
        }
        assertEquals(1, mine);
        // After posting, the app is back on the reports screen.
        assertTrue(AppDriver.screen(activity) instanceof TopicsScreen);

        // The report is at most 160 characters long.
        StringBuilder longText = new StringBuilder();
        // 200 characters are set and the field keeps only the first 160, so the limit is enforced
        // by the field itself.
        for (int i = 0; i < 200; i++) longText.append('x');
        Fragment again = AppDriver.open(activity, R.layout.screen_topic_create, bundle("service", line10()));
        TextView field = (TextView) again.getView().findViewById(R.id.content);
        field.setText(longText);
        assertEquals(160, field.getText().length());
    }

    /**
     * Once Facebook's sign-in hands back the account's token, the rider's first name and
     * picture come from the Graph API's "me", the profile is saved and the dialog closes.
     */
    @Test
    public void facebookSignInTakesNameAndPictureFromGraph() throws Exception {
        // The services are started first so that the profile lookup after Facebook sign-in is
        // answered.
        services = Start.startServices(activity);
        list(openReports()).getChildAt(1).performClick();
        idle(300);
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("social_login");
        login.getDialog().findViewById(R.id.connect_facebook).performClick();
        // Setting the current access token is what hands the account to the app here. Its user id
        // "10002" reappears in the stored avatar link.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-eve", "0", "10002", null, null, null, null, null));
        // Waits at most 50 rounds of 100 ms for the dialog to close, since the profile lookup
        // finishes asynchronously.
        for (int i = 0; i < 50 && login.getDialog() != null; i++) idle(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("social_login"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Eve", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals("https://graph.facebook.com/10002/picture?type=large", ((Map<?, ?>) db("users/" + uid)).get("avatar_url"));
        // Cleared so the token is not left set for later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    /** On a line of an agency whose riders report, the alert icon of its map opens the live reports. */
    @Test
    public void alertIconOfALinesMapOpensItsLiveReports() {
        NearbyRoute line24 = ScheduleAlarm.getRouteForAlarmInfo(24, STATION_LAT, STATION_LNG, 0, "Stadium");
        AppDriver.open(activity, R.layout.screen_map, bundle("service", line24)).getView().findViewById(R.id.severe_alert).performClick();
        idle(300);
        assertTrue(String.valueOf(AppDriver.screen(activity)), AppDriver.screen(activity) instanceof TopicsScreen);
    }

    /** Voting a report up and down with a reason, resolving and reopening it. */
    @Test
    public void voteAndResolveAReport() {
        // Signs in directly without the dialog; the returned uid keys the vote entries read back
        // below.
        String uid = AppDriver.signIn("rider-token");
        putTopic("t1", "Detour on Market Street", "someone");
        TopicsScreen screen = openReports();
        RecyclerView list = list(screen);
        // Once the list is laid out, child 3 is the report's cell.
        android.view.View cell = list.getChildAt(3);

        cell.findViewById(R.id.vote_up).performClick();
        idle(500);
        // An up vote is stored as vote_type 0 under votes/uid. A second tap removes the entry.
        assertEquals(0L, ((Number) ((Map<?, ?>) db(TOPICS + "/t1/votes/" + uid)).get("vote_type")).longValue());
        // Laid out again after each change so the cell is current before the next click.
        PushNotificationsTest.layout(list);
        list.getChildAt(3).findViewById(R.id.vote_up).performClick();
        idle(500);
        assertNull(db(TOPICS + "/t1/votes/" + uid));

        // Down: a reason is asked for, and "resolved" resolves the report with a caption item.
        PushNotificationsTest.layout(list);
        list.getChildAt(3).findViewById(R.id.vote_down).performClick();
        idle(500);
        // A down vote asks for a reason in a sheet; picking "inaccurate" stores vote_type 1.
        PushNotificationsTest.clickSheetItem(app().getString(R.string.inaccurate));
        idle(300);
        assertEquals(1L, ((Number) ((Map<?, ?>) db(TOPICS + "/t1/votes/" + uid)).get("vote_type")).longValue());

        // Posts a TopicFollowed event carrying the report as read back by topic(). The test
        // expects this to add the rider's resolves entry and a caption item under items/t1, keyed
        // by the entry's item_id; posting the same event again removes both.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.calvalio.CTPM.event.TopicEvents.TopicFollowed(topic("t1")));
        idle(300);
        Map<?, ?> resolve = (Map<?, ?>) db(TOPICS + "/t1/resolves/" + uid);
        assertNotNull(resolve);
        Map<?, ?> caption = (Map<?, ?>) db("items/t1/" + resolve.get("item_id"));
        assertNotNull(caption);
        // Reopening removes both.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.calvalio.CTPM.event.TopicEvents.TopicFollowed(topic("t1")));
        idle(300);
        assertNull(db(TOPICS + "/t1/resolves/" + uid));
        assertNull(db("items/t1"));
    }

    /** A report's thread, posting an update, voting and deleting a comment. */
    @Test
    public void threadPostVoteAndDeleteAComment() {
        String uid = AppDriver.signIn("rider-token");
        putTopic("t1", "Detour on Market Street", "someone");
        Map<String, Object> item = new HashMap<>();
        Map<String, Object> user = new HashMap<>();
        user.put("id", "other");
        user.put("name", "Bea");
        item.put("user", user);
        item.put("content", "Still detoured at 5");
        item.put("type", 0);
        item.put("created_at", 1000L);
        // Another user's comment is written directly under items/t1/c1 before the reports screen
        // opens.
        FirebaseDatabase.getInstance().getReference("items/t1/c1").setValue(item);
        TopicsScreen screen = openReports();
        RecyclerView list = list(screen);
        // Clicking the report's cell opens its thread.
        list.getChildAt(3).performClick();
        idle(500);
        Fragment thread = AppDriver.screen(activity);
        assertTrue(String.valueOf(thread), thread instanceof ThreadScreen);
        RecyclerView comments = list(thread);
        assertNotNull(AppDriver.texts(comments).toString(), AppDriver.findText(comments, "Still detoured at 5"));

        // Up-vote the comment.
        android.view.View commentCell = AppDriver.findText(comments, "Still detoured at 5");
        while (commentCell.getParent() != comments) commentCell = (android.view.View) commentCell.getParent();
        // The vote button belongs to the row reached by walking up from the text view until the
        // parent is the list.
        commentCell.findViewById(R.id.vote_up).performClick();
        idle(500);
        // Comment votes are stored under items/t1/c1/votes/uid, with 0 for an up vote, just as
        // report votes are.
        assertEquals(0L, ((Number) ((Map<?, ?>) db("items/t1/c1/votes/" + uid)).get("vote_type")).longValue());
        // A second tap takes the up vote back.
        PushNotificationsTest.layout(comments);
        // After layout the old row view may have been reused, so the row is found again by its
        // text.
        commentCell = AppDriver.findText(comments, "Still detoured at 5");
        while (commentCell.getParent() != comments) commentCell = (android.view.View) commentCell.getParent();
        commentCell.findViewById(R.id.vote_up).performClick();
        idle(500);
        assertNull(db("items/t1/c1/votes/" + uid));

        // Post an update through the message screen.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.calvalio.CTPM.event.TopicEvents.TopicRemoved());
        // The test expects a TopicRemoved event to bring up the message create screen for the
        // thread.
        idle(500);
        Fragment create = AppDriver.screen(activity);
        assertTrue(String.valueOf(create), create instanceof MessageCreateScreen);
        ((TextView) create.getView().findViewById(R.id.comment_content)).setText("Detour over");
        create.getView().findViewById(R.id.post).performClick();
        idle(500);
        Map<?, ?> items = (Map<?, ?>) db("items/t1");
        // Two items are expected: the other user's comment and the new update. The update's key is
        // not known in advance, so it is found by its content.
        assertEquals(2, items.size());
        String mineKey = null;
        for (Map.Entry<?, ?> e : items.entrySet()) {
            if ("Detour over".equals(((Map<?, ?>) e.getValue()).get("content"))) mineKey = (String) e.getKey();
        }
        assertNotNull(items.toString(), mineKey);
        assertTrue(AppDriver.screen(activity) instanceof ThreadScreen);

        // Own comment: the flag menu offers delete.
        thread = AppDriver.screen(activity);
        comments = list(thread);
        android.view.View mine = AppDriver.findText(comments, "Detour over");
        while (mine.getParent() != comments) mine = (android.view.View) mine.getParent();
        // Tapping one's own comment opens a sheet that offers delete.
        mine.performClick();
        idle(300);
        PushNotificationsTest.clickSheetItem(app().getString(R.string.delete));
        idle(300);
        // Deleting removes only that item.
        assertNull(db("items/t1/" + mineKey));
    }

    /** With nothing typed, the keyboard's send key posts no report, like the disabled post button. */
    @Test
    public void sendKeyWithEmptyTextPostsNoReport() {
        AppDriver.signIn("rider-token");
        Fragment create = AppDriver.open(activity, R.layout.screen_topic_create, bundle("service", line10()));
        assertTrue(String.valueOf(create), create instanceof TopicCreateScreen);
        // Empty text leaves the post button disabled. The keyboard's send action must likewise
        // post nothing: no TOPICS node is written and the create screen stays.
        assertFalse(create.getView().findViewById(R.id.post).isEnabled());
        ((TextView) create.getView().findViewById(R.id.content)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        idle(500);
        assertNull(db(TOPICS));
        assertTrue(AppDriver.screen(activity) instanceof TopicCreateScreen);
    }

    /** The author's avatar and badge are fetched from the api endpoint and shown. */
    @Test
    public void avatarAndBadgeAreFetchedFromTheApi() throws Exception {
        services = Start.startServices(activity);
        // A rider whose avatar no other test has shown: the images loaded are kept in memory.
        String uid = AppDriver.signIn("avatar-token");
        // The badge name "gold" is set on the user's record, and the badge image is fetched by
        // that name.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("badge").setValue("gold");
        android.view.View create = AppDriver.open(activity, R.layout.screen_topic_create, bundle("service", line10())).getView();
        ImageView avatar = (ImageView) create.findViewById(R.id.av_avatar), badge = (ImageView) create.findViewById(R.id.av_badge);
        // Waits up to 50 rounds of 100 ms for both images to become bitmaps, since they load over
        // HTTP.
        for (int i = 0; i < 50 && !(avatar.getDrawable() instanceof BitmapDrawable && badge.getDrawable() instanceof BitmapDrawable); i++) idle(100);
        assertTrue(String.valueOf(avatar.getDrawable()), avatar.getDrawable() instanceof BitmapDrawable);
        assertTrue(String.valueOf(badge.getDrawable()), badge.getDrawable() instanceof BitmapDrawable);
        // The services record each request: the avatar is fetched by uid, and the badge by name
        // with a "scale" parameter.
        assertNotNull(services.last("GET", "/live/avatars/" + uid));
        assertTrue(services.last("GET", "/social/badge/gold").params().containsKey("scale"));
    }

    /**
     * Reads one report once. The single-value listener fills a one-element array, which the
     * anonymous class can write to, and the 50 ms idle lets the callback run. The result is null
     * if the read has not been delivered by then. The key is copied onto the Topic from the
     * snapshot.
     */
    private static com.calvalio.CTPM.model.Topic topic(String key) {
        final com.calvalio.CTPM.model.Topic[] out = new com.calvalio.CTPM.model.Topic[1];
        FirebaseDatabase.getInstance().getReference(TOPICS).child(key).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                out[0] = snapshot.getValue(com.calvalio.CTPM.model.Topic.class);
                out[0].setFirebaseKey(snapshot.getKey());
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        idle(50);
        return out[0];
    }

    /**
     * Wraps one serializable value, used here as the "service" route of opened screens.
     */
    private static Bundle bundle(String key, java.io.Serializable value) {
        Bundle b = new Bundle();
        b.putSerializable(key, value);
        return b;
    }
}
