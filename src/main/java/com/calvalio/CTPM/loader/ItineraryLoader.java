/*
 * A loader that fetches map itineraries for a nearby route, with an optional schedule item,
 * through native calls. It also exposes static calls that start and stop vehicle location updates
 * for a route.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapItinerary;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ScheduleItem;

public class ItineraryLoader extends TransitLoader<MapItinerary[]> {
  private NearbyRoute route;
  private ScheduleItem scheduleItem;

  @Override
  public Object getData() {
    return fetchItineraries();
  }

  public ItineraryLoader(Context context, NearbyRoute route, ScheduleItem scheduleItem) {
    super(context, true);
    this.route = route;
    this.scheduleItem = scheduleItem;
  }

  public MapItinerary[] fetchItineraries() {
    // Called only for its side effect: it ensures the TransitLib singleton exists before the
    // native call runs. The return value is discarded.
    TransitLib.getInstance(getContext());
    // A schedule reference of 0 is passed when there is no schedule item.
    long scheduleRef = 0;
    if (scheduleItem != null) {
      scheduleRef = scheduleItem.get_ref();
    }
    return loadItineraries(route.get_ref(), scheduleRef, route.get_recipeRef());
  }

  public static void startVehicleLocationUpdates(NearbyRoute route, ScheduleItem scheduleItem) {
    long scheduleRef = 0;
    if (scheduleItem != null) {
      scheduleRef = scheduleItem.get_ref();
    }
    startVehicleLocationUpdate(route.get_ref(), scheduleRef, route.get_recipeRef());
  }

  /**
   * Stopping needs only the route and recipe references, with no schedule reference.
   */
  public static void stopVehicleLocationUpdates(NearbyRoute route) {
    stopVehicleLocationUpdate(route.get_ref(), route.get_recipeRef());
  }

  private static native MapItinerary[] loadItineraries(long routeRef, long scheduleRef, long recipeRef);

  private static native void startVehicleLocationUpdate(long routeRef, long scheduleRef, long recipeRef);

  private static native void stopVehicleLocationUpdate(long routeRef, long recipeRef);
}
