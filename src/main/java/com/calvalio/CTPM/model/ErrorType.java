package com.calvalio.CTPM.model;

import com.calvalio.CTPM.R;

/**
 * Why a nearby search or a trip plan produced nothing. The native side reports these by position
 * (see NearbyResult), so the order must match the native error codes. Each error names the title
 * and message strings it is shown with; -1 means it has none.
 */
public enum ErrorType {
    /**
     * A message given by the caller, with no text of its own.
     */
    MESSAGE(-1, -1),
    /**
     * Adding a constant anywhere but the end shifts the code of every constant after it.
     */
    NO_NEARBY_LINES(R.string.no_nearby_lines, R.string.alert_no_nearby_lines_message),
    /**
     * Title only; callers must check for -1 before loading the message.
     */
    REGION_IN_FLAGSHIP(R.string.region_in_flagship, -1),
    REGION_UNSUPPORTED(R.string.unsupported_region, R.string.alert_unsupported_region_message),
    NO_INTERNET(R.string.no_internet, R.string.alert_connection_error_message),
    /**
     * The message takes the app name.
     */
    NO_OFFLINE_DATA_ERROR(R.string.offline_error, R.string.alert_no_offline_data_message),
    SERVER_ERROR(R.string.server_error, R.string.alert_server_error_message),
    /**
     * The message takes the app name.
     */
    TIMEOUT(R.string.connection_timed_out, R.string.alert_connection_timed_out_message),
    UNKNOWN_ERROR(R.string.unknown_error, R.string.alert_unknown_error_message),
    /**
     * These two share a message and differ only in title.
     */
    DIRECTION_NO_SERVICE(R.string.no_service, R.string.alert_directions_not_available_message),
    DIRECTION_UNAVAILABLE(R.string.no_trips_found, R.string.alert_directions_not_available_message),
    /**
     * Same title as DIRECTION_UNAVAILABLE, with its own message.
     */
    TRIP_PLANNER_SPLIT_GRAPH(R.string.no_trips_found, R.string.alert_directions_unsupported_split_graph_trip_message),
    TRIP_PLANNER_UNAVAILABLE(R.string.trip_planner_unavailable, R.string.alert_trip_planner_unavailable_message);

    private final int titleId;
    private final int messageId;

    ErrorType(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getMessageId() {
        return messageId;
    }
}
