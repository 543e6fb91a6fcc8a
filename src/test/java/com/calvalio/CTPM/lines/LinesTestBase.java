package com.calvalio.CTPM.lines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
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

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts TransitActivity as a device would, standing at Central Station of the sample network,
 * with the engine's clock pinned to a Wednesday noon so that every line runs. The app itself
 * reads the wall clock (past departures, the alarm picker's range), so that noon is the first
 * Wednesday at least a day ahead of it: the departures the engine gives are still to come.
 */
public abstract class LinesTestBase {
    /**
     * Noon in the engine's zone, in epoch seconds. Example: from a Tuesday at 23:00, plusDays(1)
     * lands on Wednesday, so NOON is 13 hours ahead. From a Wednesday at 10:00 it is the next
     * Wednesday, 7 days and 2 hours ahead.
     */
    static final long NOON = java.time.ZonedDateTime.now(java.time.ZoneId.of("America/Toronto")).plusDays(1)
            .with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.WEDNESDAY))
            .withHour(12).withMinute(0).withSecond(0).withNano(0).toEpochSecond();
    /**
     * Central Station. It is used both for the initial device position and for every fix in
     * settle().
     */
    static final double LAT = 45.5006, LNG = -73.5662;

    protected Application app;
    protected ActivityController<TransitActivity> controller;
    protected TransitActivity activity;

    @Before
    public void pinEngine() throws Exception {
        // The clock is pinned before the engine is reset and before any screen starts.
        TransitEngine.pinnedNow = NOON;
        TransitEngine.reset();
        // A new process: no engine session, no subscribers left by an earlier test.
        NearbyBase.setStatic(TransitLib.class, "instance", null);
        NearbyBase.setStatic(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The device is placed before start(), so the first screen already has a position.
        NearbyBase.placeDevice(app, LAT, LNG);
    }

    @After
    public void unpinEngine() {
        // Null when the test never called start().
        if (controller != null) {
            try {
                // A lifecycle failure during teardown is swallowed so it does not hide the test's
                // own result and the engine is still reset.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        TransitEngine.reset();
        TransitEngine.pinnedNow = 0;
    }

    /** Starts the main screen and lets the nearby screen load. */
    protected TransitActivity start() throws Exception {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(TransitActivity.class).setup();
        activity = controller.get();
        settle(4);
        return activity;
    }

    /** Steps of time: a fresh fix, background work, then the main looper. */
    protected void settle(int steps) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < steps; i++) {
            // A new fix each step keeps location listeners fed.
            shadowOf(lm).simulateLocation(NearbyBase.fix(LAT, LNG));
            // The real sleep lets background threads run. idleFor then advances the main looper by
            // 300 ms of its own clock.
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** Opens a screen the way the app does, by posting its layout code. */
    protected Fragment open(int layout, Bundle extras) throws Exception {
        // Posting the layout code is how the app switches screens.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(layout, extras));
        settle(8);
        return screen();
    }

    protected Fragment screen() {
        // Runs pending commits so a screen that was just committed is found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    /** Waits (in steps) until the view tree under root shows a text containing the given one. */
    protected boolean waitForText(View root, String text, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            if (hasText(root, text)) return true;
            settle(1);
        }
        // A final check after the last step, so steps steps means steps + 1 checks.
        return hasText(root, text);
    }

    static boolean hasText(View root, String text) {
        for (String t : texts(root)) if (t.contains(text)) return true;
        return false;
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Gone and invisible subtrees are skipped, so hidden text never counts.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are left out.
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first view under root that shows exactly this text. */
    static View findText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        // Unlike hasText, this needs an exact match, not a substring.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
