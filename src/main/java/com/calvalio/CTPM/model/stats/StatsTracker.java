package com.calvalio.CTPM.model.stats;

import android.content.Context;
import android.location.Location;

import com.amplitude.api.Amplitude;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics of the mobility services: what the sharing services are used for (sign-in, purchase
 * and unlock steps, taps on their stations), which nearby services were shown, and the routing
 * requests. Each event carries the service, the placemark and the place the user was searching
 * around. The services shown are gathered and sent as one event by {@link #flush()}, since the
 * list reports them on every bind.
 */
public class StatsTracker {
    /**
     * One tracker for the process, so every caller feeds the same shown-services map and the same
     * last location.
     */
    private static StatsTracker instance;

    /**
     * Services shown since the last flush, by identity, in the order first shown.
     */
    private final Map<String, JSONObject> shownServices = new LinkedHashMap<>();
    /**
     * NaN until the first trackLocation; putLocation writes no location while latitude is NaN, so
     * earlier events carry none.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private float accuracy;
    private boolean searchedLocation;
    private boolean backgroundLocation;

    private StatsTracker() {
    }

    public static synchronized StatsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    /**
     * An event of a sharing service.
     *
     * @param action what happened, e.g. "sign-in-attempt"
     * @param label detail of the action (a service name, a member id), may be null
     */
    public void trackEvent(MapLayer layer, MapLayerPlacemark placemark, String action, String label) {
        // Same event shape as the five-argument trackPlacemarkEvent, with no extra properties; the
        // other track methods differ only in name.
        trackPlacemarkEvent(layer, placemark, action, label, null);
    }

    public void trackPlacemarkEvent(MapLayer layer, MapLayerPlacemark placemark, String action, String label) {
        trackPlacemarkEvent(layer, placemark, action, label, null);
    }

    /**
     * @param extra more properties (e.g. the purchase), merged into the event
     */
    public synchronized void trackPlacemarkEvent(MapLayer layer, MapLayerPlacemark placemark, String action, String label, JSONObject extra) {
        // Properties are written in order, so extra keys come last and replace a layer, placemark,
        // label or location property of the same name.
        JSONObject properties = new JSONObject();
        try {
            putLayer(properties, layer);
            putPlacemark(properties, placemark);
            if (label != null) {
                properties.put("label", label);
            }
            putLocation(properties);
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    properties.put(key, extra.opt(key));
                }
            }
        } catch (JSONException e) {
            // a property that cannot be written is left out
        }
        // Logged even after a JSONException, carrying only the properties written before it.
        log(action, properties);
    }

    public void trackSignInResult(MapLayer layer, MapLayerPlacemark placemark, String action, String label) {
        trackPlacemarkEvent(layer, placemark, action, label, null);
    }

    public void trackAttempt(MapLayer layer, MapLayerPlacemark placemark, String action, String label) {
        trackPlacemarkEvent(layer, placemark, action, label, null);
    }

    public void trackUnlockAttempt(MapLayer layer, MapLayerPlacemark placemark, String action, String label) {
        trackPlacemarkEvent(layer, placemark, action, label, null);
    }

    public void trackPlacemarkTap(MapLayerPlacemark placemark, MapLayer layer) {
        trackPlacemarkEvent(layer, placemark, "tap-annotation", null, null);
    }

    /**
     * Remembers where the user is (or is looking), for the events that follow.
     *
     * @param searched the place was chosen on the map rather than being the user's location
     * @param background the location was read while the app was not in front (the widget)
     */
    public synchronized void trackLocation(Location location, boolean searched, boolean background) {
        // A null location is ignored and the last known one stays in use.
        if (location != null) {
            trackLocation(new LatLng(location.getLatitude(), location.getLongitude()), location.getAccuracy(), searched, background);
        }
    }

    /**
     * A null position leaves the previous location, accuracy and flags in place for later events.
     */
    public synchronized void trackLocation(LatLng position, float accuracy, boolean searched, boolean background) {
        if (position == null) {
            return;
        }
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        this.accuracy = accuracy;
        this.searchedLocation = searched;
        this.backgroundLocation = background;
    }

    /**
     * Notes that a nearby service was shown; each service counts once until the next flush.
     */
    public synchronized void trackService(NearbyService service) {
        if (service == null) {
            return;
        }
        // The identity key: feed and global route id for a route, one key for all Uber entries,
        // the system id for a sharing service. Other service types are not counted.
        String key;
        JSONObject properties = new JSONObject();
        try {
            if (service instanceof NearbyRoute) {
                NearbyRoute route = (NearbyRoute) service;
                key = "route:" + route.getFeedID() + ":" + route.getGlobalRouteID();
                properties.put("type", "route");
                properties.put("feed_id", route.getFeedID());
                properties.put("global_route_id", route.getGlobalRouteID());
                properties.put("name", route.getName());
                properties.put("mode", route.getMode());
                properties.put("agency", route.getNetworks());
            } else if (service instanceof NearbyUber) {
                key = "uber";
                properties.put("type", "uber");
            } else if (service instanceof NearbySimpleItems) {
                NearbySimpleItems items = (NearbySimpleItems) service;
                key = "sharing:" + items.getSharingSystemId();
                properties.put("type", "sharing");
                properties.put("sharing_system_id", items.getSharingSystemId());
                properties.put("name", items.getName());
            } else {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        // The first sighting wins: a later bind of the same service neither replaces its
        // properties nor moves it in the order.
        if (!shownServices.containsKey(key)) {
            shownServices.put(key, properties);
        }
    }

    public synchronized void trackRoutingRequest(RoutingRequest request) {
        if (request == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            putPlace(properties, "start", request.getStart());
            putPlace(properties, "end", request.getEnd());
            properties.put("arrive_by", request.isArriveBy());
            // Division by 60000 truncates toward zero: a time 90.5 minutes ahead gives 90, one 30
            // seconds past gives 0.
            if (request.getDate() != null) {
                // Minutes between now and the requested time; 0 for "leave now".
                properties.put("minutes_from_now", (request.getDate().getTime() - System.currentTimeMillis()) / 60000L);
            }
            // distanceTo gives metres as a float, rounded to whole metres, e.g. 1234.6 becomes
            // 1235.
            if (request.getStart() != null && request.getEnd() != null) {
                properties.put("distance", Math.round(request.getStart().getLocation().distanceTo(request.getEnd().getLocation())));
            }
            putLocation(properties);
        } catch (JSONException e) {
            // a property that cannot be written is left out
        }
        log("routing-request", properties);
    }

    /**
     * Sends the services shown since the last flush as one event, then the events held by the
     * analytics client.
     */
    public synchronized void flush() {
        if (!shownServices.isEmpty()) {
            JSONObject properties = new JSONObject();
            try {
                // The count equals the array length, since each key holds one service.
                properties.put("services", new JSONArray(shownServices.values()));
                properties.put("count", shownServices.size());
                putLocation(properties);
            } catch (JSONException e) {
                // sent without the missing property
            }
            // The JSONArray already holds the service objects, so the map can be emptied before
            // the event is logged.
            shownServices.clear();
            log("services-shown", properties);
        }
        // Runs even with no services gathered, so a flush always pushes the held events.
        Amplitude.getInstance().uploadEvents();
    }

    private void putLayer(JSONObject properties, MapLayer layer) throws JSONException {
        if (layer != null) {
            properties.put("service", layer.getServiceId());
            properties.put("layer_id", layer.getId());
            properties.put("layer_name", layer.getName());
        }
    }

    private void putPlacemark(JSONObject properties, MapLayerPlacemark placemark) throws JSONException {
        if (placemark != null) {
            properties.put("placemark_id", placemark.getId());
            properties.put("placemark_name", placemark.getName());
        }
    }

    private void putPlace(JSONObject properties, String prefix, Placemark placemark) throws JSONException {
        // Written as <prefix>_type with the enum constant name in lower case, e.g. start_type;
        // nothing when the place or its type is missing.
        if (placemark != null && placemark.getLocationType() != null) {
            properties.put(prefix + "_type", placemark.getLocationType().name().toLowerCase());
        }
    }

    private void putLocation(JSONObject properties) throws JSONException {
        // Latitude alone tells whether a location was ever set; the five properties are always
        // written together.
        if (!Double.isNaN(latitude)) {
            properties.put("latitude", latitude);
            properties.put("longitude", longitude);
            properties.put("accuracy", accuracy);
            properties.put("searched_location", searchedLocation);
            properties.put("background", backgroundLocation);
        }
    }

    private void log(String action, JSONObject properties) {
        // A null action drops the event with its properties.
        if (action != null) {
            Amplitude.getInstance().logEvent(action, properties);
        }
    }
}
