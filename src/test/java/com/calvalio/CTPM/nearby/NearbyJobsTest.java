/*
 * Runs the nearby screen at fixed positions through NearbyBase's start and the TransitEngine
 * shadow. The tests set and read the shadow's fields directly: pinnedNow, favoriteRoutes,
 * favoriteServices, votes and globalAlertsRead. Checks go through the adapter's items, the holders
 * it has bound, the shown banner, dialogs, sheets, toasts and started intents, with waitFor, idle
 * and settle letting the main looper run. Tests that launch twice destroy the controller, clear it
 * and call freshProcess before starting again. Several tests set globalAlertsRead first so that
 * the global alert banner does not hide the one they check.
 */
package com.calvalio.CTPM.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.nearby.InactiveCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.RouteCellHolder;
import com.calvalio.CTPM.adapter.cells.nearby.UberCellHolder;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.ErrorType;
import com.calvalio.CTPM.screen.WebViewScreen;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.calvalio.CTPM.ui.TransitBanner;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The nearby screen: its list of lines, inactive lines, directions, favourites, errors and banners. */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest extends NearbyBase {
    /** Inside the sample region, but more than a kilometre from every stop and bike station. */
    static final double EMPTY_LAT = 45.475, EMPTY_LNG = -73.62;

    /** At a fix, the list fills with the lines around, then its departures are updated in place. */
    @Test
    public void nearbyListShowsLinesAroundTheFixAndUpdatesTheirDepartures() {
        // Starts with the position fix at the station.
        start(STATION_LAT, STATION_LNG);
        // Waits until at least six lines are listed, since the list fills asynchronously.
        assertTrue(waitFor(() -> routeNames().size() >= 6));
        List<String> names = routeNames();
        assertTrue(names.toString(), names.containsAll(Arrays.asList("10", "24", "55", "1", "2", "HL")));
        // The Parkside express runs only at rush hours: at noon it is inactive and not listed.
        assertFalse(names.contains("80X"));
        boolean bikes = false;
        // Accumulates with |= over all services, so one bike share item anywhere in the list is
        // enough.
        for (NearbyService s : services()) bikes |= s instanceof NearbySimpleItems;
        assertTrue("bike share card", bikes);
        // Line 10 runs every 10 minutes on weekdays: its next departure is within them.
        int minutes = Integer.parseInt(route("10").getCurrentDirection().getMinutes());
        assertTrue(minutes >= 0 && minutes < 10);

        // Four minutes later, the update that runs every 3 seconds brings the new departures into
        // the same rows.
        TransitEngine.pinnedNow = WEDNESDAY_NOON + 4 * 60;
        assertTrue(waitFor(() -> !route("10").getCurrentDirection().getMinutes().equals(String.valueOf(minutes))));
        // The same names in the same order show that rows were updated, not reordered.
        assertEquals(names, routeNames());
    }

    /** The footer row loads the inactive lines too, and hides them again. */
    @Test
    public void inactiveLinesFooterShowsAndHidesInactiveLines() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> routeNames().size() >= 6));
        // The footer is the adapter's last item.
        int footer = adapter().getItemCount() - 1;
        RecyclerView.ViewHolder holder = holder(footer);
        assertTrue(String.valueOf(holder), holder instanceof InactiveCellHolder);
        Button button = holder.itemView.findViewById(R.id.show_inactive_button);
        assertEquals(app.getString(R.string.show_inactive_routes), button.getText().toString());

        // The click loads the inactive lines, which arrive asynchronously, hence the wait for 80X.
        button.performClick();
        assertTrue(waitFor(() -> routeNames().contains("80X")));
        // The inactive line comes after every active one, and the footer now offers to hide them.
        List<String> names = routeNames();
        // The inactive line must come last.
        assertEquals("80X", names.get(names.size() - 1));
        holder = holder(adapter().getItemCount() - 1);
        button = holder.itemView.findViewById(R.id.show_inactive_button);
        assertEquals(app.getString(R.string.hide_inactive_lines), button.getText().toString());

        // A second click on the same button hides the inactive lines again.
        button.performClick();
        assertTrue(waitFor(() -> !routeNames().contains("80X")));
    }

    /** Swiping a line's cell shows its other direction, which the engine keeps. */
    @Test
    public void swipingALineShowsItsOtherDirection() throws Exception {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("10") != null));
        int position = position(s -> s instanceof NearbyRoute && "10".equals(((NearbyRoute) s).getShortName()));
        RouteCellHolder holder = (RouteCellHolder) holder(position);
        assertEquals("General Hospital", route("10").getCurrentDirection().getHeadsign());

        ((android.support.v4.view.ViewPager) field(holder, "pager")).setCurrentItem(1);
        // Reads the item again from the adapter to check that the swipe changed the model, not
        // only the view.
        NearbyRoute ten = (NearbyRoute) adapter().getItem(position);
        assertEquals(1, ten.getCurrentDirectionIndex());
        assertEquals("Harbourfront", ten.getCurrentDirection().getHeadsign());
        // The next search around the same point keeps the chosen direction.
        TransitEngine e = TransitEngine.get();
        // Asks the engine again for route 10 at the same point and the current time. Its
        // currentDirection must still be 1.
        assertEquals(1, e.nearbyRoute(e.net.routes.get(10), STATION_LAT, STATION_LNG, e.now()).currentDirection);
    }

    /** The heart makes a line a favourite, offering its alerts first; a second tap undoes it. */
    @Test
    public void heartFavouritesALineAndOffersItsAlerts() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("24") != null));
        int position = position(s -> s instanceof NearbyRoute && "24".equals(((NearbyRoute) s).getShortName()));
        RouteCellHolder holder = (RouteCellHolder) holder(position);
        assertEquals("24", holder.shortName.getText().toString());

        // The heart is clicked once. The line must then be in the engine's favourites and marked
        // as a favourite in the adapter.
        holder.routeFavButton.performClick();
        idle(100);
        assertTrue(TransitEngine.get().favoriteRoutes.contains(24));
        assertTrue(((NearbyRoute) adapter().getItem(position)).isFavorite());
        // Line 24 supports alerts and is not subscribed: the subscription sheet is offered.
        Dialog sheet = shownDialog();
        assertNotNull(sheet);
        // The sheet must offer at least two items.
        assertTrue(sheetItems().size() >= 2);
        sheet.dismiss();

        // The row as the list binds it now (an update may have brought a new copy of the line).
        holder = (RouteCellHolder) holder(position);
        holder.routeFavButton.performClick();
        idle(100);
        // The second click must clear the favourite in both the engine and the adapter.
        assertFalse(TransitEngine.get().favoriteRoutes.contains(24));
        assertFalse(((NearbyRoute) adapter().getItem(position)).isFavorite());
        // Removing a favourite asks nothing.
        assertNull(shownDialog());

        // The train's agency publishes no alerts: a first favourite only tells where it went.
        RouteCellHolder train = (RouteCellHolder) holder(position(s -> s instanceof NearbyRoute && "HL".equals(((NearbyRoute) s).getShortName())));
        train.routeFavButton.performClick();
        idle(100);
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(app.getString(R.string.alert_favorites_message)));
        // favoriteRoutes holds engine route ids, so the HL line is checked by id 7, not by its
        // name.
        assertTrue(TransitEngine.get().favoriteRoutes.contains(7));
    }

    /** The screen explains an empty list: no lines around, or a region not served. */
    @Test
    public void emptyListShowsWhyInABanner() throws Exception {
        // The global alerts were read before (their banner would stay on top).
        TransitEngine.get().globalAlertsRead = true;
        start(EMPTY_LAT, EMPTY_LNG);
        // Waits for a banner, since the empty result arrives asynchronously.
        assertTrue(waitFor(() -> shownBanner() != null));
        TransitBanner banner = shownBanner();
        assertEquals(app.getString(R.string.no_nearby_lines), text(banner, R.id.banner_title));
        assertEquals(app.getString(R.string.alert_no_nearby_lines_message), text(banner, R.id.banner_message));
        // The banner replaces the list: no service is listed.
        assertTrue(services().isEmpty());
        // Tears down the first launch and clears the controller before the fresh process is
        // started.
        controller.pause().stop().destroy();
        controller = null;

        freshProcess();
        TransitEngine.get().globalAlertsRead = true;
        // A position outside every served region.
        start(FAR_LAT, FAR_LNG);
        assertTrue(waitFor(() -> shownBanner() != null
                && app.getString(R.string.unsupported_region).equals(text(shownBanner(), R.id.banner_title))));
        // The flagship app offers to tell the rider when the region is served.
        assertEquals(app.getString(R.string.alert_unsupported_region_message), text(shownBanner(), R.id.banner_message));
        assertTrue(services().isEmpty());
    }

    /** A connection error offers to retry the search; zoomed far out, no error shows. */
    @Test
    public void connectionErrorBannerRetriesTheSearch() {
        TransitEngine.get().globalAlertsRead = true;
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("10") != null));
        // Raises a timeout error on the nearby screen directly, without a real network failure.
        nearby().showError(ErrorType.TIMEOUT, null, null);
        idle(100);
        TransitBanner banner = shownBanner();
        assertEquals(app.getString(R.string.connection_timed_out), text(banner, R.id.banner_title));
        assertEquals(app.getString(R.string.alert_connection_timed_out_message, app.getString(R.string.app_name)), text(banner, R.id.banner_message));

        // Retrying hides the banner and starts a new full search.
        Object search = nearby().getLoaderManager().getLoader(nearby().getLoaderId(false));
        banner.performClick();
        idle(300);
        assertNull(shownBanner());
        Object retried = nearby().getLoaderManager().getLoader(nearby().getLoaderId(false));
        assertNotNull(retried);
        // A different loader object proves the retry started a new search instead of reusing the
        // old one.
        assertTrue(retried != search);
        assertTrue(waitFor(() -> route("10") != null));

        // Zoomed out beyond the default zoom, errors are not shown.
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STATION_LAT, STATION_LNG), 10));
        idle(300);
        nearby().showError(ErrorType.TIMEOUT, null, null);
        idle(300);
        assertNull(shownBanner());
    }

    /** The unsupported region's banner signs the user's e-mail up for the region, refusing a malformed one. */
    @Test
    public void unsupportedRegionHandlerVotesWithTheUsersEmail() {
        // The permission and the device account let the e-mail dialog prefill the account's
        // address.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("rider@example.org", "com.example"));
        TransitEngine.get().globalAlertsRead = true;
        start(FAR_LAT, FAR_LNG);
        assertTrue(waitFor(() -> shownBanner() != null
                && app.getString(R.string.unsupported_region).equals(text(shownBanner(), R.id.banner_title))));
        shownBanner().performClick();
        idle(100);
        // The banner's sheet offers exactly two ways to sign up, e-mail first.
        assertEquals(Arrays.asList(app.getString(R.string.email), app.getString(R.string.push_notifications)), sheetItems());
        pickSheetItem(R.id.use_email);
        idle(100);

        AlertDialog dialog = (AlertDialog) shownDialog();
        EditText email = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("rider@example.org", email.getText().toString());
        // Text that is not an address must keep the dialog open, show the invalid e-mail toast and
        // record no vote.
        email.setText("not an address");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The dialog stays open, so the user can correct the address.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(TransitEngine.get().votes.isEmpty());

        email.setText("rider@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertFalse(dialog.isShowing());
        // One vote is recorded, and it contains the address entered.
        assertEquals(1, TransitEngine.get().votes.size());
        assertTrue(TransitEngine.get().votes.get(0).contains("rider@example.org"));
        assertEquals(app.getString(R.string.subscribed), ShadowToast.getTextOfLatestToast());

        // By push: the push token already known is sent with the app's package.
        activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit().putString("alert_push_token", "token-1").commit();
        shownBanner().performClick();
        idle(100);
        pickSheetItem(R.id.use_push_notification);
        idle(200);
        assertEquals(2, TransitEngine.get().votes.size());
        // The push vote starts with the package name and the token, separated by "|".
        assertTrue(TransitEngine.get().votes.get(1).startsWith(app.getPackageName() + "|token-1|"));
    }

    /** Lines riders report on open the "new in GO" onboarding, from the second launch on. */
    @Test
    public void crowdsourcingOnboardingShowsOnceAfterTheFirstLaunch() throws Exception {
        // First launch, where no line runs: nothing to report on, nothing shown.
        TransitEngine.get().globalAlertsRead = true;
        // First launch at the empty position, where no lines are listed.
        start(EMPTY_LAT, EMPTY_LNG);
        assertTrue(waitFor(() -> shownBanner() != null));
        // The onboarding flag stays unset on this launch.
        assertFalse(activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("new_in_go_shown", false));
        controller.pause().stop().destroy();
        controller = null;

        // Second launch, by the buses of Port Alder Transit, whose riders report on them.
        freshProcess();
        start(STATION_LAT, STATION_LNG);
        // Waits for the onboarding fragment by its "new_in_go" tag.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("new_in_go") != null));
        // The onboarding is about the first line of the list.
        NearbyRoute shown = (NearbyRoute) activity.getSupportFragmentManager().findFragmentByTag("new_in_go").getArguments().getSerializable("route");
        // The route in the fragment's arguments must be the first name in the list.
        assertEquals(routeNames().get(0), shown.getShortName());
        // Once shown, the "new_in_go_shown" flag is set in the "Transit" preferences.
        assertTrue(activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("new_in_go_shown", false));
    }

    /**
     * Where rides are served, the list ends with their card; the product chosen stays for
     * the request and the updates. Without the ride app the card offers a free ride on the mobile
     * site; it explains the service and is a favourite of the engine's.
     */
    @Test
    public void rideHailingCardKeepsTheProductChosen() throws Exception {
        start(STATION_LAT, STATION_LNG);
        // Waits for the ride card at a position above 0, so it is not the first item of the list.
        assertTrue(waitFor(() -> position(s -> s instanceof NearbyUber) > 0));
        int position = position(s -> s instanceof NearbyUber);
        UberCellHolder holder = (UberCellHolder) holder(position);
        NearbyUber uber = (NearbyUber) adapter().getItem(position);
        // The card's products are held as its directions, so their headsigns are the product
        // names.
        assertEquals(Arrays.asList("Standard", "Large"), headsigns(uber));
        assertEquals(activity.getString(R.string.get_a_free_ride), text(holder.itemView, R.id.route_uber_button));

        ((android.support.v4.view.ViewPager) holder.itemView.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("par-large", ((NearbyUber) adapter().getItem(position)).getCurrentDirection().getProductId());
        holder.itemView.findViewById(R.id.route_uber_button).performClick();
        // The button starts an activity for the mobile ride site, with the chosen product and the
        // pickup latitude in its query.
        Intent ride = shadowOf(activity).getNextStartedActivity();
        assertEquals("m.uber.com", ride.getData().getHost());
        assertEquals("par-large", ride.getData().getQueryParameter("product_id"));
        // The pickup latitude is compared as a double, within 1e-6.
        assertEquals(STATION_LAT, Double.parseDouble(ride.getData().getQueryParameter("pickup[latitude]")), 1e-6);
        ScreenRequests requests = new ScreenRequests(true);
        holder.itemView.findViewById(R.id.what_is_uber).performClick();
        // The explanation button requests a screen whose "url" extra carries the station's
        // latitude.
        assertTrue(requests.last().extras.getString("url").startsWith("https://promo.example/banners/uber?lat=" + STATION_LAT + "&lng="));
        holder.itemView.findViewById(R.id.route_fav_button).performClick();
        assertTrue(uber.isFavorite());
        // favoriteServices holds the card's idRef.
        assertTrue(TransitEngine.get().favoriteServices.contains(uber.getIdRef()));
        // The updates that follow bring the card on the same product, still a favourite.
        settle(3500);
        NearbyUber updated = (NearbyUber) adapter().getItem(position(s -> s instanceof NearbyUber));
        // The replaced card must still be on "Large" and still be a favourite.
        assertEquals("Large", updated.getCurrentDirection().getHeadsign());
        assertTrue(updated.isFavorite());
    }

    private static List<String> headsigns(NearbyUber uber) {
        // Collects the headsign of each direction in order.
        List<String> out = new java.util.ArrayList<>();
        for (com.calvalio.CTPM.model.cpp.RouteDirection d : uber.getDirections()) out.add(d.getHeadsign());
        return out;
    }

    /** A global alert shows as a banner that opens the topics; a news banner opens its page and stays dismissed. */
    @Test
    public void bannersShowGlobalAlertsAndNewsAndRememberDismissals() {
        start(STATION_LAT, STATION_LNG);
        // Waits for the first banner, since global alerts are not marked read in this test.
        assertTrue(waitFor(() -> shownBanner() != null));
        TransitBanner banner = shownBanner();
        // The holiday notice is in force at the pinned time and concerns every line.
        assertEquals("Holiday service on December 25 and January 1", text(banner, R.id.banner_title));
        assertEquals(app.getString(R.string.tap_to_see_more_details), text(banner, R.id.banner_message));
        // The topics screen itself is not opened here: with no line given it fails to build its
        // list (see the report), which is not this job's part.
        ScreenRequests requests = new ScreenRequests(true);
        banner.performClick();
        // The tap is only checked through the request it makes: its request code must be the
        // topics layout id.
        assertEquals(R.layout.screen_topics, requests.last().requestCode);
    }

    @Test
    public void newsBannerOpensItsPageAndOnceDismissedStaysAway() {
        // The global alerts were read before.
        TransitEngine.get().globalAlertsRead = true;
        start(STATION_LAT, STATION_LNG);
        // With global alerts marked read, no banner shows at start.
        assertNull(shownBanner());
        Banner news = new Banner(7, "New timetable", "Tap to read", "http://127.0.0.1/news", null, 0xFF1E88E5, 0xFFFFFFFF);
        // Pushes the banner through the same entry point the engine calls.
        TransitLib.onBannerChanged(new Banner[]{news}, false);
        idle(100);
        TransitBanner banner = shownBanner();
        assertNotNull(banner);
        assertEquals("New timetable", text(banner, R.id.banner_title));

        banner.findViewById(R.id.banner_dismiss).performClick();
        idle(500);
        assertNull(shownBanner());
        // "shownBanners" holds dismissed banner ids. A leading comma is stripped before comparing,
        // so one dismissal reads "7".
        assertEquals("7", activity.getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("shownBanners", null).replaceAll("^,", ""));
        // Sending the same banner again shows nothing, because its id is remembered as dismissed.
        TransitLib.onBannerChanged(new Banner[]{news}, false);
        idle(100);
        assertNull(shownBanner());

        Banner other = new Banner(8, "Bike week", "Tap to read", "http://127.0.0.1/bikes", null, 0xFF1E88E5, 0xFFFFFFFF);
        // A banner with another id shows even though banner 7 was dismissed.
        TransitLib.onBannerChanged(new Banner[]{other}, false);
        idle(100);
        shownBanner().performClick();
        assertTrue(waitFor(() -> screen() instanceof WebViewScreen));
        // The page opens in the web view screen with the banner's link as its "url" argument.
        assertEquals("http://127.0.0.1/bikes", screen().getArguments().getString("url"));
    }

    /** In the network's flagship area the engine's banner says the region is coming; a tap opens the download page. */
    @Test
    public void flagshipAreaBannerOpensTheDownloadPage() {
        start(46.82, -71.22);
        assertTrue(waitFor(() -> shownBanner() != null && app.getString(R.string.region_in_flagship).equals(text(shownBanner(), R.id.banner_title))));
        shownBanner().performClick();
        // The tap starts an ACTION_VIEW intent for the download page.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString(), download.getDataString().startsWith("http://app.example/download?app="));

        // The user pans the map to Port Alder: the flagship banner goes and the lines around load.
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STATION_LAT, STATION_LNG), 15));
        assertTrue(waitFor(() -> route("10") != null));
        // Passes when no banner shows or when the banner shown is a different one.
        assertFalse(shownBanner() != null && app.getString(R.string.region_in_flagship).equals(text(shownBanner(), R.id.banner_title)));
    }

    /** Losing the network shows the offline banner; getting it back removes it. */
    @Test
    public void offlineModeShowsABannerUntilTheNetworkReturns() throws Exception {
        TransitEngine.get().globalAlertsRead = true;
        start(STATION_LAT, STATION_LNG);
        assertNull(shownBanner());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a disconnected Wi-Fi network. Broadcasting CONNECTIVITY_ACTION makes
        // the app's receivers read the new state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
        assertNotNull(shownBanner());
        assertEquals(app.getString(R.string.offline_mode), text(shownBanner(), R.id.banner_message));
        // The map layer's private useCachedIcons is read by reflection: false while offline, true
        // again once the network returns.
        assertEquals(false, field(activity.getMapLayer(), "useCachedIcons"));

        // Reports a connected network and broadcasts again to end offline mode.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);
        assertNull(shownBanner());
        assertEquals(true, field(activity.getMapLayer(), "useCachedIcons"));
    }
}
