/*
 * Places route shield icons as markers along polylines on a GoogleMap. updateShields rebuilds
 * every marker when the zoom changes or none exist. Each shield's icon is built once, from images
 * fetched by RouteImageUtility.loadShieldImages and rendered by MapIconRenderer, and is then
 * reused from shieldMarkers. addShieldMarkers decodes a polyline, spaces points along it according
 * to the visible span and adds one marker per point, and markers keeps them all so clearMarkers
 * can remove them.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.Loader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.riding.PolylineViewModel;
import com.calvalio.CTPM.model.cpp.riding.ShieldViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShieldOverlayManager {


    private Context context;
    private GoogleMap map;
    private List<Marker> markers;
    /**
     * Shield model -> icon map
     */
    private Map<ShieldViewModel, BitmapDescriptor> shieldMarkers;
    /**
     * Service -> icon map
     */
    private Map<NearbyService, BitmapDescriptor> serviceMarkers;

    private int shieldSize;
    /**
     * -1 never equals a camera zoom, so the first update always rebuilds.
     */
    private float lastZoom = -1;

    public ShieldOverlayManager(GoogleMap map, Context context) {
        this.map = map;
        this.context = context;
        serviceMarkers = new HashMap<>();
        shieldMarkers = new HashMap<>();
        markers = new ArrayList<>();
        shieldSize = context.getResources().getDimensionPixelSize(R.dimen.shield_size);
    }

    /**
     * Removes the markers from the map but keeps the cached icons, so a rebuild does not reload
     * images.
     */
    public void clearMarkers() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    public void updateShields(PolylineViewModel[] polylines, CameraPosition currentCamera) {
        // Panning at the same zoom keeps the existing markers; only a zoom change or an empty
        // marker list triggers a rebuild.
        if ((currentCamera.zoom != lastZoom || markers.size() <= 0)) {
            clearMarkers();
            lastZoom = currentCamera.zoom;

            for (final PolylineViewModel model : polylines) {
                if (model.shield != null && map != null) {
                    BitmapDescriptor image = shieldMarkers.get(model.shield);

                    // With a cached icon the markers are added at once; otherwise they appear when
                    // the asynchronous load returns.
                    if (image != null) {
                        addShieldMarkers(model);
                    } else {
                        RouteImageUtility.loadShieldImages(context, model.shield, RouteImageUtility.RouteImageType.PLANNER, 1f, new Loader.OnLoadCompleteListener<List<Bitmap>>() {
                            @Override
                            public void onLoadComplete(Loader<List<Bitmap>> loader, List<Bitmap> data) {
                                if (data != null) {
                                    BitmapDescriptor image = MapIconRenderer.createBitmapShieldFromModel(data, model.shield, shieldSize, context);
                                    shieldMarkers.put(model.shield, image);
                                    addShieldMarkers(model);
                                } else {
                                    // Null means loadShieldImages found no image to load, so the
                                    // icon is drawn from the model alone.
                                    BitmapDescriptor image = MapIconRenderer.createShieldIcon(model.shield, shieldSize, context);
                                    shieldMarkers.put(model.shield, image);
                                    addShieldMarkers(model);
                                }

                            }

                        });
                    }
                }
            }
        }
    }

    private void addShieldMarkers(PolylineViewModel model) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // Taken as the latitude span of the visible region; a larger span (zoomed out) means fewer
        // shields per line.
        double widthInDegrees = bounds.northeast.latitude - bounds.southwest.latitude;

        List<LatLng> decodedPolyline = PolylineDecoder.decode(model.shape);
        final List<LatLng> shieldPoints = spacePoints(decodedPolyline, widthInDegrees);

        // One MarkerOptions is reused: addMarker reads its fields at each call, so every marker
        // gets the position set just before it.
        MarkerOptions options = new MarkerOptions()
                .icon(shieldMarkers.get(model.shield))
                .anchor(0.5f, 0.5f)
                .zIndex(200f);

        for (LatLng position : shieldPoints) {
            markers.add(map.addMarker(options.position(position)));
        }
    }

    /**
     * Works in two passes: the first sums segment lengths, and the second walks the line again and
     * places a point each time the running distance passes the next shield mark.
     */
    private List<LatLng> spacePoints(List<LatLng> points, double widthInDegrees) {
        final float[] distanceBetweenCache = new float[1];

        //figure out how long the whole line is
        float distance = 0f;
        LatLng lastPoint = null;
        for (LatLng nextPoint : points) {
            if (lastPoint != null) {
                distance += DistanceUtils.distanceBetween(nextPoint, lastPoint, distanceBetweenCache);
            }
            lastPoint = nextPoint;
        }

        //scale the shield count with the line length relative to the visible span, at least one
        int shieldCount = (int)Math.max(distance / 50000f / widthInDegrees, 1);
        shieldCount = Math.min(shieldCount, 20); //no more than 20 shields

        // Dividing by count + 1 keeps shields off the endpoints. For example, a 200,000 m line
        // with a 2 degree span gives 200000 / 50000 / 2 = 2 shields and an interval of 66,667 m,
        // placed at 66,667 m and 133,333 m. A line with fewer than two points yields no points.
        float interval = distance / (shieldCount + 1);
        float currentDistance = 0;
        float nextShield = interval;
        lastPoint = null;
        int shieldsAdded = 0;

        final List<LatLng> shieldPoints = new java.util.ArrayList<LatLng>(shieldCount);

        for (LatLng nextPoint : points)
        {
            if (lastPoint != null)
            {
                float distanceToNext = DistanceUtils.distanceBetween(nextPoint, lastPoint, distanceBetweenCache);
                currentDistance += distanceToNext;

                //while we go past the next shield, make a shield point and walk it on further out to the polyline
                while (currentDistance > nextShield && shieldsAdded < shieldCount)
                {
                    // A distance in meters from lastPoint, not a fraction.
                    float distanceFromLast = distanceToNext - (currentDistance - nextShield);

                    // Converts the metre offset into a fraction of this segment: a 1,000 m segment
                    // overshot by 300 m gives 700 m, which is fraction 0.7. The loop can place
                    // several shields in one long segment.
                    LatLng intermediate = interpolateByDistance(lastPoint, nextPoint, distanceFromLast, distanceBetweenCache);
                    shieldPoints.add(intermediate);
                    nextShield += interval;
                    shieldsAdded++;
                }
            }

            lastPoint = nextPoint;
        }

        return shieldPoints;
    }

    /**
     * Turns a distance along origin to destination into a fraction of the segment's length, then
     * interpolates.
     */
    public static LatLng interpolateByDistance(LatLng origin, LatLng destination, float distFromOrigin, float[] distanceBetweenCache) {
        float distance = DistanceUtils.distanceBetween(origin, destination, distanceBetweenCache);
        double fraction = distFromOrigin / distance;
        return interpolate(origin, destination, fraction);
    }

    /**
     * Blends latitude and longitude linearly, not along the earth's surface; fraction 0.5 gives
     * the midpoint of the coordinates. The deltas pass through float.
     */
    public static LatLng interpolate(LatLng origin, LatLng destination, double fraction) {
        float lat = -1f * (float)(origin.latitude - destination.latitude);
        float lon = -1f * (float)(origin.longitude - destination.longitude);
        LatLng pos = new LatLng(origin.latitude + (lat * fraction), origin.longitude + (lon * fraction));
        return pos;
    }
}
