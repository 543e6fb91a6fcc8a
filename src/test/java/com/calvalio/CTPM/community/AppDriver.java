package com.calvalio.CTPM.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared setup of the community tests: a fresh engine pinned to a weekday noon, an empty live
 * database and nobody signed in, then TransitActivity started as the device would start it.
 */
final class AppDriver {
    /** Wednesday 9 December 2026, 12:00 in the sample network's time zone (UTC-5). */
    static final long WEDNESDAY_NOON = 1796835600L;
    /** Central Station, where lines 10, 24 and 55 of the sample network stop. */
    static final double STATION_LAT = 45.5006, STATION_LNG = -73.5662;

    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the engine, the live database and the sign-in; grants location and places the device. */
    static void reset() {
        // A fresh engine is launched by a fresh TransitLib, as in a new process.
        try {
            // Without this, getInstance would hand back the previous test's TransitLib and its
            // engine.
            NearbyBase.setStatic(TransitLib.class, "instance", null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        TransitEngine.reset();
        // Every test sees the same clock. finish sets the pin back to 0.
        TransitEngine.pinnedNow = WEDNESDAY_NOON;
        // Removing the root empties the whole live database.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        NearbyBase.placeDevice(app(), STATION_LAT, STATION_LNG);
        // Lets the asynchronous reset work and the device placement settle before the test goes
        // on.
        idle(50);
    }

    /** Not a first launch: the tutorial is not shown. */
    static void launchedBefore() {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so an activity started right after
        // reads the value.
        app().getSharedPreferences("Transit", 0).edit().putInt("last_version", 1).commit();
    }

    /**
     * Every controller started is kept so finish can tear it down. The list is cleared after each
     * test.
     */
    private static final List<ActivityController<TransitActivity>> started = new ArrayList<>();

    static TransitActivity start(Intent intent) {
        // setup drives the activity through create, start and resume to visible.
        ActivityController<TransitActivity> controller = intent == null
                ? Robolectric.buildActivity(TransitActivity.class).setup()
                : Robolectric.buildActivity(TransitActivity.class, intent).setup();
        started.add(controller);
        idle(300);
        return controller.get();
    }

    /** Closes the activities a test started, so that their screens leave the event bus. */
    static void finish() {
        for (ActivityController<TransitActivity> controller : started) {
            try {
                // An activity that already finished itself can throw on one of these steps. That
                // skips only its own remaining steps.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        started.clear();
        TransitEngine.pinnedNow = 0;
    }

    /** Background work a little time, then the main looper. */
    static void idle(long millis) {
        // One round per 50 ms asked: idle(300) runs six rounds. Each round sleeps 10 ms of real
        // time for background threads, then advances the main looper 50 ms. idle(0) runs none.
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens a screen the way the app does, by posting its layout code. */
    static Fragment open(TransitActivity activity, int layout, Bundle extras) {
        // The activity takes the layout code off the event bus. The looper must run before the
        // fragment is looked up.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(layout, extras));
        idle(300);
        return screen(activity);
    }

    static Fragment screen(TransitActivity activity) {
        // Runs commits still pending, so findFragmentById sees the screen just opened.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    /** Signs in through Firebase as the social login does with a Facebook token. */
    static String signIn(String token) {
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token));
        idle(100);
        // The sign-in must complete within the 100 ms idled, or there is no current user here.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static Object db(String path) {
        // The anonymous listener can only write through a final holder. out[0] stays null if the
        // read has not arrived within 50 ms, or if nothing is stored at the path.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        idle(50);
        return out[0];
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree. Texts that are empty after trimming are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText() != null) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the row of a list that shows this text. */
    static void clickRow(ViewGroup list, String text) {
        View v = findText(list, text);
        if (v == null) throw new AssertionError("no row with " + text + " in " + texts(list));
        while (v.getParent() != list) v = (View) v.getParent();
        v.performClick();
        idle(200);
    }

    static View findText(View root, String text) {
        // Matches by substring, depth first, returning the first match in child order.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText() != null
                && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
