/*
 * Builds trip plans in one of four modes, and the constructor used picks the mode. A route
 * selection yields a single trip. An existing plan yields similar trips. An update re-plans
 * through native code. Otherwise a routing request is planned between two placemarks. fetchPlans
 * checks these modes in that fixed order.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.event.RidingEvents.RouteSelection;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;

import java.util.Calendar;
import java.util.Date;

public class TripPlanLoader extends TransitLoader {
  private RoutingRequest request;
  private RouteSelection routeSchedule;
  private TripPlan existingPlan;
  private boolean showAlternatives, isUpdate, useDepartureTime;

  @Override
  public Object getData() {
    return fetchPlans();
  }

  /**
   * Plans between two placemarks for today at 08:00:00, as a departure time. useDepartureTime is
   * true only in this constructor.
   */
  public TripPlanLoader(Context context, Placemark startPlacemark, Placemark endPlacemark) {
    super(context, true);
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 8);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    this.request = new RoutingRequest();
    request.setStart(startPlacemark);
    request.setEnd(endPlacemark);
    request.setDate(calendar.getTime());
    showAlternatives = false;
    isUpdate = false;
    useDepartureTime = true;
  }

  public TripPlanLoader(Context context, RoutingRequest request, boolean showAlternatives, boolean isUpdate) {
    super(context, true);
    this.request = request;
    this.showAlternatives = showAlternatives;
    this.isUpdate = isUpdate;
    // Here the request's own arrive-by or depart-by choice decides the time that is used.
    useDepartureTime = false;
  }

  /**
   * The request is left null and the booleans stay false. This is safe because fetchPlans returns
   * before reaching them.
   */
  public TripPlanLoader(Context context, TripPlan existingPlan) {
    super(context, true);
    this.existingPlan = existingPlan;
  }

  public TripPlanLoader(Context context, RouteSelection routeSchedule) {
    super(context, true);
    this.routeSchedule = routeSchedule;
  }

  public TripPlans fetchPlans() {
    TripPlans result;
    // A route selection takes priority over every other mode. It yields one trip, for the schedule
    // item when one is given and for the route alone otherwise.
    if (routeSchedule != null) {
      NearbyRoute route = routeSchedule.route;
      ScheduleItem scheduleItem = routeSchedule.scheduleItem;
      if (scheduleItem != null) {
        result = new TripPlans(0, new TripPlan[]{
          getTripForSchedule(route, scheduleItem)
        });
      } else {
        result = new TripPlans(0, new TripPlan[]{
          getTripForRoute(route)
        });
      }
    } else if (existingPlan != null) {
      return new TripPlans(0, getSimilarTrips(existingPlan._ref));
    } else if (isUpdate) {
      result = updatePlan();
    } else {
      result = planFromRequest(request, showAlternatives);
    }
    return result;
  }

  private TripPlans planFromRequest(RoutingRequest request, boolean showAlternatives) {
    Date arriveBy = null;
    Date departBy = null;
    // Only one of the two times is set, and the other stays null.
    if (request.isArriveBy()) {
      arriveBy = request.getDate();
    } else {
      departBy = request.getDate();
    }
    return planBetween(request.getStart(), request.getEnd(), arriveBy, departBy, showAlternatives);
  }

  private TripPlans planBetween(Placemark start, Placemark end, Date arriveBy, Date departBy, boolean showAlternatives) {
    // Converts milliseconds to whole seconds, and uses -1 for an absent time. A Date of 1500 ms
    // becomes 1.
    long arriveBy_t = arriveBy != null ? arriveBy.getTime() / 1000 : -1;
    long departBy_t = departBy != null ? departBy.getTime() / 1000 : -1;

    String startName = start.getName(), endName = end.getName();
    // Placemarks of type CALENDAR are sent by address, and all others by name.
    String fromAddress = start.getLocationType() == Placemark.LocationType.CALENDAR ? start.getAddress() : startName,
      toAddress = end.getLocationType() == Placemark.LocationType.CALENDAR ? end.getAddress() : endName;

    return plan(start.getLatitude(), start.getLongitude(), fromAddress,
      end.getLatitude(), end.getLongitude(), toAddress,
      arriveBy_t, departBy_t, showAlternatives, useDepartureTime);
  }

  private native TripPlans plan(double fromLatitude, double fromLongitude, String fromAddress, double toLatitude, double toLongitude, String toAddress, long arriveBy_t, long departBy_t, boolean showAlternatives, boolean useDepartureTime);

  private native TripPlans updatePlan();

  private native TripPlan[] getSimilarTrips(long ref);

  public static TripPlan getTripForRoute(NearbyRoute route) {
    // A schedule reference of 0 stands for the route with no schedule item.
    return getRouteTrip(route.get_ref(), 0);
  }

  public static TripPlan getTripForSchedule(NearbyRoute route, ScheduleItem scheduleItem) {
    return getRouteTrip(route.get_ref(), scheduleItem.get_ref());
  }

  private static native TripPlan getRouteTrip(long routeRef, long scheduleRef);
}
