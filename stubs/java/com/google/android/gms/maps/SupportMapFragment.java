// Stand-in for Google Play services Maps: com.google.android.gms.maps.SupportMapFragment (not served by any registry).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment whose view is a {@link MapView}; getMapAsync hands over its map.
 */
public class SupportMapFragment extends Fragment {
    private MapView mapView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getOrCreateMapView(inflater.getContext());
    }

    /** Hands the map to the callback on the main looper; the fragment must be attached. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getContext() == null) {
            throw new IllegalStateException("getMapAsync() must be called once the fragment is attached");
        }
        getOrCreateMapView(getContext()).getMapAsync(callback);
    }

    private MapView getOrCreateMapView(android.content.Context context) {
        if (mapView == null) {
            mapView = new MapView(context);
        }
        return mapView;
    }
}
