/*
 * Runs one nearby-routes feed per wearable node and keeps it going while the watch keeps
 * acknowledging. startLoading does a first fetch. Each finished load is validated, filtered for
 * the watch, bundled with encoded route images and sent, and the first send starts a main-thread
 * loop that fetches again every update interval. The static maps hold, per node, the live session,
 * whether the watch confirmed the last send, and when it last did. A confirmation arriving through
 * onRequestReceived also runs any refresh queued meanwhile. Sessions come only from getOrCreate
 * and need startLoading before any other loader call.
 */
package com.calvalio.CTPM.wearable;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.calvalio.CTPM.conts.WearableConstants;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.NearbyRouteLoader;
import com.calvalio.CTPM.model.ErrorType;
import com.calvalio.CTPM.model.WearableError;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.util.WearableMessenger;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyWearableSession implements Loader.OnLoadCompleteListener<NearbyResult> {

    /**
     * Sessions keyed by node id. Entries are added in getOrCreate and not removed in this class,
     * so a returning node gets its earlier session back.
     */
    private static HashMap<String , NearbyWearableSession> instances = new HashMap<>();
    /**
     * True once the watch has confirmed since the last send. shouldSendResult sets it back to
     * false on each send, and it stays null until the first send check or confirmation.
     */
    private static HashMap<String, Boolean> updatedFlags = new HashMap<>();
    /**
     * Time in milliseconds of the last confirmation or initial load; this is the start of the
     * window the watch has to confirm in.
     */
    private static HashMap<String, Long> lastRequestTimes = new HashMap<>();

    private NearbyRouteLoader loader;
    private Context context;
    private String requestKey;
    /**
     * Number of services before filtering for the watch; it drives the refresh sequence.
     */
    private int serviceCount;
    private float imageScale;
    private NearbyResult nearbyResult;

    /**
     * Main-looper handler that runs the repeating fetch; pauseLoading clears everything posted to
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean loadingStarted = false;
    private volatile boolean paused = false;
    /**
     * Starts at -1 so the first comparison in scheduleRefresh differs from any real count.
     */
    private int lastServiceCount = -1;
    /**
     * Set by direction changes, an inaccurate first location and each start or restart of the
     * loop. The next confirmation then triggers a refresh.
     */
    private boolean refreshPending = false;

    private NearbyWearableSession(Context context, String requestKey, float imageScale) {
        this.context = context.getApplicationContext();
        this.imageScale = imageScale;
        this.requestKey = requestKey;
    }

    public static NearbyWearableSession getOrCreate(String requestKey, Context context, float imageScale) {
        NearbyWearableSession wearableSession = instances.get(requestKey);
        if (wearableSession == null) {
            wearableSession = new NearbyWearableSession(context, requestKey, imageScale);
            instances.put(requestKey, wearableSession);
        }
        return wearableSession;
    }

    public static void stopUpdates(String requestKey) {
        NearbyWearableSession wearableSession = instances.get(requestKey);
        if (wearableSession != null) {
            wearableSession.pauseLoading();
        }
    }

    public static void onRequestReceived(String requestKey) {
        lastRequestTimes.put(requestKey, new Date().getTime());
        updatedFlags.put(requestKey, true);
        NearbyWearableSession wearableSession = instances.get(requestKey);
        // A refresh queued earlier runs only here, once the watch has confirmed the previous
        // update, and the flag is then cleared.
        if (wearableSession != null && wearableSession.refreshPending) {
            wearableSession.refresh();
            wearableSession.refreshPending = false;
        }
    }

    public static void changeRouteDirection(String requestKey, long routeId, int newSelectionIndex) {
        NearbyWearableSession wearableSession = instances.get(requestKey);
        if (wearableSession != null) {
            if (wearableSession.nearbyResult != null) {
                // Rows the watch list leaves empty are null, like the footer row of the nearby list.
                for (NearbyService service : wearableSession.nearbyResult.getServices()) {
                    // Every service with a matching id is changed: a route by direction and an
                    // Uber entry by product index. Other kinds are left alone.
                    if (service != null && service.getIdRef() == routeId) {
                        if (service instanceof NearbyRoute) {
                            ((NearbyRoute) service).changeDirection(newSelectionIndex);
                        } else if (service instanceof NearbyUber) {
                            ((NearbyUber) service).setSelectedProductIndex(newSelectionIndex);
                        }
                    }
                }
            }
            // Set even when no result is cached yet, so the next confirmation refetches with the
            // new selection.
            wearableSession.refreshPending = true;
        }
    }

    public void startLoading() {
        paused = false;

        TransitLib lib = TransitLib.getInstance(context);
        Location loc = LocationProvider.getInstance(context).getLocation();

        // The location is pushed to the library unless notifications are suppressed and it already
        // has an app location. A null location leaves the library as is.
        if (loc != null && !(lib.isNotificationsSuppressed() && lib.hasAppLocation())) {
            if (!WearableMessenger.isLocationAccurate(loc)) {
                // An inaccurate fix is still used now, but a refresh is queued for the next
                // confirmation, when LocationProvider may have a better one.
                refreshPending = true;
            }
            lib.updateLocation(loc, true);
        }

        // A new loader replaces any earlier one on each call.
        loader = new NearbyRouteLoader(context, false, false);

        loader.registerCallback(0, this);
        // Both values are -1 for this first fetch; startRefreshing later sets 0 and the service
        // count minus one.
        loader.setUpdateRequestId(-1);
        loader.setUpdateSequence(-1);

        try {
            loader.stop();
            loader.fetch();
            // Starts the confirmation window, so shouldSendResult measures the first timeout from
            // here.
            lastRequestTimes.put(requestKey, new Date().getTime());
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void startRefreshing(int serviceCount) {
        if (paused) {
            return;
        }
        loader.setUpdateRequestId(0);
        // For example, 7 services give sequence 6, and a count of 0 gives -1.
        loader.setUpdateSequence(serviceCount - 1);
        try {
            loader.stop();
            // Delay 0 runs the first fetch on the next main-loop pass. The runnable then reposts
            // itself every update interval until pauseLoading removes all handler callbacks.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loader.fetch();
                    handler.postDelayed(this, WearableConstants.UPDATE_INTERVAL);
                }
            }, 0);
            loadingStarted = true;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void pauseLoading() {
        paused = true;
        loadingStarted = false;
        // Relies on the loader having been set by startLoading.
        loader.stop();
        handler.removeCallbacksAndMessages(null);
    }

    public void restartLoading(int serviceCount) {
        pauseLoading();
        // paused must be cleared again here, or startRefreshing would return at once.
        paused = false;
        startRefreshing(serviceCount);
    }

    public void refresh() {
        TransitLib lib = TransitLib.getInstance(context);
        Location loc = LocationProvider.getInstance(context).getLocation();
        if (loc != null && !(lib.isNotificationsSuppressed() && lib.hasAppLocation())) {
            lib.updateLocation(loc, true);
        }
        if (!paused) {
            // A one-off fetch on top of the repeating one; when paused, the loader is stopped
            // again instead.
            loader.reset();
            loader.fetch();
        } else {
            pauseLoading();
        }
    }

    @Override
    public void onLoadComplete(final Loader<NearbyResult> loader, final NearbyResult nearbyResult) {
        if (validateResult(nearbyResult)) {
            // Stored for changeRouteDirection. The count is read before filterServicesForWearable
            // changes the services, so serviceCount reflects the full list.
            this.nearbyResult = nearbyResult;
            serviceCount = nearbyResult.getServices().length;
            nearbyResult.filterServicesForWearable();
            // The send happens in the bundler callback. That callback may run inside this
            // constructor when no image needs loading or every load completes during construction.
            new WearableImageBundler(nearbyResult.getServices(), context, imageScale, false, requestKey, new ResultCallback<HashMap<String, String>>() {
                public void onResult(HashMap<String, String> encodedImages) {
                    sendResult(encodedImages, nearbyResult);
                }
            });
        }
    }

    /**
     * Returns true only for a usable result. Each false case sends exactly one error to the watch,
     * picked in order: a null result or services, then an error inside the result, then, for a
     * nearby-type result with 0 or 1 services, the library state.
     */
    private boolean validateResult(NearbyResult nearbyResult) {
        boolean validResult = false;

        if (nearbyResult == null || nearbyResult.getServices() == null) {
            WearableMessenger.getInstance(context).sendError(requestKey, new WearableError(WearableError.WearableErrorType.NO_NEARBY_LINES,
                    "Loader returned null NearbyResult or NearbyResult with null services[]",
                    "/transit-app/nearby_request"));
        } else if (nearbyResult.getError() != null) {
            WearableMessenger.getInstance(context).sendError(requestKey, new WearableError(nearbyResult.getError(),
                    "error detected in NearbyResult returned by Loader",
                    "/transit-app/nearby_request"));
        } else if (nearbyResult.getServices().length > 1 || nearbyResult.getType() != NearbyResult.NEARBY) {
            // More than one service, or any result type other than NEARBY, passes. For example, a
            // NEARBY result with 1 service falls through to the checks below.
            validResult = true;
        } else {
            final TransitLib lib = TransitLib.getInstance(context);
            // With too few services, an uninitialized library is reported first, then an
            // unsupported region, and otherwise simply no nearby lines.
            if (!lib.isValid()) {
                WearableMessenger.getInstance(context).sendError(requestKey, new WearableError(WearableError.WearableErrorType.HANDHELD_NOT_INITIALIZED,
                        "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned false",
                        "/transit-app/nearby_request"));
            } else if (!lib.isInSupportedRegion()) {
                WearableMessenger.getInstance(context).sendError(requestKey, new WearableError(ErrorType.REGION_UNSUPPORTED,
                        "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned true",
                        "/transit-app/nearby_request"));
            } else {
                WearableMessenger.getInstance(context).sendError(requestKey, new WearableError(ErrorType.NO_NEARBY_LINES,
                        "Less than 2 services in NearbyResult on initial load, transitLib.isValid() returned true",
                        "/transit-app/nearby_request"));
            }
        }

        return validResult;
    }

    private void sendResult(HashMap<String, String> encodedImages, NearbyResult result) {
        if (encodedImages == null) {
            // Makes the bitmaps entry serialize as an empty JSON object rather than null.
            encodedImages = new HashMap<>();
        }

        if (shouldSendResult()) {
            try {
                // Gson instance; toJson serializes the object to a JSON string.
                Gson gson = new Gson();
                JSONObject returnData = new JSONObject();
                returnData.put("com.calvalio.key.nearby", gson.toJson(result));
                returnData.put("com.calvalio.key.route_bitmaps", gson.toJson(encodedImages));
                // Status 3 sets this message apart from the status-2 reply sent when a request
                // arrives.
                returnData.put("com.calvalio.key.wearable_request_status", 3);

                WearableMessenger.getInstance(context).sendMessage(requestKey, "/transit-app/nearby_request", returnData.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A refresh is only scheduled after an actual send. When the watch timed out, nothing
            // is sent and no refresh is scheduled.
            scheduleRefresh();
        }
    }

    public void scheduleRefresh() {
        // The first send starts the repeating fetch. Later sends restart it only when the service
        // count changed, so the sequence follows the new count. For example, counts 6, 6, 8 start
        // once with 6, keep running, then restart with 8.
        if (!loadingStarted) {
            refreshPending = true;
            startRefreshing(serviceCount);
        } else if (lastServiceCount != serviceCount) {
            refreshPending = true;
            restartLoading(serviceCount);
        }
        lastServiceCount = serviceCount;
        loader.reset();
    }

    /**
     * Trace: after a send the flag is false. A confirmation sets it true and stamps the time, so
     * the next result is sent and the flag is cleared again. If no confirmation comes and more
     * than one update interval has passed since the last stamp, the session is paused and nothing
     * is sent. With no flag yet, the result is sent.
     */
    public boolean shouldSendResult() {
        boolean shouldSendResult = true;

        // stop updating when the wearable has not confirmed the last update in time
        if (updatedFlags.get(requestKey) != null &&
                !updatedFlags.get(requestKey) &&
                lastRequestTimes.get(requestKey) != null &&
                new Date().getTime() > lastRequestTimes.get(requestKey) + WearableConstants.UPDATE_INTERVAL) {
            stopUpdates(requestKey);
            shouldSendResult = false;
        } else {
            updatedFlags.put(requestKey, false);
        }

        return shouldSendResult;
    }
}
