/*
 * Describes an error to show on a wearable, carrying a coarse error type, free-form info and a
 * path. It can be built from a broader ErrorType, which is folded into the smaller
 * WearableErrorType set. It can also be rebuilt from the JSON that toJSON produces, so the error
 * can travel as JSON and be restored. Each type resolves to a string resource holding the message
 * shown to the user.
 */
package com.calvalio.CTPM.model;

import com.calvalio.shared.R;

import java.io.Serializable;

import lombok.Data;

import org.json.JSONException;
import org.json.JSONObject;

@Data
public class WearableError implements Serializable {

    private static final long serialVersionUID = -7966652876802317366L;

    private WearableErrorType wearableErrorType;
    private String errorInfo;
    private String errorPath;

    /**
     * Types travel as ordinals in JSON, so both ends must share this constant order; appending new
     * constants is the only change that keeps older ordinals valid.
     */
    public enum WearableErrorType {
        NO_INTERNET {
            @Override
            public int getMessageId() {
                return R.string.wearable_no_internet;
            }
        },
        SERVER_ERROR {
            @Override
            public int getMessageId() {
                return R.string.wearable_server_error;
            }
        },
        LOCATION_UNAVAILABLE {
            @Override
            public int getMessageId() {
                return R.string.watch_location_not_found;
            }
        },
        HOME_NOT_FOUND {
            @Override
            public int getMessageId() {
                return R.string.watch_take_me_home_error;
            }
        },
        WORK_NOT_FOUND {
            @Override
            public int getMessageId() {
                return R.string.watch_take_me_work_error;
            }
        },
        MOST_RECENT_TRIP_NOT_FOUND {
            @Override
            public int getMessageId() {
                return R.string.watch_show_most_recent_trip;
            }
        },
        NO_RESPONSE_FROM_HANDHELD {
            @Override
            public int getMessageId() {
                return R.string.no_response_from_handheld;
            }
        },
        OTHER {
            @Override
            public int getMessageId() {
                return R.string.watch_unknown_error;
            }
        },
        UNSUPPORTED_REGION {
            @Override
            public int getMessageId() {
                return R.string.unsupported_region;
            }
        },
        NO_NEARBY_LINES {
            @Override
            public int getMessageId() {
                return R.string.no_nearby_lines;
            }
        },
        TRIP_PLANNER_SPLIT_GRAPH {
            @Override
            public int getMessageId() {
                return R.string.alert_directions_unsupported_split_graph_trip_message;
            }
        },
        NO_TRIP_FOUND_BETWEEN_POINTS {
            @Override
            public int getMessageId() {
                return R.string.watch_trip_planner_error;
            }
        },
        HANDHELD_NOT_INITIALIZED {
            @Override
            public int getMessageId() {
                return R.string.handheld_initializing;
            }
        },
        /**
         * Has no message resource and returns -1, so a caller must check for that before looking
         * up the text.
         */
        GOOGLE_API_CLIENT_ERROR {
            @Override
            public int getMessageId() {
                return -1;
            }
        };

        public abstract int getMessageId();
    }

    public WearableError() {}

    /**
     * Several ErrorType cases collapse into one wearable type; for example, TIMEOUT and
     * UNKNOWN_ERROR both become SERVER_ERROR. Any case not listed becomes OTHER.
     */
    private static WearableErrorType fromErrorType(ErrorType type) {
        switch (type) {
            case NO_INTERNET:
            case NO_OFFLINE_DATA_ERROR:
                return WearableErrorType.NO_INTERNET;
            case SERVER_ERROR:
            case TIMEOUT:
            case TRIP_PLANNER_UNAVAILABLE:
            case UNKNOWN_ERROR:
                return WearableErrorType.SERVER_ERROR;
            case DIRECTION_UNAVAILABLE:
            case DIRECTION_NO_SERVICE:
                return WearableErrorType.NO_TRIP_FOUND_BETWEEN_POINTS;
            case REGION_UNSUPPORTED:
                return WearableErrorType.UNSUPPORTED_REGION;
            case NO_NEARBY_LINES:
                return WearableErrorType.NO_NEARBY_LINES;
            case TRIP_PLANNER_SPLIT_GRAPH:
                return WearableErrorType.TRIP_PLANNER_SPLIT_GRAPH;
            default:
                return WearableErrorType.OTHER;
        }
    }

    public WearableError(ErrorType type, String errorInfo, String errorPath) {

        this(fromErrorType(type), errorInfo, errorPath);

        // The delegated constructor has already turned a null info into "". Info "timed out" with
        // TIMEOUT therefore yields SERVER_ERROR and "timed out: TIMEOUT", while a null info yields
        // ": TIMEOUT".
        if (this.errorInfo != null) {
            this.errorInfo += (": " + type.name());
        } else {
            this.errorInfo = type.name();
        }
    }

    public WearableError(WearableErrorType wearableErrorType, String errorInfo, String errorPath) {
        // A null info is stored as an empty string, so errorInfo is non-null after this
        // constructor, while errorPath may still be null.
        if (errorInfo == null) {
            errorInfo = "";
        }
        this.wearableErrorType = wearableErrorType;
        this.errorInfo = errorInfo;
        this.errorPath = errorPath;
    }

    public WearableError(final JSONObject jsonObject) {
        // optString gives an empty string for a missing key, so info and path are never null here.
        errorInfo = jsonObject.optString("info");
        errorPath = jsonObject.optString("path");

        // A missing type reads as -1 and, like any ordinal outside the enum, leaves
        // wearableErrorType null instead of throwing.
        int error_type_int = jsonObject.optInt("type", -1);
        if (error_type_int >= 0 && error_type_int < WearableErrorType.values().length) {
            wearableErrorType = WearableErrorType.values()[error_type_int];
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null type leaves the key out, and the reading constructor turns that back into a null
        // type through its -1 default.
        if (wearableErrorType != null) {
            jsonObject.put("type", wearableErrorType.ordinal());
        }
        // With org.json, putting a null value removes the key, so a null path is left out and read
        // back as an empty string.
        jsonObject.put("info", errorInfo);
        jsonObject.put("path", errorPath);

        return jsonObject;
    }


}
