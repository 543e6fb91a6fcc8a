/*
 * Shows the placemarks of shared-mobility map layers as Google Maps markers, with one tile overlay
 * drawing the layers and another for transit stops, plus invisible stop markers that make stops
 * tappable. Layers arrive through MapLayersChanged events: they are merged into mapLayers, their
 * reserved placemarks are spliced in, and the placemark-to-marker links are reconciled.
 * refreshMarkers then hides out-of-view markers into a reuse pool and adds markers for placemarks
 * inside the padded visible region. onResume and onPause bracket all of this: they register with
 * EventBus, attach the click listeners and set the started flag, which refreshMarkers and
 * updateOverlays need before they do anything. Marker taps go to the action handler looked up by
 * the layer's service id, or to a stop action sheet.
 */
package com.calvalio.CTPM.layer;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.Pair;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.data.account.AccountManager2;
import com.calvalio.CTPM.data.everyride.enjoy.EnjoyBookingService;
import com.calvalio.CTPM.data.everyride.twist.TwistBookingService;
import com.calvalio.CTPM.data.car2go.Car2GoDataSource;
import com.calvalio.CTPM.data.carshare.CarShareService;
import com.calvalio.CTPM.data.communauto.CommunautoService;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.data.database.DatabaseHelper;
import com.calvalio.CTPM.data.evo.EvoBookingService;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.data.pogo.PogoService;
import com.calvalio.CTPM.data.sharing.SharingSource;
import com.calvalio.CTPM.event.CameraEvents.CameraIdle;
import com.calvalio.CTPM.event.CameraEvents.CameraMoved;
import com.calvalio.CTPM.event.CameraEvents.MapLayersChanged;
import com.calvalio.CTPM.loader.StopsLoader;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.screen.ConnectingLinesScreen;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides the map callbacks, this object is registered in the constructor as a listener on twelve
 * service singletons, so their placemark and action results come back through onPlacemarksLoaded
 * and onActionResult.
 */
