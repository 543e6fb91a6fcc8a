/*
 * Drives the options screen, opened from the activity menu, and checks what its rows change. That
 * covers shown modes and sharing systems in the TransitEngine shadow, trip and unit flags in the
 * "Transit" preferences, a layer's account through AccountManager2, and the Firebase sign-in for
 * live reports. openOptions opens the screen and lays out its ExpandableListView; tapRow finds a
 * row by its text and taps it through the list's own item-click path. Every test starts from a
 * reset app marked as launched before; the layer-account test restarts it after changing the
 * engine's first sharing system.
 */
package com.calvalio.CTPM.community;

import static com.calvalio.CTPM.community.AppDriver.app;
import static com.calvalio.CTPM.community.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.NearbyServicesAdapter;
import com.calvalio.CTPM.data.account.AccountManager2;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.screen.OptionScreen;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.shadows.TransitNetwork;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The options screen, and signing out of live reports. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private TransitActivity activity;

    @After
    public void tearDown() {
        AppDriver.finish();
    }

    @Before
    public void setUp() {
        AppDriver.reset();
        AppDriver.launchedBefore();
        activity = AppDriver.start(null);
    }

    private ExpandableListView openOptions() {
        PushNotificationsTest.clickMenu(activity, "Options");
        // The 800 ms idle lets the screen transaction and the list fill finish before the list is
        // laid out.
        idle(800);
        Fragment screen = AppDriver.screen(activity);
        assertTrue(String.valueOf(screen), screen instanceof OptionScreen);
        ExpandableListView list = (ExpandableListView) screen.getView().findViewById(R.id.transit_mode);
        PushNotificationsTest.layout(list);
        return list;
    }

    /** Taps the list row showing this text, as the list itself handles a tap. */
    private static void tapRow(ExpandableListView list, String text) {
        View v = AppDriver.findText(list, text);
        assertNotNull(text + " in " + AppDriver.texts(list), v);
        while (v.getParent() != list) v = (View) v.getParent();
        // The walk up stops at the row that is a direct child of the list. performItemClick needs
        // that row with its flat position and id; a click on an inner text view would not go
        // through the list's handler.
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        idle(200);
        PushNotificationsTest.layout(list);
    }

    @Test
    public void togglesModesSharingSystemsAndTripOptions() {
        ExpandableListView list = openOptions();
        TransitEngine engine = TransitEngine.get();
        assertTrue(engine.modeShown(1, 1));

        // An agency with one mode toggles that mode; tapping again shows it again.
        tapRow(list, "Port Alder Transit");
        // On failure the message prints the hidden modes and the adapter's first item.
        assertFalse(engine.hiddenModes.toString() + ((com.calvalio.CTPM.adapter.OptionsAdapter) list.getExpandableListAdapter()).getItem(0), engine.modeShown(1, 1));
        tapRow(list, "Port Alder Transit");
        assertTrue(engine.modeShown(1, 1));

        // A sharing system on the map is switched off and on.
        tapRow(list, "Alder Bikes");
        assertFalse(engine.sharingShown(1));
        tapRow(list, "Alder Bikes");
        assertTrue(engine.sharingShown(1));

        SharedPreferences prefs = app().getSharedPreferences("Transit", 0);
        tapRow(list, "Minimize walking");
        assertTrue(prefs.getBoolean("mini_walk", false));
        // Metric is on by default; switching it off stores the imperial flag.
        tapRow(list, "Use metric system");
        assertTrue(prefs.getBoolean("useImperialSystem", false));
        tapRow(list, "Use metric system");
        // Passing true as the default makes this check fail unless false was actually stored.
        assertFalse(prefs.getBoolean("useImperialSystem", true));
    }

    /** A mode hidden in the options leaves the nearby list, at the device's own position too. */
    @Test
    public void hiddenModeLeavesTheNearbyListAtTheDevice() {
        tapRow(openOptions(), "Port Alder Transit");
        activity.onBackPressed();
        idle(300);
        Fragment nearby = AppDriver.screen(activity);
        assertTrue(String.valueOf(nearby), nearby instanceof NearbyScreen);
        RecyclerView list = nearby.getView().findViewById(R.id.routes_recycler);
        // The buses (Port Alder Transit) go; the metro and the train stay.
        Set<Integer> feeds = new HashSet<>();
        // Polls up to 50 rounds of 100 ms until the list holds routes and none from feed 1. Rows
        // of view type -1 are skipped, and only NearbyRoute items count.
        for (int i = 0; i < 50 && (feeds.isEmpty() || feeds.contains(1)); i++) {
            idle(100);
            feeds.clear();
            NearbyServicesAdapter adapter = (NearbyServicesAdapter) list.getAdapter();
            for (int j = 0; j < adapter.getItemCount(); j++) {
                if (adapter.getItemViewType(j) != -1 && adapter.getItem(j) instanceof NearbyRoute) feeds.add(((NearbyRoute) adapter.getItem(j)).getFeedID());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), feeds);
    }

    /**
     * A provider's layer row signs in on the layer's account page; signed in, it offers
     * that page and signing out.
     */
    @Test
    public void layerAccountSignsInOpensTheAccountPageAndSignsOut() throws Exception {
        // The app is finished and reset again because the sharing system has to be changed before
        // the activity starts.
        AppDriver.finish();
        AppDriver.reset();
        // The static instance is cleared by reflection so getInstance builds a new
        // AccountManager2. It is cleared again at the end so later tests do not get this test's
        // instance.
        java.lang.reflect.Field manager = AccountManager2.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        TransitNetwork.Sharing system = TransitEngine.get().net.sharing.get(0);
        // Before start, the first sharing system is given a service id and an account page, which
        // gives it a layer row with "Sign in".
        system.serviceId = "automobile";
        system.accountUrl = "http://127.0.0.1:8080/account";
        activity = AppDriver.start(null);
        // The options list is opened only once the map layers exist, waiting at most 50 rounds of
        // 100 ms.
        for (int i = 0; i < 50 && activity.getMapLayer().getMapLayers().isEmpty(); i++) idle(100);
        ExpandableListView list = openOptions();

        AppDriver.findText(list, "Sign in").performClick();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // NearbyBase.find locates the WebView inside the sign-in dialog, which must have loaded
        // the account page.
        WebView page = NearbyBase.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(system.accountUrl, shadowOf(page).getLastLoadedUrl());
        // The site leaves its sign-in page once the session cookie is set.
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080/home", "session=1");
        // With the session cookie set for the host, finishing a page other than the account page
        // closes the dialog.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1:8080/home");
        idle(200);
        assertFalse(dialog.isShowing());

        PushNotificationsTest.layout(list);
        AppDriver.findText(list, "Options").performClick();
        idle(200);
        // Signed in, the row's "Options" opens a sheet; "Account" starts an ACTION_VIEW intent on
        // the account page.
        NearbyBase.pickSheetItem("Account");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(system.accountUrl, browser.getDataString());

        AppDriver.findText(list, "Options").performClick();
        idle(200);
        NearbyBase.pickSheetItem("Sign out");
        // Signing out drops the stored username for the system's id, and the row offers "Sign in"
        // again.
        assertFalse(AccountManager2.getInstance(activity).hasUsername(system.id));
        PushNotificationsTest.layout(list);
        assertNotNull(AppDriver.findText(list, "Sign in"));
        manager.set(null, null);
    }

    /** The signed-in row signs the rider out of live reports and goes away. */
    @Test
    public void signedInRowSignsOut() {
        AppDriver.signIn("rider-token");
        // The signed-in user is given a display name before the options screen opens.
        FirebaseAuth.getInstance().getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ada").build());
        ExpandableListView list = openOptions();
        // The row under "Live reports" offers to sign out.
        assertNotNull(AppDriver.texts(list).toString(), AppDriver.findText(list, "LIVE REPORTS"));
        AppDriver.findText(list, "Sign out").performClick();
        idle(200);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        PushNotificationsTest.layout(list);
        // With no user signed in, the LIVE REPORTS section is gone.
        assertNull(AppDriver.findText(list, "LIVE REPORTS"));
    }
}
