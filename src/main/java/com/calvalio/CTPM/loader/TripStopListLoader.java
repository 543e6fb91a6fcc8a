/*
 * Loads the stops of a trip plan through native code and links them to the user's saved favorites.
 * Each favorite goes to the nearest stop within 750 distance units, the first stop is cleared of
 * any favorite, and every stop that still holds a favorite gets a walk time to it. Stops come back
 * unchanged when the native list or the favorites list is null.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.util.DistanceUtils;

import java.util.HashMap;
import java.util.Map;

public class TripStopListLoader extends TransitLoader<Stop[]> {
  private final TripPlan tripPlan;

  @Override
  public Object getData() {
    return fetchStopList();
  }

  public TripStopListLoader(Context context, final TripPlan tripPlan) {
    super(context);
    this.tripPlan = tripPlan;
  }

  public Stop[] fetchStopList() {
    Stop[] stops = getStopList(tripPlan._ref);
    if (stops != null) {
      TransitLib transitLib = TransitLib.getInstance(getContext());
      Placemark[] placemarks = transitLib.getDefaultSearchHistory().getFavorites();
      if (placemarks != null) {
        // Measured in the units that DistanceUtils.distanceBetween returns.
        final double distThreshold = 750;
        Map<Placemark, Pair<Stop, Double>> bestStops = new HashMap<>();
        for (Stop stop : stops) {
          for (Placemark placemark : placemarks) {
            double dist = DistanceUtils.distanceBetween(stop.getPosition(), placemark.getLatLng());

            if (dist < distThreshold) {
              // A favorite moves to a closer stop when one appears. Say favorite F has stop A at
              // 600 and stop B at 400: A gets F first, then B takes it, and A is cleared.
              if (!bestStops.containsKey(placemark) || dist < bestStops.get(placemark).second) {
                stop.setFavorite(placemark);

                // put returns the earlier best pair, and that stop then loses its favorite.
                Pair<Stop, Double> currentBest = bestStops.put(placemark, new Pair<>(stop, dist));
                if (currentBest != null) {
                  currentBest.first.setFavorite(null);
                }
              }
            }
          }
        }
        if (stops.length > 0) {
          // The first stop never keeps a favorite, even when it is the closest.
          stops[0].setFavorite(null);
        }
        for (Stop stop : stops) {
          if (stop.getFavorite() != null) {
            // The native walk time is divided by 60 before it is stored.
            stop.setWalkTimeToFavorite(walkTimeBetween(stop.getPosition(), stop.getFavorite().getLatLng()) / 60);
          }
        }
      }
    }
    return stops;
  }

  private double walkTimeBetween(LatLng fromPosition, LatLng toPosition) {
    return getWalkTime(fromPosition.latitude, fromPosition.longitude, toPosition.latitude, toPosition.longitude);
  }

  private native double getWalkTime(double fLatitude, double fLongitude, double tLatitude, double tLongitude);

  private native Stop[] getStopList(long ref);
}