public class SharingMapLayer implements
        LoaderManager.LoaderCallbacks<Stop[]>,
        Loader.OnLoadCompleteListener<Bitmap>,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener,
        PlacemarkActionHandler.ActionListener {
    private TransitActivity activity;
    /**
     * Can be null when the activity has no map yet; onResume and refreshLayers fetch it again
     * before use.
     */
    private GoogleMap map;
    /**
     * Live layer list; a layer from a new response replaces an equal one and is appended at the
     * end, so order follows arrival.
     */
    private List<MapLayer> mapLayers = new ArrayList<>();
    /**
     * Two-way links for the placemark markers now on the map; stop markers are tracked separately
     * in stopMarkers.
     */
    private PlacemarkMarkerMap placemarkMarkers = new PlacemarkMarkerMap();
    /**
     * Provider and overlay kept together so updateLayers can be fed new layers and the overlay's
     * cache cleared; null while isOnlyUber holds.
     */
    private Pair<AnnotationTileProvider, TileOverlay> layerTileOverlay;
    /**
     * True between onResume and onPause; refreshMarkers and updateOverlays return at once while it
     * is false.
     */
    private boolean started;
    private TileOverlay stopsTileOverlay;
    private LatLng lastCameraTarget;
    /**
     * Set when a sharing update is requested and cleared when MapLayersChanged arrives;
     * refreshLayers only asks again while it is false.
     */
    private boolean needsSharingRefresh;
    /**
     * Per service id, the placemarks marked reserved; they are spliced into that service's layers
     * on every update so they are not lost when a response omits them.
     */
    private Map<String, List<MapLayerPlacemark>> reservedPlacemarks = new HashMap<>();
    /**
     * Raised by each refreshLayers call; at 10 the handlers' showLayer runs and it resets.
     * onMapResponse sets it to 10 for a new layer so the next call does this at once.
     */
    private int refreshCounter;
    /**
     * Hidden markers left on the map for addMarker to reuse instead of creating new ones.
     */
    private List<Marker> markerPool = new ArrayList<>();
    private boolean useCachedIcons = true;
    /**
     * Maps a layer's service id to its action handler; "__default" is the fallback for ids not
     * listed.
     */
    private Map<String, PlacemarkActionMenu> providersByService = new HashMap<>();
    private List<LayersUpdatedListener> listeners = new ArrayList<>();
    /**
     * Null until the first non-null stops load; keyed by Stop, so equal stops share one marker.
     */
    private Map<Stop, Marker> stopMarkers;
    /**
     * When non-null, only placemarks near one of these points get markers, both tile overlays are
     * hidden and stop loading is skipped.
     */
    private List<LatLng> filterPoints;

    /**
     * Each service singleton is both subscribed to and stored as the handler for its service id,
     * so it receives the action sheet calls for its own layers.
     */
    public SharingMapLayer(TransitActivity activity) {
        this.activity = activity;
        this.map = this.activity.getGoogleMap();
        Car2GoDataSource.getInstance(activity).addListener(this);
        AccountManager2.getInstance(activity).addListener(this);
        CommunautoService.getInstance(activity).addListener(this);
        SharingSource.getInstance(activity).addListener(this);
        DatabaseHelper.getInstance(activity).addListener(this);
        CarShareService.getInstance(activity).addListener(this);
        PogoService.getInstance(activity).addListener(this);
        EvoBookingService.getInstance(activity).addListener(this);
        TwistBookingService.getInstance(activity).addListener(this);
        EnjoyBookingService.getInstance(activity).addListener(this);
        EightDSource.getInstance(activity).addListener(this);
        PbscAccessService.getInstance(activity).addListener(this);

        this.providersByService.put("__default", new PlacemarkActionMenu(activity));
        this.providersByService.put("car2go", Car2GoDataSource.getInstance(activity));
        this.providersByService.put("automobile", AccountManager2.getInstance(activity));
        this.providersByService.put("communauto", CommunautoService.getInstance(activity));
        this.providersByService.put("vrtucar", SharingSource.getInstance(activity));
        this.providersByService.put("communauto-paris", DatabaseHelper.getInstance(activity));
        this.providersByService.put("carsharehfx", CarShareService.getInstance(activity));
        this.providersByService.put("pogo", PogoService.getInstance(activity));
        this.providersByService.put("evo", EvoBookingService.getInstance(activity));
        this.providersByService.put("pbsc", PbscAccessService.getInstance(activity));
        this.providersByService.put("8d", EightDSource.getInstance(activity));
        this.providersByService.put("twist", TwistBookingService.getInstance(activity));
        this.providersByService.put("enjoy", EnjoyBookingService.getInstance(activity));
    }

    /**
     * Returns the live list, so callers see later merges and removals.
     */
    public List<MapLayer> getMapLayers() {
        return mapLayers;
    }

    public Map<String, PlacemarkActionMenu> getProviders() {
        return providersByService;
    }

    /**
     * A jump of more than 100000, as measured by DistanceUtils.distanceBetween, from the last
     * target requests a forced sharing update and leaves markers alone until the new layers
     * arrive. Otherwise visibility follows each placemark's annotation zoom level and markers are
     * refreshed for the new view. The first event, with no last target, always takes the second
     * path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraPosition(CameraMoved event) {
        CameraPosition cameraPosition = event.position;
        LatLng newCameraTarget = cameraPosition.target;
        if (lastCameraTarget != null && DistanceUtils.distanceBetween(lastCameraTarget, newCameraTarget) > 100000) {
            lastCameraTarget = newCameraTarget;
            needsSharingRefresh = true;
            TransitLib.getInstance(this.activity).updateSharingSystems(true);
        } else {
            float zoom = cameraPosition.zoom;
            for (Marker marker : placemarkMarkers.getMarkers()) {
                // relink can store a null marker for a placemark that had none, so the values can
                // contain null.
                if (marker != null) {
                    marker.setVisible(zoom >= placemarkMarkers.getPlacemark(marker).getAnnotationZoomLevel());
                }
            }
            refreshMarkers(false);
            lastCameraTarget = newCameraTarget;

            // Stops are loaded for the new view only when the stops overlay exists and no filter
            // is active.
            if (stopsTileOverlay != null && filterPoints == null) {
                activity.getSupportLoaderManager().restartLoader(R.id.loader_transit_tile_stops, null, this);
            }
        }
    }

    /**
     * EventBus throws when the same subscriber is registered twice, so registration is checked
     * first.
     */
    public void onResume() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Set before the map check, so a missing map still leaves the layer started but without
        // click listeners.
        started = true;

        if (map == null) {
            map = activity.getGoogleMap();
            if (map == null)
                return;
        }

        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);

        TransitLib transitLib = TransitLib.getInstance(activity);
        if (transitLib.isMapVisible() || transitLib.isInForeground()) {
            if (stopsTileOverlay != null)
                stopsTileOverlay.clearTileCache();
        }

        // This full reset runs once each time TransitLib's map-visible flag is set, since the flag
        // is cleared at the end of the branch.
        if (transitLib.isMapVisible()) {
            // Clean up layers that are not enabled
            for (SharingSystem system : transitLib.getSharingSystems()) {
                if (!system.isEnabled()) {
                    Iterator<MapLayer> iterator = mapLayers.iterator();
                    while (iterator.hasNext()) {
                        // Layers are matched to disabled systems by numeric id, so each enabled
                        // system's layers are kept.
                        if (iterator.next().getId() == system.getId())
                            iterator.remove();
                    }
                }
            }

            // The layer overlay is dropped so the next updateOverlays builds it again from the
            // pruned layer list.
            if (layerTileOverlay != null) {
                layerTileOverlay.second.remove();
                layerTileOverlay = null;
            }
            // Pooling every marker and then refreshing re-adds only placemarks of the remaining
            // layers in the current view.
            clearMarkers();
            refreshMarkers(false);
            lastCameraTarget = map.getCameraPosition().target;
            needsSharingRefresh = true;
            transitLib.updateSharingSystems(true);
            transitLib.setMapVisible(false);
        } else if (layerTileOverlay != null) {
            // Shows again the overlay that onPause hid, without rebuilding it.
            layerTileOverlay.second.setVisible(true);
        }

        if (stopsTileOverlay != null && filterPoints == null) {
            stopsTileOverlay.setVisible(true);
            activity.getSupportLoaderManager().restartLoader(R.id.loader_transit_tile_stops, null, this);
        }
    }

    /**
     * Placemark markers go to the pool through clearMarkers, while stop markers are only hidden
     * and stay in stopMarkers, so onLoadFinished can show them again.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);

        started = false;
        if (map != null) {
            map.setOnMarkerClickListener(null);
            map.setOnInfoWindowClickListener(null);
        }

        clearMarkers();
        if (layerTileOverlay != null) {
            layerTileOverlay.second.setVisible(false);
        }
        if (stopsTileOverlay != null) {
            stopsTileOverlay.setVisible(false);
        }
        if (stopMarkers != null) {
            for (Marker marker : stopMarkers.values()) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Only drops the references; the pooled markers stay on the map, hidden.
     */
    public void clearMarkerPool() {
        markerPool.clear();
    }

    public void refreshLayers() {
        refreshCounter++;
        if (map == null) {
            map = activity.getGoogleMap();
            if (map == null)
                return;
        }
        // Records the target so a later camera move measures its jump from here.
        if (isOnlyUber() && map.getCameraPosition() != null)
            lastCameraTarget = map.getCameraPosition().target;

        if (!needsSharingRefresh) {
            // The isOnlyUber result is both the new pending flag and the argument to
            // updateSharingSystems; no request is made while one is pending.
            needsSharingRefresh = isOnlyUber();
            TransitLib.getInstance(activity).updateSharingSystems(needsSharingRefresh);
        }
        refreshMarkers(false);

        // Example: with the counter at 9, the next call makes it 10, runs showLayer for each layer
        // whose service id maps to a non-default handler, and resets it to 0.
        if (refreshCounter >= 10) {
            for (MapLayer layer : mapLayers) {
                if (layer.getServiceId() != null) {
                    PlacemarkActionHandler provider = getProviderFor(layer);
                    if (provider != providersByService.get("__default"))
                        provider.showLayer(layer);
                }
            }
            refreshCounter = 0;
        }
    }

    /**
     * Tapping a placemark marker is tracked with its layer; stop markers skip the tracking.
     * Returning true tells the map the tap is handled, so its default handling is skipped and the
     * info window is opened here.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MapLayerPlacemark placemark = placemarkMarkers.getPlacemark(marker);
        MapLayer layer = placemark != null ? getLayerById(placemark.getParentId()) : null;

        if (layer != null) {
            com.calvalio.CTPM.model.stats.StatsTracker.getInstance(activity).trackPlacemarkTap(placemark, layer);
            StatsTracker.getInstance(activity).trackEvent(R.string.stats_sharing, R.string.stats_sharing_tap_annotation, layer.getName());
        }
        marker.showInfoWindow();
        return true;
    }

    /**
     * A placemark marker opens its handler's action sheet only if the handler accepts that
     * placemark; otherwise a stop marker opens the stop sheet.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        MapLayerPlacemark placemark = placemarkMarkers.getPlacemark(marker);
        MapLayer layer = placemark != null ? getLayerById(placemark.getParentId()) : null;

        if (layer != null) {
            PlacemarkActionHandler provider = getProviderFor(layer);
            if (provider.acceptsPlacemark(layer, placemark)) {
                provider.setContext(activity);
                provider.showActionSheet(activity, layer, placemark, marker);
            }
        } else if (stopMarkers != null && stopMarkers.values().contains(marker)) {
            showStopActions(marker);
        }
    }

    /**
     * An error on a placemark that is not reserved only shows a toast. Any other result redraws
     * the marker's icon and records or drops the placemark in reservedPlacemarks by its reserved
     * state.
     */
    @Override
    public void onActionResult(MapLayer layer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus status) {
        if (placemark == null)
            return;

        if (status == CarActionablePlacemarkService.CarActionStatus.ERROR && !placemark.getModelInfo().isReserved()) {
            Toast.makeText(activity, R.string.error_reserve_vehicle, Toast.LENGTH_SHORT).show();
        } else {
            // update the annotation
            Marker marker = placemarkMarkers.getMarker(placemark);
            if (marker != null) {
                Bitmap bitmap = MapIconRenderer.getPlacemarkIcon(placemark, activity, layer.isCached() || !useCachedIcons, this);
                if (bitmap != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    // The dp offset becomes pixels and a fraction of the bitmap around the centre;
                    // e.g. offset X 8dp at density 2 on a 64px-wide icon gives 16/64 + 0.5 = 0.75,
                    // and the Y offset is negated, so 8dp gives 0.25.
                    marker.setAnchor(
                            DimensionUtils.dpToPx(placemark.getAnnotationInfo().getCenterOffsetX(), activity) / bitmap.getWidth() + 0.5f,
                            -1f * DimensionUtils.dpToPx(placemark.getAnnotationInfo().getCenterOffsetY(), activity) / bitmap.getHeight() + 0.5f);
                }
            }

            // Removal relies on MapLayerPlacemark.equals, so an equal copy of a reserved placemark
            // also removes it.
            if (reservedPlacemarks.get(layer.getServiceId()) == null)
                reservedPlacemarks.put(layer.getServiceId(), new ArrayList<MapLayerPlacemark>());

            if (placemark.getModelInfo().isReserved()) {
                reservedPlacemarks.get(layer.getServiceId()).add(placemark);
            } else {
                reservedPlacemarks.get(layer.getServiceId()).remove(placemark);
            }
        }
    }

    /**
     * Replaces the stored reserved placemarks for the layer's service and puts them into the
     * matching layer, then refreshes with icon updates if started.
     */
    @Override
    public void onPlacemarksLoaded(MapLayer layer, Object placemarks) {
        if (!(placemarks instanceof List))
            return;

        // put returns the previous list, so those placemarks can be taken out of the layer before
        // the new ones go in.
        List<MapLayerPlacemark> oldPlacemarks = reservedPlacemarks.put(layer.getServiceId(), (List<MapLayerPlacemark>) placemarks);

        for (MapLayer mapLayer : mapLayers) {
            if (mapLayer.equals(layer)) {
                // remove old reservations
                if (oldPlacemarks != null)
                    mapLayer.getPlacemarks().removeAll(oldPlacemarks);

                // removeAll before addAll swaps in the new objects for equal placemarks instead of
                // adding duplicates.
                if (reservedPlacemarks.get(layer.getServiceId()) != null) {
                    mapLayer.getPlacemarks().removeAll(reservedPlacemarks.get(layer.getServiceId()));
                    mapLayer.getPlacemarks().addAll(reservedPlacemarks.get(layer.getServiceId()));
                }
                for (MapLayerPlacemark p : reservedPlacemarks.get(layer.getServiceId())) {
                    // Each marker now points to the new placemark object, so later lookups by
                    // marker see its fresh data.
                    placemarkMarkers.relink(p);
                }
            }
        }
        if (started)
            refreshMarkers(true);
    }

    /**
     * Pools every placemark marker and hides stop markers and overlays while filtering. A null
     * argument shows the overlays again, but stop markers stay hidden until the next stops load.
     */
    public void setFilterPoints(List<LatLng> filterPoints) {
        this.filterPoints = filterPoints;
        clearMarkers();
        if (filterPoints != null && stopMarkers != null) {
            for (Marker marker : stopMarkers.values()) {
                marker.setVisible(false);
            }
        }
        if (layerTileOverlay != null) {
            layerTileOverlay.second.setVisible(filterPoints == null);
        }
        if (stopsTileOverlay != null)
            stopsTileOverlay.setVisible(filterPoints == null);

        // Re-adds markers, which isInFilter now limits to placemarks near the filter points.
        refreshMarkers(false);
    }

    /**
     * Hides and pools markers whose placemark is gone or outside the padded view, optionally
     * redraws the ones inside, then adds markers for placemarks now in view. canUpdate is false on
     * camera moves, which skips the icon, snippet and anchor updates.
     */
    private synchronized void refreshMarkers(boolean canUpdate) {
        if (!started)
            return;

        Iterator<Marker> iterator = placemarkMarkers.getMarkers().iterator();
        LatLngBounds bounds = getVisibleBounds();

        if (bounds == null)
            return;

        // remove markers not in bounds
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            if (marker == null)
                continue;

            MapLayerPlacemark mp = placemarkMarkers.getPlacemark(marker);

            if (mp == null || !bounds.contains(mp.getPosition())) {
                marker.setVisible(false);
                markerPool.add(marker);
                // iterator.remove must come first: the later removeByMarker then finds the
                // placemark entry already gone, so the map is not changed again behind the
                // iterator.
                iterator.remove();
                placemarkMarkers.removeByMarker(marker);
            } else if (canUpdate) {
                // update markers that are in bounds
                boolean visible = marker.isInfoWindowShown();
                MapLayer mapLayer = getLayerById(mp.getParentId());
                PlacemarkActionHandler provider = getProviderFor(mapLayer);

                Bitmap bitmap = MapIconRenderer.getPlacemarkIcon(mp, activity, mapLayer.isCached() || !useCachedIcons, this);
                if (bitmap != null)
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

                marker.setSnippet(getSubtitle(mapLayer, mp));
                // Placemarks the handler does not accept get flat markers.
                marker.setFlat(!provider.acceptsPlacemark(mapLayer, mp));
                if (bitmap != null) {
                    marker.setAnchor(
                            DimensionUtils.dpToPx(mp.getAnnotationInfo().getCenterOffsetX(), activity) / bitmap.getWidth() + 0.5f,
                            DimensionUtils.dpToPx(mp.getAnnotationInfo().getCenterOffsetY(), activity) * -1f / bitmap.getHeight() + 0.5f);
                }

                if (visible)
                    marker.showInfoWindow();
            }
        }
        addMarkersForBounds(bounds);
    }

    /**
     * Returns null only when there is no map; callers treat that as nothing to do.
     */
    private LatLngBounds getVisibleBounds() {
        LatLngBounds bounds;
        if (map != null) {
            LatLngBounds region = map.getProjection().getVisibleRegion().latLngBounds;

            // pad the visible region slightly on every side
            LatLng ne = new LatLng(region.northeast.latitude + 0.004f, region.northeast.longitude + 0.004f);
            LatLng sw = new LatLng(region.southwest.latitude - 0.004f, region.southwest.longitude - 0.004f);

            bounds = new LatLngBounds(sw, ne);
        } else {
            bounds = null;
        }
        return bounds;
    }

    /**
     * Only layers whose annotation zoom level the camera has reached get markers; map is non-null
     * here because a bounds value exists.
     */
    private synchronized void addMarkersForBounds(LatLngBounds cameraBounds) {
        float zoom = map.getCameraPosition().zoom;
        for (MapLayer mapLayer : mapLayers) {
            if (zoom >= mapLayer.getAnnotationZoomLevel()) {
                addLayerMarkers(cameraBounds, mapLayer);
            }
        }
    }

    /**
     * Adds a marker for each placemark of the layer that has none yet, passes the filter and lies
     * in the bounds; null bounds accept every position.
     */
    private void addLayerMarkers(LatLngBounds cameraBounds, MapLayer mapLayer) {
        PlacemarkActionHandler provider = getProviderFor(mapLayer);
        MarkerOptions markerOptions = new MarkerOptions();
        // Pixels per dp, reused for the anchor fractions in the loop.
        float pixelDensity = DimensionUtils.dpToPx(1, activity);
        for (MapLayerPlacemark placemark : mapLayer.getPlacemarks()) {
            if (placemarkMarkers.getMarker(placemark) == null &&
                    isInFilter(placemark) &&
                    (cameraBounds == null || cameraBounds.contains(placemark.getPosition()))) {

                Bitmap bitmap = MapIconRenderer.getPlacemarkIcon(placemark, activity, mapLayer.isCached() || !useCachedIcons, this);
                // No marker is made while the icon is missing; this object is passed to the
                // renderer, and onLoadComplete with a bitmap refreshes markers so the placemark
                // gets another try.
                if (bitmap != null) {
                    float dx = (placemark.getAnnotationInfo().getCenterOffsetX() * pixelDensity) / bitmap.getWidth() + 0.5f;
                    float dy = (placemark.getAnnotationInfo().getCenterOffsetY() * -pixelDensity) / bitmap.getHeight() + 0.5f;

                    // One MarkerOptions is reused; each field is set again before every addMarker.
                    markerOptions.title(placemark.getAnnotationInfo().getTitle())
                            .position(placemark.getPosition())
                            .snippet(getSubtitle(mapLayer, placemark))
                            .flat(!provider.acceptsPlacemark(mapLayer, placemark))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(dx, dy)
                            .zIndex(mapLayer.getId() == 500 ? 500.0f : 0.0f);

                    Marker marker = addMarker(markerOptions);
                    if (marker != null)
                        placemarkMarkers.put(placemark, marker);
                }
            }
        }
    }

    /**
     * Pooled markers keep their old icon and text until addMarker reuses them; stop markers are
     * hidden but not pooled or unlinked.
     */
    private synchronized void clearMarkers() {
        for (Marker marker : placemarkMarkers.getMarkers()) {
            if (marker != null) {
                marker.setVisible(false);
                markerPool.add(marker);
            }
        }
        if (stopMarkers != null) {
            for (Marker marker : stopMarkers.values()) {
                marker.setVisible(false);
            }
        }

        placemarkMarkers.clear();
    }

    /**
     * Takes the oldest pooled marker if any, else creates one on the map; a pooled marker receives
     * the options' icon when set, plus anchor, position, title, snippet and flat, and is made
     * visible. Stop markers come from here too, so the pool is shared.
     */
    private Marker addMarker(MarkerOptions markerOptions) {
        Marker marker;
        if (markerPool.size() == 0) {
            marker = map.addMarker(markerOptions);
        } else {
            // reuse a pooled marker and copy the options onto it
            marker = markerPool.remove(0);
            if (markerOptions.getIcon() != null)
                marker.setIcon(markerOptions.getIcon());
            marker.setAnchor(markerOptions.getAnchorU(), markerOptions.getAnchorV());
            marker.setPosition(markerOptions.getPosition());
            marker.setTitle(markerOptions.getTitle());
            marker.setSnippet(markerOptions.getSnippet());
            marker.setFlat(markerOptions.isFlat());
            marker.setVisible(true);
        }
        return marker;
    }

    /**
     * Creates the stops overlay once, hidden, and starts a stops load. The layer overlay is
     * created, updated or removed depending on isOnlyUber.
     */
    private synchronized void updateOverlays() {
        if (!started) {
            return;
        }

        // stops
        float pixelDensity = DimensionUtils.dpToPx(1, activity);

        if (stopsTileOverlay == null) {
            TransitTileProvider stopsTileProvider = new TransitTileProvider(activity, pixelDensity);
            TileOverlayOptions options = new TileOverlayOptions().tileProvider(stopsTileProvider).visible(false);
            stopsTileOverlay = map.addTileOverlay(options);
            activity.getSupportLoaderManager().restartLoader(R.id.loader_transit_tile_stops, null, this);
        }

        // layers
        if (layerTileOverlay == null) {
            if (!isOnlyUber()) {
                AnnotationTileProvider layerTileProvider = new AnnotationTileProvider(pixelDensity);
                layerTileProvider.updateLayers(mapLayers);
                TileOverlayOptions options = new TileOverlayOptions().tileProvider(layerTileProvider).visible(filterPoints == null);
                TileOverlay overlay = map.addTileOverlay(options);
                layerTileOverlay = new Pair<>(layerTileProvider, overlay);
            }
        } else {
            AnnotationTileProvider provider = layerTileOverlay.first;
            if (!isOnlyUber()) {
                // updateLayers reports whether the drawn layers changed; only then are cached
                // tiles dropped and redrawn.
                if (provider.updateLayers(mapLayers))
                    layerTileOverlay.second.clearTileCache();
            } else {
                layerTileOverlay.second.remove();
                layerTileOverlay = null;
            }
        }
    }

    /**
     * True with no layers, or with exactly one layer whose service id equals the tested string
     * ignoring case.
     */
    private boolean isOnlyUber() {
        return mapLayers.size() == 0 || (mapLayers.size() == 1 && "uber".equalsIgnoreCase(mapLayers.get(0).getServiceId()));
    }

    /**
     * A null or unknown service id falls back to the "__default" menu.
     */
    private PlacemarkActionHandler getProviderFor(MapLayer mapLayer) {
        PlacemarkActionHandler provider = providersByService.get(mapLayer.getServiceId());
        return provider == null ? providersByService.get("__default") : provider;
    }

    /**
     * Cached layers show when they were last updated instead of the placemark's own subtitle, or
     * an empty string if that time is not positive. Times are relative at minute granularity, and
     * absolute once older than three days.
     */
    private String getSubtitle(MapLayer mapLayer, MapLayerPlacemark placemark) {
        String subtitle = placemark.getAnnotationInfo().getSubtitle();

        if (mapLayer.isCached()) {
            if (mapLayer.getLastUpdate() > 0) {
                CharSequence time = DateUtils.getRelativeDateTimeString(activity, mapLayer.getLastUpdate(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 3, DateUtils.FORMAT_ABBREV_RELATIVE);
                subtitle = activity.getString(R.string.last_updated_at, time.toString());
            } else {
                subtitle = "";
            }
        }
        return subtitle;
    }

    /**
     * Triggered when an icon finishes loading; a null bitmap changes nothing, a real one redraws
     * the markers in view.
     */
    @Override
    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
        if (data != null) {
            refreshMarkers(true);
        }
    }

    /**
     * With no filter every placemark passes; with an empty list none does. Otherwise a placemark
     * passes if it is under 200, as measured by DistanceUtils.distanceBetween, from any filter
     * point.
     */
    private boolean isInFilter(MapLayerPlacemark placemark) {
        if (filterPoints != null) {
            float[] results = new float[1];
            for (LatLng latLng : filterPoints) {
                if (DistanceUtils.distanceBetween(latLng, placemark.getPosition(), results) < 200.0f) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private void showStopActions(final Marker marker) {
        new BottomSheet.Builder(activity)
                .sheet(R.menu.layer_stop_actions)
                .title(marker.getTitle())
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stop is rebuilt from the marker's title and position, which
                        // onLoadFinished copies from the Stop.
                        Placemark placemark = new Placemark(marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude);
                        switch (which) {
                            case R.id.connecting_lines:
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("stop", new Stop(placemark));
                                Fragment fragment = new ConnectingLinesScreen();
                                fragment.setArguments(bundle);

                                FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
                                t.replace(R.id.screen, fragment, "screen_connecting_lines");
                                t.addToBackStack("screen_connecting_lines");
                                // commit throws IllegalStateException after the activity has saved
                                // its state; the tap is then dropped.
                                try {
                                    t.commit();
                                } catch (IllegalStateException e) {
                                    // no-op
                                }
                                break;
                            case R.id.directions_to_here:
                                Bundle directions = new Bundle();
                                directions.putSerializable("from", activity.getUserLocation());
                                directions.putSerializable("to", placemark);
                                activity.showRouting(directions);
                                break;
                        }
                    }
                }).build().show();
    }

    /**
     * Linear search; null when no layer has the id.
     */
    public MapLayer getLayerById(int layerId) {
        for (MapLayer layer : mapLayers) {
            if (layer.getId() == layerId)
                return layer;
        }
        return null;
    }

    /**
     * The loader gets the padded bounds and zoom at the time restartLoader is called; id and args
     * are not used.
     */
    @Override
    public Loader<Stop[]> onCreateLoader(int id, Bundle args) {
        LatLngBounds bounds = getVisibleBounds();
        float zoom = this.map.getCameraPosition().zoom;
        return new StopsLoader(activity, bounds, zoom);
    }

    public void addListener(LayersUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LayersUpdatedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stop markers are kept when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Stop[]> stopsLoader) {
    }

    /**
     * Clears the pending flag even when event.layers is null. For each layer: replace the equal
     * old layer, splice in reserved placemarks, keep markers of placemarks still present and pool
     * the rest. Then update overlays unless filtering, redraw markers and notify listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapResponse(MapLayersChanged event) {
        needsSharingRefresh = false;

        if (event.layers != null) {
            for (MapLayer layer : event.layers) {
                // remove works by MapLayer.equals; a layer not seen before sets the counter so the
                // next refreshLayers calls showLayer.
                boolean exists = mapLayers.remove(layer);
                if (!exists)
                    refreshCounter = 10;

                mapLayers.add(layer);

                if (layer.getServiceId() != null && reservedPlacemarks.get(layer.getServiceId()) != null) {
                    // remove old reservations
                    if (reservedPlacemarks.get(layer.getServiceId()) != null)
                        layer.getPlacemarks().removeAll(reservedPlacemarks.get(layer.getServiceId()));

                    layer.getPlacemarks().addAll(reservedPlacemarks.get(layer.getServiceId()));
                }

                // A new list, so removing kept placemarks from it leaves the links intact.
                Collection<MapLayerPlacemark> placemarks = placemarkMarkers.getPlacemarksOfLayer(layer);

                // keep the markers of placemarks still in the response
                for (MapLayerPlacemark placemark : layer.getPlacemarks()) {
                    // Placemarks without a marker get a null link here, which addLayerMarkers
                    // treats as no marker.
                    placemarkMarkers.relink(placemark);
                    placemarks.remove(placemark);
                }

                // remove markers that are no longer valid
                for (MapLayerPlacemark placemark : placemarks) {
                    Marker marker = placemarkMarkers.removeByPlacemark(placemark);
                    if (marker != null) {
                        marker.setVisible(false);
                        markerPool.add(marker);
                    }
                }
            }
            if (filterPoints == null)
                updateOverlays();

            refreshMarkers(true);

            for (LayersUpdatedListener listener : listeners) {
                listener.onLayersUpdated();
            }
        }
    }

    /**
     * Clears both tile caches when the camera stops, so tiles are drawn again for the new view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapTileResponse(CameraIdle event) {
        if (layerTileOverlay != null)
            layerTileOverlay.second.clearTileCache();
        if (stopsTileOverlay != null)
            stopsTileOverlay.clearTileCache();
    }

    /**
     * A null result changes nothing. Stops already known have their marker updated and shown
     * again; new stops get a marker from addMarker with a blank icon and centred anchors. Markers
     * for stops missing from this result are removed from the map rather than pooled.
     */
    @Override
    public void onLoadFinished(Loader<Stop[]> loader, Stop[] stops) {
        if (stops != null) {
            if (stopMarkers == null) {
                stopMarkers = new HashMap<>();
            }

            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(MapIconRenderer.createBlankIcon(activity))
                    .flat(false)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f);

            for (Stop stop : stops) {
                if (stopMarkers.containsKey(stop)) {
                    stopMarkers.get(stop).setTitle(stop.getName());
                    stopMarkers.get(stop).setPosition(stop.getPosition());
                    stopMarkers.get(stop).setVisible(true);
                } else {
                    markerOptions
                            .title(stop.getName())
                            .position(stop.getPosition());
                    Marker marker = addMarker(markerOptions);
                    stopMarkers.put(stop, marker);
                }
            }

            Iterator<Map.Entry<Stop, Marker>> iterator = stopMarkers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Stop, Marker> next = iterator.next();

                boolean contains = false;
                // Each known stop is compared with every loaded stop, so this step grows with the
                // product of the two counts.
                for (Stop stop : stops) {
                    if (next.getKey().equals(stop)) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    next.getValue().remove();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The renderer flag is layer.isCached() || !useCachedIcons, so false sets it for every layer;
     * markers are redrawn at once.
     */
    public void setUseCachedIcons(boolean useCachedIcons) {
        this.useCachedIcons = useCachedIcons;
        refreshMarkers(true);
    }

    /**
     * Both maps change together in every method; lookups rely on the equals and hashCode of
     * placemarks and markers.
     */
    private static class PlacemarkMarkerMap {
        private Map<Marker, MapLayerPlacemark> placemarksByMarker = new HashMap<>();
        private Map<MapLayerPlacemark, Marker> markersByPlacemark = new HashMap<>();

        public void put(MapLayerPlacemark placemark, Marker marker) {
            placemarksByMarker.put(marker, placemark);
            markersByPlacemark.put(placemark, marker);
        }

        public Collection<MapLayerPlacemark> getPlacemarksOfLayer(MapLayer layer) {
            Iterator<MapLayerPlacemark> iterator = placemarksByMarker.values().iterator();
            List<MapLayerPlacemark> placemarks = new ArrayList<>();
            while (iterator.hasNext()) {
                MapLayerPlacemark placemark = iterator.next();
                if (layer.getId() == placemark.getParentId()) {
                    placemarks.add(placemark);
                }
            }
            return placemarks;
        }

        public void clear() {
            placemarksByMarker.clear();
            markersByPlacemark.clear();
        }

        public Marker getMarker(MapLayerPlacemark mapLayerPlacemark) {
            return markersByPlacemark.get(mapLayerPlacemark);
        }

        public MapLayerPlacemark getPlacemark(Marker marker) {
            return placemarksByMarker.get(marker);
        }

        /**
         * Live view of markersByPlacemark; removing through its iterator only drops entries from
         * that map.
         */
        public Collection<Marker> getMarkers() {
            return markersByPlacemark.values();
        }

        /**
         * If an equal placemark already has a marker, both maps now refer to this placemark
         * object; if none does, a null marker is stored for it.
         */
        public void relink(MapLayerPlacemark placemark) {
            Marker marker = markersByPlacemark.get(placemark);
            markersByPlacemark.put(placemark, marker);
            placemarksByMarker.put(marker, placemark);
        }

        public MapLayerPlacemark removeByMarker(Marker marker) {
            MapLayerPlacemark placemark = placemarksByMarker.remove(marker);
            if (placemark != null)
                markersByPlacemark.remove(placemark);
            return placemark;
        }

        public Marker removeByPlacemark(MapLayerPlacemark placemark) {
            Marker marker = markersByPlacemark.remove(placemark);
            if (marker != null)
                placemarksByMarker.remove(marker);
            return marker;
        }
    }

    /**
     * Called after each MapLayersChanged event that carries layers.
     */
    public interface LayersUpdatedListener {
        public void onLayersUpdated();
    }

    public interface SharingLayerListener {
        void onLayerAttached(SharingMapLayer sharingMapLayer);
    }
}
