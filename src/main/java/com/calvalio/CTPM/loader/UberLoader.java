package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one single-leg plan per uber product for a routing request: the ride leaves when the
 * car can pick the user up and lasts as long as the engine estimates the drive.
 */
public class UberLoader extends TransitLoader<TripPlans> {
  private final RoutingRequest request;

  @Override
  public Object getData() {
    return fetchPlans();
  }

  public UberLoader(Context context, RoutingRequest request) {
    // Set to alwaysReload because pickup waits and drive times go stale, so every start asks
    // again.
    super(context, true);
    this.request = request;
  }

  public TripPlans fetchPlans() {
    List<TripPlan> plans = new ArrayList<>();
    if (request != null && request.isValid()) {
      // The instance is not used; the call only runs before the native methods below.
      TransitLib.getInstance(getContext());
      Placemark start = request.getStart(), end = request.getEnd();
      NearbyUber uber = getUberProducts(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
      if (uber != null && uber.getDirections() != null) {
        // A ride requested for later leaves at that time; otherwise it leaves now.
        long now = System.currentTimeMillis();
        // Arrive-by requests and requests without a date leave now.
        long requestedTime = !request.isArriveBy() && request.getDate() != null ? request.getDate().getTime() : now;
        // A requested time in the past leaves now: 10:00 requested at 10:15 gives 10:15.
        long baseTime = Math.max(now, requestedTime);
        List<RouteDirection> products = uber.getDirections();
        // A skipped product keeps its position, so i stays the product's index in the shared list.
        for (int i = 0; i < products.size(); i++) {
          RouteDirection product = products.get(i);
          if (product == null) {
            continue;
          }
          long duration = getUberTripDuration(start.getLatitude(), start.getLongitude(), end.getLatitude(),
              end.getLongitude(), product.getProductId());
          // A product the engine cannot time is not offered.
          if (duration < 0) {
            continue;
          }
          // Each plan gets its own copy of the uber, showing its product as the current one.
          NearbyUber productUber = new NearbyUber();
          // All plans share the same products list; only the current index differs.
          productUber.setDirections(products);
          productUber.setCurrentDirectionIndex(i);
          // Example: minutes "4" puts the departure 240000 ms after baseTime.
          long departure = baseTime + pickupMinutes(product) * 60 * 1000L;
          Leg leg = new Leg(departure, duration, start, end, Leg.Type.TRANSIT.ordinal(), productUber);
          plans.add(new TripPlan(new Leg[]{leg}, request));
        }
      }
    }
    // An invalid request or a missing uber gives an empty array, never null.
    return new TripPlans(0, plans.toArray(new TripPlan[plans.size()]));
  }

  /**
   * The pickup wait of a product in whole minutes: "&lt;1" and the like count as 0, and a missing
   * value ("-") as 0 too.
   */
  private static int pickupMinutes(RouteDirection product) {
    String minutes = product.getMinutes();
    // "<1" counts as 0, "-" fails to parse and counts as 0, and "4.7" gives 4.
    if (minutes == null || minutes.indexOf('<') != -1) {
      return 0;
    }
    try {
      return (int) Math.floor(Double.parseDouble(minutes));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * The uber available at the start, one direction per product; each direction's minutes are the
   * pickup wait. Null when uber does not serve the place.
   */
  private native NearbyUber getUberProducts(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude);

  /**
   * The driving time of a product from start to end, in seconds; -1 when unknown.
   */
  private native long getUberTripDuration(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String productId);
}
