/*
 * Robolectric tests of how TransitActivity opens screens and handles its launch, deep links,
 * home-screen shortcuts and notification extras. They use helpers from LaunchBase, such as
 * startMain, screen, backStack, openLink, grantLocation, locate, controller and idle. Screens are
 * opened by posting a BundleWithCode on the default EventBus with a layout id as the code. Each
 * test then checks the top screen, the back stack depth, or what the TransitEngine shadow
 * received. Deep-link tests first check the Intent that openLink hands on, then often start the
 * main activity with it. The expected coordinates are those of the sample city that the engine
 * shadow and place search know.
 */
package com.calvalio.CTPM.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.Experiments;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.screen.AboutScreen;
import com.calvalio.CTPM.screen.CommuteConfigScreen;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.screen.OptionScreen;
import com.calvalio.CTPM.screen.RidingModeScreen;
import com.calvalio.CTPM.screen.RidingSummaryFragment;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.screen.TutorialScreen;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.shadows.TransitEngine;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** How screens are opened, and the launch, deep links and shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest extends LaunchBase {

    // ---------------------------------------------------------------- navigation plumbing

    @Test
    public void screensOpenOnTheBackStackAndNearbyClearsIt() {
        // Location is granted before the start so that the app lands on nearby.
        grantLocation();
        TransitActivity activity = startMain(null);
        assertTrue(screen(activity) instanceof NearbyScreen);
        // Nearby is the root screen, so nothing is on the back stack under it.
        assertEquals(0, backStack(activity));

        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_options));
        idle(200);
        Fragment options = screen(activity);
        assertTrue(options instanceof OptionScreen);
        // An opened screen's fragment tag is its layout id written as a string.
        assertEquals(String.valueOf(R.layout.screen_options), options.getTag());
        Bundle extras = new Bundle();
        extras.putString("from", "myl");
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_routing, extras));
        idle(200);
        assertTrue(screen(activity) instanceof RoutingScreen);
        // Options and routing each added one entry: nearby plus 2.
        assertEquals(2, backStack(activity));

        // Back returns to the previous screen.
        activity.onBackPressed();
        idle(200);
        assertTrue(screen(activity) instanceof OptionScreen);

        // Commute config opened in the app (not from the shortcut) goes on the back stack too.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_commute_config));
        idle(200);
        assertTrue(screen(activity) instanceof CommuteConfigScreen);
        // Still 2: the entry for options and the one for commute config, which took the place of
        // the popped routing entry.
        assertEquals(2, backStack(activity));

        // Nearby is a root: the whole stack goes.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
        idle(200);
        assertTrue(screen(activity) instanceof NearbyScreen);
        assertEquals(0, backStack(activity));
        // An unknown code opens nothing.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.activity_mainscreen));
        idle(200);
        assertTrue(screen(activity) instanceof NearbyScreen);
    }

    @Test
    public void ridingScreenAsksFirstWhileARideRuns() {
        grantLocation();
        TransitActivity activity = startMain(null);
        // The ride is marked as running before the riding screen is requested, which makes the app
        // ask for confirmation first.
        rideRunning();
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_riding_mode));
        idle(200);
        // Not opened yet: the user is asked.
        assertTrue(screen(activity) instanceof NearbyScreen);
        // The confirmation is read as the latest dialog Robolectric saw. The positive button
        // accepts it.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) latestSupportDialog();
        assertNotNull(dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(screen(activity) instanceof RidingModeScreen);
        // Once accepted, the riding screen hosts the ride summary in its riding_mode container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.riding_mode) instanceof RidingSummaryFragment);
    }

    // ---------------------------------------------------------------- launch

    @Test
    public void coldStartOpensNearbyAndStartsRidingService() {
        grantLocation();
        TransitActivity activity = startMain(null);
        assertTrue(screen(activity) instanceof NearbyScreen);
        assertEquals(0, backStack(activity));
        // Reading the started services drains Robolectric's queue, so a later call sees only newer
        // starts.
        assertTrue(ridingServiceStarted());
        // Back on the first screen leaves the app.
        activity.onBackPressed();
        // Back with an empty back stack finishes the activity and does not pop anything.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchOnboardsWhenTheExperimentIsOn() {
        grantLocation();
        // The experiment name has to be in the shadow's experiments list before the start, because
        // first-launch onboarding depends on it.
        TransitEngine.get().net.experiments.add(Experiments.LOCATION_ONBOARDING.getName());
        TransitActivity activity = startMain(null);
        assertTrue(screen(activity) instanceof TutorialScreen);
        SharedPreferences prefs = app.getSharedPreferences("Transit", 0);
        assertTrue(prefs.getBoolean("start_onboarding", false));
        // Reaching nearby ends the onboarding.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
        idle(200);
        assertTrue(screen(activity) instanceof NearbyScreen);
        assertFalse(prefs.contains("start_onboarding"));
    }

    /** The tutorial asks for location (after a confirmation when declined), then moves on to nearby. */
    @Test
    public void tutorialAsksForLocationThenMovesOn() {
        // No grantLocation here, so the tutorial's action button first offers to enable location.
        TransitEngine.get().net.experiments.add(Experiments.LOCATION_ONBOARDING.getName());
        TransitActivity activity = startMain(null);
        android.view.View tutorial = screen(activity).getView();
        TextView action = (TextView) tutorial.findViewById(R.id.action_button);
        assertEquals(app.getString(R.string.tutorial_enable_location).toUpperCase(), action.getText().toString());
        tutorial.findViewById(R.id.dismiss_button).performClick();
        // Dismissing does not skip the tutorial. After the wait it shows a confirmation panel.
        idle(500);
        assertEquals(android.view.View.VISIBLE, tutorial.findViewById(R.id.confirmation_linear).getVisibility());

        tutorial.findViewById(R.id.confirmation_action_button).performClick();
        assertEquals(89, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The system prompt pauses the app; allowing location resumes it.
        grantLocation();
        // The pause and resume stand in for the system prompt closing. On resume the button
        // switches to the start-using text.
        controller(activity).pause().resume();
        idle(500);
        assertEquals(app.getString(R.string.tutorial_start_using, app.getString(R.string.app_name)).toUpperCase(), action.getText().toString());
        action.performClick();
        idle(300);
        assertTrue(screen(activity) instanceof NearbyScreen);
    }

    @Test
    public void knownUserSkipsOnboardingAndARunningRideIsShown() {
        grantLocation();
        TransitEngine.get().net.experiments.add(Experiments.LOCATION_ONBOARDING.getName());
        app.getSharedPreferences("Transit", 0).edit().putInt("last_version", 6130).apply();
        rideRunning();
        TransitActivity activity = startMain(null);
        assertTrue(screen(activity) instanceof RidingModeScreen);
        assertEquals(1, backStack(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.riding_mode) instanceof RidingSummaryFragment);
        assertFalse(ridingServiceStarted());
        // Back leaves the ride screen for nearby.
        activity.onBackPressed();
        idle(200);
        assertTrue(screen(activity) instanceof NearbyScreen);
    }

    @Test
    public void engineStartsSavesAndCloses() throws Exception {
        grantLocation();
        TransitActivity activity = startMain(null);
        // Gives the engine start-up time to run before its shadow's fields are read.
        idle(500);
        TransitEngine engine = TransitEngine.get();
        assertTrue(engine.launched);
        assertTrue(engine.configJson.contains("about_screen"));
        // The certificate is copied out of the assets for the engine.
        assertNotNull(engine.certificatePath);
        // A certificate file that exists but is empty would fail here, so the copy must have
        // written bytes.
        assertTrue(new File(engine.certificatePath).length() > 0);
        assertEquals(6130, app.getSharedPreferences("Transit", 0).getInt("last_version", 0));

        // Stopping saves user data into the engine's docs folder and marks TransitLib as not in
        // the foreground. Only destroy closes the engine.
        controller(activity).pause().stop();
        assertTrue(new File(engine.docsPath, "user_data.txt").exists());
        assertFalse(com.calvalio.CTPM.data.TransitLib.getInstance(app).isInForeground());
        controller(activity).destroy();
        assertTrue(engine.closed);
    }

    // ---------------------------------------------------------------- deep links

    @Test
    public void routesLinkGeocodesAndSearchesNearThePlace() throws Exception {
        grantLocation();
        // openLink returns the Intent handed on to TransitActivity. A place the geocoder knows
        // becomes "name@lat,lng" in the query extra.
        Intent next = openLink("transit://routes?q=Place des Arts");
        assertNotNull(next);
        assertEquals(TransitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Place des Arts@45.5085,-73.5667", next.getStringExtra("query"));

        TransitActivity activity = startMain(next);
        assertEquals("Place des Arts", activity.getSelectedPlacemark().getAddress());
        assertEquals(45.5085, activity.getSelectedPlacemark().getLatitude(), 1e-6);
        // The nearby search runs there, not at the device.
        TransitEngine engine = TransitEngine.get();
        assertEquals(45.5085, engine.appLat, 1e-6);
        assertEquals(-73.5667, engine.appLng, 1e-6);
        // The extras are used once only.
        assertNull(activity.getIntent().getStringExtra("query"));

        // A place the geocoder does not know is handed over as it is.
        assertEquals("Nowhere Known", openLink("transit://routes?q=Nowhere Known").getStringExtra("query"));
        // The sample city's places, as the place search knows them.
        assertEquals("Market@45.5072,-73.5541", openLink("transit://routes?q=Market").getStringExtra("query"));
        assertEquals("Art Gallery@45.499,-73.577", openLink("transit://routes?q=Art Gallery").getStringExtra("query"));
    }

    @Test
    public void directionsLinkOpensRoutingWithBothEnds() throws Exception {
        grantLocation();
        locate(LAT, LNG);
        // Only the named origin is geocoded. The destination is already coordinates and goes
        // through unchanged.
        Intent next = openLink("transit://directions?from=Gare Centrale&to=45.5085,-73.5667");
        assertEquals("Gare Centrale@45.4998,-73.5664", next.getStringExtra("from"));
        assertEquals("45.5085,-73.5667", next.getStringExtra("to"));

        TransitActivity activity = startMain(next);
        // The long wait lets the routing screen open and send its plan request to the engine.
        idle(1000);
        assertTrue(screen(activity) instanceof RoutingScreen);
        TextView start = (TextView) activity.findViewById(R.id.routing_start);
        assertEquals("Gare Centrale", start.getText().toString());
        // The engine is asked for the trip between the two points.
        TransitEngine.PlanRequest request = TransitEngine.get().lastRequest;
        assertNotNull(request);
        // The origin's latitude comes from geocoding "Gare Centrale" (45.4998). The destination's
        // comes straight from the link (45.5085).
        assertEquals(45.4998, request.fLat, 1e-6);
        assertEquals(45.5085, request.tLat, 1e-6);
    }

    @Test
    public void directionsLinkRulesForMyLocation() throws Exception {
        // No origin: the current location.
        Intent next = openLink("transit://directions?to=45.5085,-73.5667");
        // "myl" is the marker for the device's current location in the from and to extras.
        assertEquals("myl", next.getStringExtra("from"));
        // myl=saddr puts the current location at the origin.
        next = openLink("transit://directions?to=45.5,-73.5&myl=saddr");
        assertEquals("myl", next.getStringExtra("from"));
        assertEquals("45.5,-73.5", next.getStringExtra("to"));
        // Any other myl value puts it at the destination.
        next = openLink("transit://directions?from=45.5,-73.5&myl=daddr");
        assertEquals("45.5,-73.5", next.getStringExtra("from"));
        assertEquals("myl", next.getStringExtra("to"));
    }

    @Test
    public void favoritesShortcutOpensCommuteConfigOffTheBackStack() throws Exception {
        grantLocation();
        Intent next = openLink("transit://favorites");
        assertTrue(next.getBooleanExtra("is_favorite_shortcut", false));
        TransitActivity activity = startMain(next);
        assertTrue(screen(activity) instanceof CommuteConfigScreen);
        assertEquals(0, backStack(activity));
    }

    @Test
    public void linkDisablesASharingSystemByName() throws Exception {
        // The %20 in the name is decoded, and the system with id 1 is then disabled in the
        // engine's sharingEnabled map.
        Intent next = openLink("transit://disable_sharing_system?name=ALDER%20BIKES");
        assertNotNull(next);
        assertEquals(Boolean.FALSE, TransitEngine.get().sharingEnabled.get(1));
        // System 2 must be left alone: either it is still shown or it was never given an enabled
        // entry.
        assertTrue(TransitEngine.get().sharingShown(2) || !TransitEngine.get().sharingEnabled.containsKey(2));
        // Without a name the link disables nothing and still hands over.
        assertNotNull(openLink("transit://disable_sharing_system"));
    }

    @Test
    public void debugInfoLinkSendsAndSaysSo() throws Exception {
        Intent next = openLink("transit://debug_info");
        assertNotNull(next);
        assertEquals("DebugInfo sent", ShadowToast.getTextOfLatestToast());
        // Besides the toast, the debug dump must be written as a non-empty file in the engine's
        // docs folder.
        assertTrue(new File(TransitEngine.get().docsPath, "debug_info.txt").length() > 0);
    }

    @Test
    public void shortcutsFollowTheFavorites() throws Exception {
        grantLocation();
        TransitActivity activity = startMain(null);
        // Stopping the activity publishes the dynamic shortcuts. With no favourites stored, only
        // the favourites-list shortcut exists.
        controller(activity).pause().stop();
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("transit://favorites", shortcuts.get(0).getIntent().getData().toString());

        // Five favourite records with types 1 to 5 and latitudes 45.5 + i/1000, so i = 1 gives
        // 45.501. Only the first two have a favourite name.
        for (int i = 0; i < 5; i++) {
            TransitEngine.PlacemarkRec p = new TransitEngine.PlacemarkRec();
            p.name = "Place " + i;
            p.favoriteName = i == 0 ? "Home" : i == 1 ? "Gym & Pool" : null;
            p.lat = 45.5 + i / 1000.0;
            p.lng = -73.56;
            p.favoriteType = i + 1;
            TransitEngine.get().newPlacemark(p);
        }
        // Restart and resume followed by another stop republishes the shortcuts with the new
        // favourites.
        controller(activity).restart().resume().pause().stop();
        shortcuts = manager.getDynamicShortcuts();
        assertEquals(4, shortcuts.size());
        assertEquals("Home", shortcuts.get(0).getShortLabel().toString());
        // The first shortcut's link carries its destination as "name@lat,lng", with the current
        // location as origin.
        assertEquals("transit://directions?from=myl&to=Home@45.5,-73.56", shortcuts.get(0).getIntent().getData().toString());

        // The shortcut carries its place: it opens without geocoding, even offline.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent next = openLink(shortcuts.get(0).getIntent().getData().toString());
        assertEquals("myl", next.getStringExtra("from"));
        assertEquals("Home@45.5,-73.56", next.getStringExtra("to"));
        // A name with "&" in it reaches the link whole.
        assertEquals("Gym & Pool", shortcuts.get(1).getShortLabel().toString());
        // The "&" must reach the link encoded, or the query would be cut at "Gym ". The to extra
        // comes back whole with the i = 1 latitude 45.501.
        assertEquals("Gym & Pool@45.501,-73.56", openLink(shortcuts.get(1).getIntent().getData().toString()).getStringExtra("to"));
    }

    @Test
    public void geoLinkRoutesFromTheFirstFix() throws Exception {
        grantLocation();
        // A geo: intent whose q holds a place name ("+" for spaces), aimed at GeoLaunchActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:0,0?q=Place+des+Arts"))
                .setClass(app, com.calvalio.CTPM.GeoLaunchActivity.class);
        // launch builds and runs the geo activity and returns the Intent it hands on to
        // TransitActivity.
        Intent next = launch(org.robolectric.Robolectric.buildActivity(com.calvalio.CTPM.GeoLaunchActivity.class, intent));
        assertEquals("Place des Arts@45.5085,-73.5667", next.getStringExtra("to"));
        // The geoLaunch flag marks that the origin is still empty and is to be filled from the
        // first location fix.
        assertTrue(next.getBooleanExtra("geoLaunch", false));

        TransitActivity activity = startMain(next);
        assertTrue(screen(activity) instanceof RoutingScreen);
        TextView end = (TextView) activity.findViewById(R.id.routing_end);
        assertEquals("Place des Arts", end.getText().toString());
        // The first fix of the map's location layer fills the origin.
        locate(LAT, LNG);
        // The fix is given to the map object, as its location layer would report one, not only to
        // the location manager.
        activity.getGoogleMap().setMyLocation(NearbyBase.fix(LAT, LNG));
        idle(1000);
        TextView start = (TextView) activity.findViewById(R.id.routing_start);
        assertEquals(activity.getString(R.string.your_location), start.getText().toString());
        TransitEngine.PlanRequest request = TransitEngine.get().lastRequest;
        assertNotNull(request);
        // The origin is checked to 1e-4 only, while the geocoded destination is checked to 1e-6.
        assertEquals(LAT, request.fLat, 1e-4);
        assertEquals(45.5085, request.tLat, 1e-6);
    }

    @Test
    public void notificationOpensTheRouteFromTheAnnouncement() {
        grantLocation();
        // A route id in chat_global_route_id opens that line's itinerary, with fromAnnouncement
        // set in its arguments.
        Intent intent = new Intent(app, TransitActivity.class).putExtra("chat_global_route_id", 10);
        TransitActivity activity = startMain(intent);
        idle(1000);
        Fragment screen = screen(activity);
        assertTrue(String.valueOf(screen), screen instanceof com.calvalio.CTPM.screen.ItineraryScreen);
        assertTrue(screen.getArguments().getBoolean("fromAnnouncement"));
        assertEquals(10, ((com.calvalio.CTPM.model.cpp.NearbyRoute) screen.getArguments().getSerializable("service")).getGlobalRouteID());
    }

    @Test
    public void alertNotificationOpensTheReportsOfALineFarAway() {
        grantLocation();
        // At Northgate, the train's terminus, more than a kilometre from every stop of line 10.
        locate(45.5235, -73.5805);
        TransitActivity activity = startMain(new Intent(app, TransitActivity.class).putExtra("alert_global_route_id", 10));
        idle(1000);
        Fragment screen = screen(activity);
        // Passing String.valueOf(screen) as the message names the screen that actually opened when
        // the check fails.
        assertTrue(String.valueOf(screen), screen instanceof com.calvalio.CTPM.screen.TopicsScreen);
        assertEquals(10, ((com.calvalio.CTPM.model.cpp.NearbyRoute) screen.getArguments().getSerializable("service")).getGlobalRouteID());
    }

    @Test
    public void notificationForAnUnknownRouteStaysOnNearby() {
        grantLocation();
        // No route has id 999, so the alert extra is ignored and nothing is pushed onto the back
        // stack.
        TransitActivity activity = startMain(new Intent(app, TransitActivity.class).putExtra("alert_global_route_id", 999));
        idle(1000);
        assertTrue(screen(activity) instanceof NearbyScreen);
        assertEquals(0, backStack(activity));
    }

    @Test
    public void locatingTimesOutThenBannerAsksPermissionThenSettings() {
        TransitActivity activity = startMain(null);
        // The catcher is registered on the default EventBus and keeps only the last
        // location-services banner.
        BannerCatcher banners = new BannerCatcher();
        EventBus.getDefault().register(banners);
        // No permission and no fix: the locating dialog gives up with a refusal, and the user is told.
        activity.onRequestPermissionsResult(89, new String[0], new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        idle(200);
        assertNotNull(banners.last);
        assertEquals(activity.getString(R.string.watch_location_not_found), banners.last.title);

        // A tap on the banner asks for the permission.
        com.calvalio.CTPM.ui.TransitBanner view = new com.calvalio.CTPM.ui.TransitBanner(activity);
        banners.last.onClickListener.onClick(view);
        assertEquals(89, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted: tracking starts and each fix reaches the engine.
        grantLocation();
        activity.onRequestPermissionsResult(89, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        locate(45.5012, -73.5618);
        assertEquals(45.5012, TransitEngine.get().userLat, 1e-6);

        // Location switched off and the settings screen left unchanged: the banner's tap now opens
        // the settings.
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        // Cleared so that the assertion below can only pass on a banner posted in answer to the
        // result.
        banners.last = null;
        // Request 88 with result 0 (RESULT_CANCELED) is the return from the location settings
        // screen with nothing changed.
        shadowOf(activity).callOnActivityResult(88, 0, null);
        assertEquals(activity.getString(R.string.location_service_disabled), banners.last.title);
        // Earlier queued starts are cleared so that the next started activity read is the one the
        // banner tap launched.
        shadowOf(app).clearNextStartedActivities();
        banners.last.onClickListener.onClick(view);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", settings.getAction());
    }

    /**
     * The app's start gives Amplitude its context and key, so the events the app logs
     * from then on are taken (a session starts) and none is dropped for want of them.
     */
    @Test
    public void analyticsEventsReachAmplitude() throws Exception {
        grantLocation();
        TransitActivity activity = startMain(null);
        com.calvalio.CTPM.util.StatsTracker.getInstance(activity).trackEvent(R.string.stats_sharing, R.string.stats_sharing_tap_annotation, "Cars");
        // Polls up to 100 times, 100 ms each, until the library reports a session id above zero.
        for (int i = 0; i < 100 && com.amplitude.api.Amplitude.getInstance().getSessionId() <= 0; i++) idle(100);
        assertTrue(com.amplitude.api.Amplitude.getInstance().getSessionId() > 0);
        // No log line may say that the context was missing at initialize().
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs())
            assertFalse(item.msg, String.valueOf(item.msg).contains("set context with initialize()"));

        // Closing the app sets the device's user properties: the tracked and the installed apps
        // each under its own key.
        controller(activity).pause().stop();
        // Polls the library's own SQLite database for an identify event whose $set holds
        // pixel_density. A SQLiteException while the database or table does not exist yet is
        // ignored and the poll retries.
        org.json.JSONObject set = null;
        for (int i = 0; i < 100 && set == null; i++) {
            idle(100);
            try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    app.getDatabasePath("com.amplitude.api").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                 android.database.Cursor c = db.rawQuery("SELECT event FROM identifys", null)) {
                while (c.moveToNext()) {
                    org.json.JSONObject properties = new org.json.JSONObject(c.getString(0)).getJSONObject("user_properties").optJSONObject("$set");
                    if (properties != null && properties.has("pixel_density")) set = properties;
                }
            } catch (android.database.sqlite.SQLiteException notYet) {
            }
        }
        assertNotNull("no user properties", set);
        // The whole property set is the failure message, so a missing key shows what was stored
        // instead.
        assertTrue(set.toString(), set.has("tracked_apps") && set.has("installed_apps"));
    }

    private boolean ridingServiceStarted() {
        // Each getNextStartedService call removes one intent from the queue. The loop stops at the
        // first riding service or when the queue is empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && RidingModeService.class.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static android.app.Dialog latestSupportDialog() {
        // Returns the latest dialog Robolectric saw anywhere, not one tied to a given activity.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Catches the banners the activity posts. */
    public static class BannerCatcher {
        /**
         * Only LOCATION_SERVICES banners are kept. A later one, in the same list or a later list,
         * replaces the earlier one.
         */
        com.calvalio.CTPM.model.cpp.Banner last;

        @org.greenrobot.eventbus.Subscribe
        public void onBanners(com.calvalio.CTPM.event.BannerEvents.BannerList list) {
            for (com.calvalio.CTPM.model.cpp.Banner b : list.banners) {
                if (b.type == com.calvalio.CTPM.model.cpp.Banner.Type.LOCATION_SERVICES) last = b;
            }
        }
    }
}
