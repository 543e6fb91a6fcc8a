package com.calvalio.CTPM.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.Loader;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvalio.CTPM.model.cpp.VehicleLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one map marker per vehicle of a route: markers of vehicles seen again move to the new
 * position, new vehicles get a marker, and markers of vehicles no longer reported are removed.
 * Each marker carries its VehicleLocation as tag. Vehicles are hidden when the map is zoomed out
 * too far for them to be told apart.
 */
public final class VehicleMarkerManager {
    /**
     * Below this zoom the vehicle markers are hidden.
     */
    private static final float MIN_VISIBLE_ZOOM = 10f;
    /**
     * Draws vehicles above markers with a lower z-index, such as stops added with the default.
     */
    private static final float VEHICLE_Z_INDEX = 300f;

    private final Context context;
    private final GoogleMap map;
    /**
     * Keyed by keyOf, so one marker per vehicle across updates.
     */
    private final Map<String, Marker> markers = new HashMap<>();
    /**
     * Icon for each look of vehicle: line image, colour and source of the position.
     */
    private final Map<String, BitmapDescriptor> icons = new HashMap<>();
    private boolean visible = true;

    public VehicleMarkerManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        if (map != null) {
            // Visibility starts from the camera at construction. Later zoom changes only reach it
            // through onCameraChanged.
            visible = map.getCameraPosition().zoom >= MIN_VISIBLE_ZOOM;
        }
    }

    public void updateVehicles(VehicleLocation[] vehicles) {
        // A null array leaves the markers as they are, while an empty array removes them all.
        if (map == null || vehicles == null) {
            return;
        }

        Set<String> seen = new HashSet<>();
        for (VehicleLocation vehicle : vehicles) {
            // Skipped vehicles are not marked as seen, so an existing marker for them is removed
            // in this update.
            if (vehicle == null || vehicle.position == null) {
                continue;
            }
            String key = keyOf(vehicle);
            // Two entries with the same key share one marker, and the last one sets its position,
            // tag and icon.
            seen.add(key);

            Marker marker = markers.get(key);
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                        .position(vehicle.position)
                        .anchor(0.5f, 0.5f)
                        .zIndex(VEHICLE_Z_INDEX)
                        .visible(visible));
                markers.put(key, marker);
            } else {
                marker.setPosition(vehicle.position);
            }
            // The tag is replaced on every update, so whoever reads it sees the latest
            // VehicleLocation.
            marker.setTag(vehicle);
            applyIcon(marker, vehicle);
        }

        // Removal waits until every vehicle of this update is in seen.
        Iterator<Map.Entry<String, Marker>> iterator = markers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Marker> entry = iterator.next();
            if (!seen.contains(entry.getKey())) {
                entry.getValue().remove();
                iterator.remove();
            }
        }
    }

    public void onCameraChanged(CameraPosition position) {
        boolean show = position.zoom >= MIN_VISIBLE_ZOOM;
        // Markers are touched only when the zoom crosses the threshold. For example, 9.5 to 10
        // shows them, while 12 to 11 changes nothing.
        if (show != visible) {
            visible = show;
            for (Marker marker : markers.values()) {
                marker.setVisible(show);
            }
        }
    }

    public void clear() {
        for (Marker marker : markers.values()) {
            marker.remove();
        }
        // The icon cache is kept, so vehicles seen again reuse their icons.
        markers.clear();
    }

    private static String keyOf(VehicleLocation vehicle) {
        // vehicleId wins when non-empty; otherwise id is the key.
        return !NumberFormatUtils.isEmpty(vehicle.vehicleId) ? vehicle.vehicleId : vehicle.id;
    }

    /**
     * Uses the cached icon, or loads the line image and draws the icon; a marker that is gone or
     * shows another vehicle by the time the image arrives is left alone.
     */
    private void applyIcon(final Marker marker, final VehicleLocation vehicle) {
        // Vehicles with the same label, colour and sourceType share one icon.
        final String iconKey = vehicle.label + "|" + vehicle.color + "|" + vehicle.sourceType;
        BitmapDescriptor icon = icons.get(iconKey);
        if (icon != null) {
            marker.setIcon(icon);
            return;
        }

        // Without a label the icon is drawn at once, without a line image.
        if (NumberFormatUtils.isEmpty(vehicle.label)) {
            setIcon(marker, vehicle, iconKey, null);
            return;
        }

        // Completes later. By then the marker may have been removed or the vehicle's key may map
        // to another marker.
        RouteImageUtility.loadImage(context, vehicle.label, RouteImageUtility.RouteImageType.OTHER, false, 1f, new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                Drawable lineIcon = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
                setIcon(marker, vehicle, iconKey, lineIcon);
            }
        });
    }

    private void setIcon(Marker marker, VehicleLocation vehicle, String iconKey, Drawable lineIcon) {
        // Checked again because two loads for the same look may both complete. The second reuses
        // the first's icon.
        BitmapDescriptor icon = icons.get(iconKey);
        if (icon == null) {
            Bitmap bitmap = MapIconRenderer.createVehicleIcon(lineIcon, vehicle.color, vehicle.sourceType, context);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(iconKey, icon);
        }
        // An identity check. A removed marker is no longer in markers, so its icon is left alone.
        if (markers.get(keyOf(vehicle)) == marker) {
            marker.setIcon(icon);
        }
    }
}
