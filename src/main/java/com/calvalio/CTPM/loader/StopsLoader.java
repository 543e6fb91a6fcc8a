package com.calvalio.CTPM.loader;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Stop;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Loads the stops inside a map region through native code; the zoom decides how many stops the
 * engine returns.
 */
public class StopsLoader extends TransitLoader<Stop[]> {
  private final LatLngBounds bounds;
  private final float zoom;

  @Override
  public Object getData() {
    return fetchStops();
  }

  public StopsLoader(TransitActivity activity, LatLngBounds bounds, float zoom) {
    super(activity);
    this.bounds = bounds;
    this.zoom = zoom;
  }

  /**
   * A null result keeps nothing, so each start tries again.
   */
  public Stop[] fetchStops() {
    // Without a visible region there is nothing to load.
    if (bounds == null) {
      return null;
    }
    // The arguments go west, east, south, north: the longitudes first, then the latitudes.
    return TransitLib.getInstance(getContext()).getTileStops(bounds.southwest.longitude, bounds.northeast.longitude,
        bounds.southwest.latitude, bounds.northeast.latitude, zoom);
  }
}
