/*
 * Robolectric tests of the bike-share layer on the nearby screen. They cover its station markers,
 * the station action sheet, the sharing card in the nearby list with its pager and menu, and the
 * sign-in flow. Most tests wait for the "Central Station East" marker as the sign that the layer
 * has loaded, because the card's actions arrive with the layer. After each test, any services a
 * test started are stopped and the static `PbscAccessService` instance is cleared, so a sign-in
 * does not carry into the next test. Actions are triggered through info-window clicks, sheet picks
 * and reflection on the card holder's private views.
 */
package com.calvalio.CTPM.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.adapter.cells.nearby.SharingSystemCellHolder;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.server.ServiceServer;
import com.calvalio.CTPM.sharing.SharingTestSupport;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Sharing systems (the sample's bike share) on the map and in the nearby list, and their sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingSystemsJobsTest extends NearbyBase {
    /**
     * Set only by the signed-in test, so it is null in the other tests.
     */
    private ServiceServer services;

    /** Stops the services' stand-in, and drops the bike share's service, which keeps a sign-in past the test. */
    @After
    public void stopServices() throws Exception {
        if (services != null) services.stop();
        // Clearing the static field makes the next test build a fresh, signed-out service.
        setStatic(PbscAccessService.class, "instance", null);
    }

    /**
     * Station availability runs all day, and the app compares a layer's update time with the
     * wall clock (an old layer counts as cached): the engine follows the wall clock here.
     */
    @Override
    protected long clock() {
        return 0;
    }

    /** The bike stations in view become markers, shown from the layer's annotation zoom on. */
    @Test
    public void bikeStationsBecomeMarkersAboveTheAnnotationZoom() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> marker("Central Station East") != null));
        Marker station = marker("Central Station East");
        // The snippet gives the bike and dock counts, separated by a middle dot.
        assertEquals("11 bikes \u00b7 4 docks", station.getSnippet());
        assertTrue(station.isVisible());
        assertNotNull(marker("Market Square"));
        // Alder Park North is well outside the view at zoom 15.
        assertNull(marker("Alder Park North"));

        GoogleMap map = activity.getGoogleMap();
        // Zoom 12 is below the layer's annotation zoom, so the same marker object is hidden rather
        // than removed.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STATION_LAT, STATION_LNG), 12));
        idle(300);
        assertFalse(station.isVisible());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(STATION_LAT, STATION_LNG), 15));
        idle(300);
        // Looked up again by title after zooming back in, then checked as visible.
        assertTrue(marker("Central Station East").isVisible());
    }

    /** A station's info window opens its action sheet: copy its name, or get directions there. */
    @Test
    public void stationActionSheetCopiesAndGivesDirections() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> marker("Central Station East") != null));
        GoogleMap map = activity.getGoogleMap();
        Marker station = marker("Central Station East");
        // A marker click must show the info window before the info window can be clicked.
        map.performMarkerClick(station);
        assertTrue(station.isInfoWindowShown());

        map.performInfoWindowClick(station);
        idle(100);
        assertTrue(sheetItems().toString(), sheetItems().containsAll(java.util.Arrays.asList("Directions", "Copy address")));
        pickSheetItem("Copy address");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // "Copy address" puts the station's name on the clipboard.
        assertEquals("Central Station East", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        map.performInfoWindowClick(station);
        idle(100);
        ScreenRequests requests = new ScreenRequests(true);
        pickSheetItem("Directions");
        assertEquals(R.layout.screen_routing, requests.last().requestCode);
        Placemark to = (Placemark) requests.last().extras.getSerializable("to");
        // The destination is the station's own position, and the origin is the user.
        assertEquals(45.501, to.getLatitude(), 1e-6);
        assertEquals(activity.getUserLocation(), requests.last().extras.getSerializable("from"));
    }

    /** The bike share card pages through the stations around and opens its menu on a tap. */
    @Test
    public void sharingCardPagesThroughStationsAndTogglesItsMenu() throws Exception {
        start(STATION_LAT, STATION_LNG);
        // The card's actions come with the layer, which the station's marker shows (the card may come first).
        assertTrue(waitFor(() -> position(s -> s instanceof NearbySimpleItems) > 0 && marker("Central Station East") != null));
        int position = position(s -> s instanceof NearbySimpleItems);
        SharingSystemCellHolder holder = (SharingSystemCellHolder) holder(position);
        NearbySimpleItems bikes = (NearbySimpleItems) adapter().getItem(position);
        // The stations within a kilometre, closest first.
        assertEquals("Central Station East", bikes.getPlacemarks().get(0).getName());
        // The pager is a private field of the holder, read through reflection. It has one page per
        // station in the card.
        ViewPager pager = (ViewPager) field(holder, "pager");
        assertEquals(bikes.getPlacemarks().size(), pager.getAdapter().getCount());

        // Turning the pager writes the page index back into the list item, so its current
        // placemark follows.
        pager.setCurrentItem(1);
        assertEquals(1, bikes.getCurrentPlacemarkIndex());
        assertEquals(bikes.getPlacemarks().get(1), bikes.getCurrentPlacemark());

        // The list's first row opens its menu on the first load: the card is that row when no line runs near (at night).
        if (position == firstRow()) {
            assertTrue(waitFor(bikes::isOpenMenu));
            ((View) field(holder, "header")).performClick();
        }
        assertFalse(bikes.isOpenMenu());
        ((View) field(holder, "header")).performClick();
        assertTrue(bikes.isOpenMenu());
        // The menu offers the system's actions: favourite, reports, and those of its provider.
        assertTrue(texts(holder.itemView).containsAll(java.util.Arrays.asList("Buy a pass", "Sign in", "Directions")));
        ((View) field(holder, "header")).performClick();
        assertFalse(bikes.isOpenMenu());
    }

    /** Signed in, the card's row has fewer actions, and shows each of them once. */
    @Test
    public void sharingCardMenuAfterSigningIn() throws Exception {
        // Cleared before the services start, so the service is created against them.
        setStatic(PbscAccessService.class, "instance", null);
        // Kept so `@After` can stop the services.
        services = Start.startServices(app);
        start(STATION_LAT, STATION_LNG);
        // The card's actions come with the layer, which the station's marker shows (the card may come first).
        assertTrue(waitFor(() -> position(s -> s instanceof NearbySimpleItems) > 0 && marker("Central Station East") != null));
        ViewGroup menu = (ViewGroup) holder(position(s -> s instanceof NearbySimpleItems)).itemView.findViewById(R.id.route_buttons);
        // The actions the row's buttons stand for (their text may still be morphing).
        Supplier<List<Object>> actions = () -> {
            List<Object> ids = new ArrayList<>();
            for (int i = 0; i < menu.getChildCount(); i++) ids.add(menu.getChildAt(i).getTag(R.id.tag_id));
            return ids;
        };
        // Signed out, the row has separate purchase-or-sign-in and sign-in actions. Index 3 is
        // "sign-in".
        assertEquals(Arrays.asList("favorite", "show-alerts", "-pbsc-purchase-or-sign-in", "sign-in", "directions-to-here", "copy-to-clipboard"), actions.get());

        // Child 3 is the sign-in button, matching its place in the list above.
        menu.getChildAt(3).performClick();
        idle(100);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) shownDialog();
        SharingTestSupport.signIn(login, "ada", "secret");
        // The dialog closes itself once the sign-in succeeds.
        assertTrue(waitFor(() -> !login.isShowing()));
        // The list lays out again until this row is bound to the card signed in.
        assertTrue(waitFor(() -> holder(position(s -> s instanceof NearbySimpleItems)) != null && actions.get().contains("-pbsc-unlock")));
        // Signed in, the two sign-in actions give way to a single unlock action and the rest keep
        // their order.
        assertEquals(Arrays.asList("favorite", "show-alerts", "-pbsc-unlock", "directions-to-here", "copy-to-clipboard"), actions.get());
    }

    /** The sign-in dialog of a sharing service links the layer's forgotten-password page. */
    @Test
    public void sharingServiceSignInDialogLinksPasswordPage() {
        start(STATION_LAT, STATION_LNG);
        // Signed out, the bike share's station offers to sign in.
        assertTrue(waitFor(() -> marker("Central Station East") != null));
        activity.getGoogleMap().performInfoWindowClick(marker("Central Station East"));
        idle(100);
        // The signed-out station's sheet offers "Sign in", which opens the service's login dialog.
        pickSheetItem("Sign in");
        idle(100);
        SharingServiceLoginDialog signInDialog = (SharingServiceLoginDialog) shownDialog();
        View forgot = signInDialog.findViewById(R.id.login_forgot_password);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        ScreenRequests requests = new ScreenRequests(true);
        forgot.performClick();
        // The forgotten-password link requests the web view screen with the layer's reset page as
        // its `url` extra, and closes the dialog.
        assertEquals(R.layout.screen_webview, requests.last().requestCode);
        assertEquals("https://accounts.example/alder-bikes/reset", requests.last().extras.getString("url"));
        assertFalse(signInDialog.isShowing());
    }

    /**
     * A shortcut that binds the lookup to this test's activity.
     */
    private Marker marker(String title) {
        return marker(activity, title);
    }
}
