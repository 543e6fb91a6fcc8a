/*
 * Attaches a map to the activity's R.id.map container, either by asking an inline MapView for it
 * or by hosting a SupportMapFragment there, and receives it in onMapReady. Once the map is ready,
 * the instance registers itself for the map's camera callbacks, styles the map and posts
 * CameraStarted. After that, each camera callback turns straight into an EventBus post, so
 * subscribers follow the camera without holding the map.
 */
package com.calvalio.CTPM.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.CameraEvents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;

import org.greenrobot.eventbus.EventBus;

/**
 * Sets up the activity's map in its R.id.map container and reports the camera on the EventBus:
 * CameraStarted once the map is ready, MapTypeChanged with the reason (1 = gesture) when a move
 * starts, ZoomChanged while it moves and CameraMoved with the position when it stops.
 */
public class MapInitializer implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {
    /**
     * The tag lets a recreated activity find the fragment the fragment manager restored, instead
     * of stacking a second map fragment in the container.
     */
    private static final String MAP_FRAGMENT_TAG = "map_fragment";

    private final TransitActivity activity;
    private GoogleMap map;

    public MapInitializer(TransitActivity activity) {
        this.activity = activity;
        View container = activity.findViewById(R.id.map);
        // A MapView in the layout supplies the map itself, and any other ViewGroup hosts a
        // fragment. For any other view, or no view, no map is requested and getMap keeps returning
        // null.
        if (container instanceof MapView) {
            ((MapView) container).getMapAsync(this);
        } else if (container instanceof ViewGroup) {
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = manager.findFragmentByTag(MAP_FRAGMENT_TAG);
            SupportMapFragment mapFragment;
            if (fragment instanceof SupportMapFragment) {
                mapFragment = (SupportMapFragment) fragment;
            } else {
                mapFragment = SupportMapFragment.newInstance();
                // commitNow applies the replace at once, so the fragment is already in the
                // container when the constructor returns.
                manager.beginTransaction().replace(R.id.map, mapFragment, MAP_FRAGMENT_TAG).commitNow();
            }
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The map, null until it is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map that arrives after the activity began finishing is dropped. The field stays null,
        // no listeners are set and no CameraStarted is posted.
        if (activity.isFinishing()) {
            return;
        }
        map = googleMap;
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style));
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        // The false argument means no permission prompt is shown. Without the permission, the
        // my-location layer simply stays off.
        if (LocationTracker.checkPermission(activity, false)) {
            map.setMyLocationEnabled(true);
        }
        EventBus.getDefault().post(new CameraEvents.CameraStarted());
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        EventBus.getDefault().post(new CameraEvents.MapTypeChanged(reason));
    }

    @Override
    public void onCameraMove() {
        if (map != null) {
            EventBus.getDefault().post(new CameraEvents.ZoomChanged(map.getCameraPosition().zoom));
        }
    }

    @Override
    public void onCameraIdle() {
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            EventBus.getDefault().post(new CameraEvents.CameraMoved(position));
        }
    }
}
