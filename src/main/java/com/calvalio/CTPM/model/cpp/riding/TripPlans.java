/*
 * Wraps the plans from one routing query with an Error picked by an integer code. The code indexes
 * Error's declaration order, so reordering the constants changes what each code means.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.resources.AppResources.Strings;

import java.io.Serializable;

public class TripPlans implements Serializable {
    private static final long serialVersionUID = -4139062427030981717L;

    public TripPlan[] tripPlans;
    public Error error = Error.None;

    public TripPlans(int errorCode, TripPlan[] tripPlans) {
        // Codes 0–4 map directly: 3 gives NoResults. Any other code keeps None, unless the array
        // is empty, in which case it becomes NoResults.
        if (errorCode >= 0 && errorCode < Error.values().length) {
            error = Error.values()[errorCode];
        } else if (tripPlans.length == 0) {
            error = Error.NoResults;
        }

        this.tripPlans = tripPlans;
    }

    public enum Error {
        /**
         * None uses 0 for both resource ids.
         */
        None(0, 0),
        SplitGraph(Strings.no_trips_found, Strings.alert_directions_unsupported_split_graph_trip_message),
        NoServiceOnThatDay(Strings.no_service, Strings.alert_directions_not_available_message),
        NoResults(Strings.no_trips_found, Strings.alert_directions_not_available_message),
        ServerUnavailable(Strings.trip_planner_unavailable, Strings.alert_trip_planner_unavailable_message);

        public int titleRes;
        public int messageRes;

        Error(int titleRes, int messageRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }
    }
}
