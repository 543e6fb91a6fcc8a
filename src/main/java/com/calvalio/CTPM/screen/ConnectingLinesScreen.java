/*
 * Nearby-lines screen titled with the connecting-lines string that brackets its attachment with a
 * loader context push and pop. On detach it also passes any location held in the trip options to
 * the shared transit library.
 */
package com.calvalio.CTPM.screen;

import android.content.Context;
import android.location.Location;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.NearbyRouteLoader;

public class ConnectingLinesScreen extends NearbyScreen {

    public ConnectingLinesScreen() {
        super(R.string.connecting_lines);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Balanced by popContext in onDetach(); both must stay paired.
        NearbyRouteLoader.pushContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        NearbyRouteLoader.popContext();

        // Runs after the pop, so the shared library receives the trip's location once this
        // screen's loader context is gone; updateLocation is only called when a location exists.
        Location location = super.getTripOptions().getLocation();
        if (location != null) {
            TransitLib.getInstance(super.getActivity()).updateLocation(location, false);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public int getLoaderId(boolean update) {
        // The same loader id is returned whether or not update is set.
        return R.id.loader_connecting_lines;
    }
}
