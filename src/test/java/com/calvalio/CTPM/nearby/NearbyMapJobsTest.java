/*
 * Robolectric tests that drive the nearby screen's map through the NearbyBase helpers and check
 * what the map and its screens show. Each test starts with the user at Central Station. It uses
 * `waitFor` or `idle` to let the loaders and the camera settle, then acts through map clicks,
 * action-sheet picks, header buttons or EventBus posts. It then checks overlays, markers, the
 * `TransitEngine` state or the screen requests recorded by `ScreenRequests`. The private helpers
 * find the transit tile overlay and the stop markers by reading private fields through reflection.
 * They also decode tile bytes to count painted pixels and turn coordinates into Web Mercator tile
 * indices, so the tests can ask the overlay for exact tiles.
 */
package com.calvalio.CTPM.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.PlacemarkEvents;
import com.calvalio.CTPM.adapter.cells.nearby.SpaceNearbyCellHolder;
import com.calvalio.CTPM.layer.TransitTileProvider;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.screen.ConnectingLinesScreen;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.shadows.TransitEngine;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** The map under the nearby list: stop tiles and markers, connecting lines, the selected point, following. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyMapJobsTest extends NearbyBase {
    /** Ferry Terminal, where lines 10 and 55 start; the metro's Market station is within a kilometre. */
    static final LatLng FERRY = new LatLng(45.496, -73.553);
    /** The Library stop, some 600 m west of Central Station. */
    static final LatLng LIBRARY = new LatLng(45.5033, -73.5724);

    /** Native graphics set themselves up on the main thread before the loaders decode on theirs. */
    @Before
    public void warmUpGraphics() throws Exception {
        // Runs before every test, so each test's loaders find native graphics already set up on
        // the main thread.
        com.calvalio.CTPM.Start.warmUpGraphics(app);
    }

    /** The map gets a stop overlay whose tiles the engine draws where the network is. */
    @Test
    public void stopOverlayTilesAreDrawnByTheEngine() {
        start(STATION_LAT, STATION_LNG);
        // `transitTiles()` stays null until an overlay backed by a `TransitTileProvider` is on the
        // map, so this waits for the layer and its overlay together.
        assertTrue(waitFor(() -> activity.getMapLayer() != null && transitTiles() != null));
        TileOverlay overlay = transitTiles();
        assertTrue(TransitEngine.get().overlaysReady);

        // The tile is asked for at zoom 15 at the station's own tile indices. Any sampled pixel
        // with non-zero alpha counts as drawn.
        assertTrue("lines drawn around Central Station", paintedPixels(overlay.getTile(tileX(STATION_LNG, 15), tileY(STATION_LAT, 15), 15)) > 0);
        // Nothing to draw far from the network, and nothing at all at zoom 9 or less.
        assertEquals(0, paintedPixels(overlay.getTile(tileX(FAR_LNG, 15), tileY(FAR_LAT, 15), 15)));
        // At zoom 9 the overlay returns the `NO_TILE` constant itself, not an empty bitmap.
        assertEquals(TileProvider.NO_TILE, overlay.getTile(tileX(STATION_LNG, 9), tileY(STATION_LAT, 9), 9));
    }

    /** Stops get markers; a stop's info window offers directions to it. */
    @Test
    public void stopMarkerOffersDirectionsToTheStop() throws Exception {
        start(STATION_LAT, STATION_LNG);
        // Moving the camera to the stop at zoom 16 is what gets its markers loaded. The helper
        // also checks that the marker sits at `FERRY`.
        Marker ferry = stopMarkerAt(FERRY, "Ferry Terminal");
        activity.getGoogleMap().performInfoWindowClick(ferry);
        idle(100);
        // The sheet holds exactly two items. This test picks `directions_to_here` from it and the
        // next test picks `connecting_lines`.
        assertEquals(2, sheetItems().size());
        // Made before the pick so the screen request the pick fires is recorded. `last()` then
        // reads it.
        ScreenRequests requests = new ScreenRequests(true);
        pickSheetItem(R.id.directions_to_here);
        // The request code is the layout id of the requested screen, here the routing screen.
        assertEquals(R.layout.screen_routing, requests.last().requestCode);
        Placemark to = (Placemark) requests.last().extras.getSerializable("to");
        assertEquals("Ferry Terminal", to.getName());
        assertEquals(FERRY.latitude, to.getLatitude(), 1e-6);
        // The origin is the user's current location, so directions run from the user to the stop.
        assertEquals(activity.getUserLocation(), requests.last().extras.getSerializable("from"));
    }

    /** A stop's connecting lines are those around it; leaving puts the search back at the user. */
    @Test
    public void connectingLinesListsTheLinesAtAStopAndRestoresTheSearch() throws Exception {
        start(STATION_LAT, STATION_LNG);
        Marker ferry = stopMarkerAt(FERRY, "Ferry Terminal");
        activity.getGoogleMap().performInfoWindowClick(ferry);
        idle(100);
        pickSheetItem(R.id.connecting_lines);
        // Waits for both the screen switch and the loaded list, because the lines arrive after the
        // screen appears.
        assertTrue(waitFor(() -> screen() instanceof ConnectingLinesScreen && routeNames().contains("55")));
        assertTrue(routeNames().toString(), routeNames().containsAll(java.util.Arrays.asList("10", "55", "1")));
        assertFalse(routeNames().contains("24"));
        assertEquals("Ferry Terminal", activity.getSupportActionBar().getSubtitle());

        // Leaving the screen must move the engine's search back from the stop to the user. The
        // 1e-4 degree tolerance is about 11 m.
        activity.onBackPressed();
        assertTrue(waitFor(() -> screen() instanceof NearbyScreen));
        TransitEngine e = TransitEngine.get();
        double[] point = e.searchPoint();
        assertEquals(STATION_LAT, point[0], 1e-4);
        assertEquals(STATION_LNG, point[1], 1e-4);
    }

    /** The point under the camera is named and gets directions from the user's location. */
    @Test
    public void selectedPointIsNamedAndGetsDirections() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("10") != null));
        // A camera move with no following gesture makes the point under the camera the selection.
        // The 1500 ms idle lets that selection happen.
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(LIBRARY, 16));
        idle(1500);
        Placemark selected = activity.getSelectedPlacemark();
        // A 1e-9 tolerance means the selection is exactly the camera target, not a snapped stop.
        assertEquals(LIBRARY.latitude, selected.getLatitude(), 1e-9);
        // The platform geocoder knows no address here: the coordinates name the point.
        assertTrue(waitFor(() -> "45.50330, -73.57240".equals(activity.getSelectedPlacemark().getName())));
        // Adapter position 0 is the header cell that holds the pin and its buttons.
        SpaceNearbyCellHolder header = (SpaceNearbyCellHolder) list().findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, header.centerPinLinear.getVisibility());

        ScreenRequests requests = new ScreenRequests(true);
        header.itineraryButton.performClick();
        assertEquals(R.layout.screen_routing, requests.last().requestCode);
        assertEquals(activity.getUserLocation(), requests.last().extras.getSerializable("from"));
        assertEquals(selected, requests.last().extras.getSerializable("to"));

        // A point more than 100 km away is planned from, not to.
        Placemark far = new Placemark("Far", FAR_LAT, FAR_LNG);
        // `FAR` is beyond 100 km from the user, so the point becomes the origin and no destination
        // is set.
        activity.showDirectionsTo(far);
        assertEquals(far, requests.last().extras.getSerializable("from"));
        assertNull(requests.last().extras.getSerializable("to"));
    }

    /** The pin's save dialog and directions each get the place as it is then, which later saves and picks leave alone. */
    @Test
    public void pinSavesAndPlansItsOwnCopyOfThePlace() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("10") != null));
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(LIBRARY, 16));
        assertTrue(waitFor(() -> "45.50330, -73.57240".equals(activity.getSelectedPlacemark().getName())));
        SpaceNearbyCellHolder header = (SpaceNearbyCellHolder) list().findViewHolderForAdapterPosition(0);

        // Saved as "Swim club", the point's next save dialog offers no name of its own.
        header.favoriteButton.performClick();
        // The save dialog opens after the click, so the test idles before reading `shownDialog()`.
        idle(200);
        Dialog dialog = shownDialog();
        ((TextView) dialog.findViewById(R.id.location_name)).setText("Swim club");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // This is the first saved place, so it is at index 0 of the engine's favourites.
        assertEquals("Swim club", TransitEngine.get().favorites().get(0).favoriteName);
        header.favoriteButton.performClick();
        idle(200);
        // The second dialog for the same point starts with an empty name field, not "Swim club".
        assertEquals("", ((TextView) shownDialog().findViewById(R.id.location_name)).getText().toString());
        shownDialog().dismiss();
        idle(200);

        // Directions to the point; then an origin picked by search leaves the destination as it was.
        ScreenRequests requests = new ScreenRequests(false);
        // This keeps a reference to the placemark the routing request carried, to check later that
        // nothing changed it.
        header.itineraryButton.performClick();
        Placemark to = (Placemark) requests.last().extras.getSerializable("to");
        idle(1000);
        // Focusing the start field makes the next placemark update set the origin.
        screen().getView().findViewById(R.id.routing_start).requestFocus();
        Placemark northgate = new Placemark("Northgate", 45.5238, -73.581);
        northgate.setLocationType(Placemark.LocationType.SEARCH);
        // The update is posted as a search result, the way the place search would deliver it.
        EventBus.getDefault().post(new PlacemarkEvents.PlacemarkUpdate(northgate, 0));
        idle(1000);
        // The held destination still has its coordinate name and position after the save and the
        // origin pick.
        assertEquals("45.50330, -73.57240", to.getName());
        assertEquals(LIBRARY.latitude, to.getLatitude(), 1e-9);
    }

    /** A map gesture stops following the user; the track button brings the camera back. */
    @Test
    public void trackButtonFollowsTheUserAgain() {
        start(STATION_LAT, STATION_LNG);
        assertTrue(waitFor(() -> route("10") != null));
        NearbyScreen screen = nearby();
        // Right after `start` the screen follows the user.
        assertTrue(screen.isFollowing());
        SpaceNearbyCellHolder header = (SpaceNearbyCellHolder) list().findViewHolderForAdapterPosition(0);

        GoogleMap map = activity.getGoogleMap();
        // What the map reports when the user drags it.
        EventBus.getDefault().post(new com.calvalio.CTPM.event.CameraEvents.MapTypeChanged(1));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LIBRARY, 16));
        idle(300);
        assertFalse(screen.isFollowing());
        // The track button shows only while not following.
        assertEquals(View.VISIBLE, header.floatingActionButton.getVisibility());

        header.floatingActionButton.performClick();
        idle(300);
        assertTrue(screen.isFollowing());
        // Tapping the button puts the camera back on the user's location at zoom 15 or more.
        assertEquals(STATION_LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(STATION_LNG, map.getCameraPosition().target.longitude, 1e-6);
        assertTrue(map.getCameraPosition().zoom >= 15);
    }

    /** A saved place shows on the map; its edit action renames it, then removes it. */
    @Test
    public void savedPlaceOnTheMapIsRenamedAndRemoved() throws Exception {
        Placemark library = new Placemark("Library", LIBRARY.latitude, LIBRARY.longitude);
        library.setFavoriteType(Placemark.FavoriteType.Gym);
        library.setFavoriteName("Gym");
        // The saved place is chosen through `TransitLib` before `start`, so it already exists when
        // the map loads.
        com.calvalio.CTPM.data.TransitLib.getInstance(app).selectPlacemark(library);
        start(STATION_LAT, STATION_LNG);
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(LIBRARY, 16));
        // Saved-place markers are titled with the favourite name, so the marker is looked up by
        // "Gym".
        assertTrue(waitFor(() -> marker(activity, "Gym") != null));

        android.app.Dialog dialog = editSavedPlace("Gym");
        ((android.widget.TextView) dialog.findViewById(R.id.location_name)).setText("Swim club");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> marker(activity, "Swim club") != null));
        assertEquals("Swim club", TransitEngine.get().favorites().get(0).favoriteName);

        dialog = editSavedPlace("Swim club");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> marker(activity, "Swim club") == null));
        assertTrue(TransitEngine.get().favorites().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the saved place's actions from its marker and picks "Edit": the save dialog it opens. */
    private android.app.Dialog editSavedPlace(String title) {
        // The info-window click opens the saved place's action sheet, and `pickSheetItem` chooses
        // its "Edit" label.
        activity.getGoogleMap().performInfoWindowClick(marker(activity, title));
        idle(100);
        pickSheetItem("Edit");
        idle(100);
        return shownDialog();
    }

    private TileOverlay transitTiles() {
        for (TileOverlay o : activity.getGoogleMap().getTileOverlays()) {
            try {
                // Reads the private `tileProvider` field. Overlays where the read throws are
                // skipped, and null means no transit overlay yet.
                if (field(o, "tileProvider") instanceof TransitTileProvider) return o;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Moves the camera onto the stop and returns the stop's marker once the stops are loaded. */
    @SuppressWarnings("unchecked")
    private Marker stopMarkerAt(LatLng position, String name) throws Exception {
        activity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        // A one-element array lets the lambda hand the marker back out.
        Marker[] found = new Marker[1];
        assertTrue(waitFor(() -> {
            try {
                // This reads the map layer's private stop-to-marker map. It is null or empty until
                // the stops load.
                Map<Stop, Marker> markers = (Map<Stop, Marker>) field(activity.getMapLayer(), "stopMarkers");
                // Only a visible marker with the exact title counts. If several match, the last
                // one wins.
                if (markers != null) for (Marker m : markers.values()) if (name.equals(m.getTitle()) && m.isVisible()) found[0] = m;
            } catch (Exception e) {
                // A reflection failure fails the test at once instead of letting `waitFor` poll
                // until it times out.
                throw new AssertionError(e);
            }
            return found[0] != null;
        }));
        assertEquals(position.latitude, found[0].getPosition().latitude, 1e-6);
        return found[0];
    }

    /**
     * Tiles with null data count as empty. The loops sample every second pixel in both directions,
     * so the count is about a quarter of the painted pixels, which is enough for the zero and
     * non-zero checks.
     */
    private static int paintedPixels(Tile tile) {
        assertNotNull(tile);
        if (tile.data == null) return 0;
        Bitmap b = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2) if ((b.getPixel(x, y) >>> 24) != 0) n++;
        return n;
    }

    private static int tileX(double lng, int zoom) {
        // Web Mercator column. For example, longitude -73.553 at zoom 15 gives 106.447 / 360 ×
        // 32768 ≈ 9689.04, which floors to 9689.
        return (int) Math.floor((lng + 180) / 360 * (1 << zoom));
    }

    private static int tileY(double lat, int zoom) {
        double r = Math.toRadians(lat);
        // Web Mercator row, y = (1 − ln(tan φ + sec φ) / π) / 2 × 2^zoom. For example, latitude
        // 45.496 at zoom 15 gives about 11723.3, which floors to 11723.
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
    }
}
