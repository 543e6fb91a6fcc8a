/*
 * Runs one transit ride as an Android service. Bound clients drive a TransitRide through
 * RideBinder, and the ride reports view-model changes back through the Observer callbacks, which
 * are re-posted on the default EventBus. While a ride runs, location fixes go to TransitLib, a
 * one-minute handler loop checks for stale fixes, connectivity changes are passed to the ride, and
 * a foreground notification mirrors the latest summary. createRide must come before startRide.
 * stopRide tears down the monitors at once but defers stopping the ride and logging its stats to a
 * handler post.
 */
package com.calvalio.CTPM.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.BannerViewModel;
import com.calvalio.CTPM.model.cpp.riding.HeaderViewModel;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.ListViewModel;
import com.calvalio.CTPM.model.cpp.riding.MapViewModel;
import com.calvalio.CTPM.model.cpp.riding.PlacemarkViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MotionDetection;
import com.calvalio.CTPM.util.NetworkStateReceiver;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own Runnable for the periodic staleness check, so handler.postDelayed(this,
 * ...) schedules that loop and handler.removeCallbacks(this) cancels it.
 */
public class RidingModeService extends Service implements LocationListener, TransitRide.Observer, NetworkStateReceiver.ConnectivityListener, Runnable
{
    /**
     * Static, so it can be read without binding; startRide sets it to true and stopRide sets it to
     * false.
     */
    public static boolean running;
    /**
     * Holds the index of the last ListViewModel received and is reported as a string in the stop
     * stats.
     */
    private static int leecherCount;

    /**
     * A single binder instance is returned to every client that binds.
     */
    private final RideBinder binder = new RideBinder(this);
    /**
     * Null until createRide runs; the deferred task in stopRide points it at the stopping ride for
     * a while.
     */
    private TransitRide ride = null;
    private SummaryViewModel summaryViewModel;
    private NetworkStateReceiver connectivityMonitor;
    private Handler handler;
    private Location lastLocation;
    private LocationTracker locationTracker;
    private MotionDetection motionDetection;
    /**
     * Battery fraction between 0 and 1 taken at start, or -1 when it could not be read.
     */
    private float startBatteryLevel;
    /**
     * Socket data counter taken at start; -1 on either reading makes the stop stats log 0 data
     * usage.
     */
    private long startDataUsage;

    /**
     * The route ids are added only when the service is a NearbyRoute, hud_count is always added,
     * and lat/lng only when a location is given. For example, a plain service with hudCount 3 and
     * no location ends the URL with "?hud_count=3".
     */
    public static String buildCrowdsourcingUrl(NearbyService route, int hudCount, Placemark userLocation) {
        StringBuilder sb = new StringBuilder("https://rides.example/banners/crowdsourcing");
        if (route != null && route instanceof NearbyRoute) {
            sb.append("?feed_id=").append(((NearbyRoute)route).getFeedID()).append("&global_route_id=").append(((NearbyRoute)route).getGlobalRouteID()).append("&hud_count=");
        } else {
            sb.append("?hud_count=");
        }
        sb.append(hudCount);

        if (userLocation != null) {
            sb.append("&lat=").append(userLocation.getLatitude()).append("&lng=").append(userLocation.getLongitude());
        }
        return sb.toString();
    }

    /**
     * The Handler is created on the thread that calls onCreate, which is the main thread, so the
     * periodic check and the deferred stop task run there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (this.handler == null)
            this.handler = new Handler();
        if (this.locationTracker == null)
            this.locationTracker = new LocationTracker(super.getApplicationContext(), this);
        if (this.motionDetection == null)
            this.motionDetection = new MotionDetection(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles three cases. The "stop-go" action from the notification button ends the ride and
     * posts progress 0. A started ride puts the service in the foreground with the current
     * summary. Any other case clears the notification and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop-go".equalsIgnoreCase(intent.getAction())) {
            stopRide(true);
            EventBus.getDefault().post(new RidingEvents.RidingProgress(0));
            return START_NOT_STICKY;
        } else if (ride != null && ride.isStarted) {
            // Reached through the startService call in startRide, which runs after ride.start(),
            // so isStarted is already true here.
            super.startForeground(R.id.riding_mode_notification, buildNotification(this.summaryViewModel));
            return START_STICKY_COMPATIBILITY;
        } else {
            NotificationManagerCompat.from(this).cancel("riding-mode", R.id.riding_mode_notification);
            super.stopForeground(true);
            super.stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The latest fix is kept so run() can tell when locating has stalled.
        if (location != null) {
            lastLocation = location;
            TransitLib.getInstance(super.getApplicationContext());
            // A location update that arrives after the ride has ended shuts the service down
            // instead of reporting the fix.
            if (!TransitRide.hasActiveRide())
                stopRide(true);
            else
                TransitLib.getInstance(super.getApplicationContext()).reportUserLocation(location);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (ride != null)
            ride.setNetworkConnectionAvailable(connected);
    }

    /**
     * Runs every 60 seconds while a ride is active and reschedules itself.
     */
    @Override
    public void run() {
        TransitLib.getInstance(super.getApplicationContext());
        if (!TransitRide.hasActiveRide())
            stopRide(true);
        else {
            // A fix older than 120000 ms counts as a locating failure. For example, a fix taken
            // 150 s before the check is reported. No report is made when no fix has arrived yet.
            if (lastLocation != null && lastLocation.getTime() < System.currentTimeMillis() - 2 * 60 * 1000)
                TransitLib.getInstance(this).userDidFailLocating();
            handler.postDelayed(this, 60 * 1000);
        }
    }

    @Override
    public void onSummaryViewModelChanged(SummaryViewModel model) {
        // The model is stored so that onStartCommand can build the foreground notification from
        // the latest summary.
        EventBus.getDefault().post(new RidingEvents.SummaryViewModelEvent(model));
        this.summaryViewModel = model;
        if (ride != null && ride.isStarted) {
            Notification notification = buildNotification(model);
            // Reuses the foreground notification id, so the visible ride notification is updated
            // in place.
            NotificationManagerCompat.from(this).notify(R.id.riding_mode_notification, notification);
        }
    }

    @Override
    public void onListViewModelChanged(ListViewModel model) {
        leecherCount = model.index;
        EventBus.getDefault().post(new RidingEvents.ListViewModelEvent(model));
    }

    @Override
    public void onMapViewModelChanged(MapViewModel model) {
        EventBus.getDefault().post(new RidingEvents.MapViewModelEvent(model));
    }

    @Override
    public void onMapPlacemarksViewModelChanged(String tag, PlacemarkViewModel[] list) {
        EventBus.getDefault().post(new RidingEvents.PlacemarksEvent(tag, list));
    }

    @Override
    public void onHeaderViewModelChanged(HeaderViewModel model) {
        EventBus.getDefault().post(new RidingEvents.HeaderViewModelEvent(model));
    }

    @Override
    public void onBannerViewModelChanged(BannerViewModel model) {
        EventBus.getDefault().post(new RidingEvents.BannerViewModelEvent(model));
    }

    @Override
    public void onMapRegionViewModelChanged(double swlat, double swlng, double nelat, double nelng) {
        EventBus.getDefault().post(new RidingEvents.BoundsChanged(swlat, swlng, nelat, nelng));
    }

    @Override
    public void onPresentAlternateRoutes(NearbyRoute[] routes, boolean canFetchMore) {
        EventBus.getDefault().post(new RidingEvents.NearbyRoutesLoaded(routes, canFetchMore));
    }

    @Override
    public void onDismissAlternateRoutes() {
        EventBus.getDefault().post(new RidingEvents.RidingCancelled());
    }

    /**
     * stopRide(false) skips the explicit cancel, but stopForeground(true) inside stopRide still
     * removes the foreground notification.
     */
    @Override
    public void onRideCompleted(final int reason) {
        stopRide(false);
        EventBus.getDefault().post(new RidingEvents.RidingProgress(reason));
    }

    @Override
    public void onRideExpired() {
        stopRide(false);
        EventBus.getDefault().post(new RidingEvents.RidingDone());
    }

    // Binder Actions
    private TransitRide getRide() {
        return this.ride;
    }

    /**
     * The title falls back to a fixed text when there is no model. The body prefers the subtitle
     * over the detail, with markup stripped, and is shown both as content text and as expanded big
     * text.
     */
    private Notification buildNotification(SummaryViewModel model) {
        String title = "GO Started";
        String info = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        if (model != null) {
            title = RichTextUtils.stripMarkupTags(model.title, this);
            if (!NumberFormatUtils.isEmpty(model.subtitle))
                info = RichTextUtils.stripMarkupTags(model.subtitle, this);
            else if (!NumberFormatUtils.isEmpty(model.detail))
                info = RichTextUtils.stripMarkupTags(model.detail, this);

            if (info != null) {
                builder.setContentText(info).setStyle(new NotificationCompat.BigTextStyle().bigText(info));
            }
        }

        builder.setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setColor(ContextCompat.getColor(this, R.color.primary));

        // Tapping the notification opens TransitActivity with a "riding-mode" category extra, on a
        // back stack built from its declared parents.
        Intent resultIntent = new Intent(this, TransitActivity.class);
        resultIntent.putExtra("category", "riding-mode");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(TransitActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        int resultPendingFlags = 0x8000000;//PendingIntent.FLAG_UPDATE_CURRENT
        int resultPendingRequest = R.id.loader_itineraries;
        builder.setContentIntent(stackBuilder.getPendingIntent(resultPendingRequest, resultPendingFlags));

        //stop action
        Intent stopIntent = new Intent(this, RidingModeService.class);
        stopIntent.setAction("stop-go");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 2133623953, stopIntent, 0);

        builder.addAction(R.drawable.ic_clear_white_24dp, super.getString(R.string.stop), stopPendingIntent);
        return builder.build();
    }

    /**
     * Reads "trip", "context" and "stop" from the bundle. If the current ride already has an equal
     * trip plan, nothing happens. Otherwise the old ride is stopped and replaced by a new one that
     * uses this service as its observer.
     */
    private void createRide(final Bundle b) {
        TripPlan tripPlan = (TripPlan)b.getSerializable("trip");
        int context = b.getInt("context");
        Stop destination = (Stop)b.getSerializable("stop");
        if (this.ride != null) {
            if (this.ride.tripPlan.equals(tripPlan))
                return;
            this.ride.stop();
        }

        this.ride = new TransitRide(tripPlan, context, destination, this);
        // Forces an update so the observers receive initial view models before the ride is
        // started.
        this.ride.forceUpdate();

        if (tripPlan != null) {
            // Each leg served by a NearbyRoute records an interaction with its feed.
            for(Leg leg: tripPlan.legs) {
                if (leg.service != null && leg.service instanceof NearbyRoute) {
                    TransitLib.addAgencyInteraction(((NearbyRoute)leg.service).getFeedID());
                }
            }
        }
    }

    /**
     * Does nothing unless createRide has produced a ride.
     */
    private void startRide() {
        if (this.ride != null) {
            running = true;
            handler.postDelayed(this, 60 * 1000);

            this.connectivityMonitor = new NetworkStateReceiver(super.getApplicationContext());
            this.connectivityMonitor.addListener(this);

            this.ride.start();
            // The current connectivity is pushed once after start, because the listener only
            // reports later changes.
            this.ride.setNetworkConnectionAvailable(this.connectivityMonitor.isConnected());

            this.locationTracker.resume();
            this.motionDetection.start();
            // These baselines are compared with the end readings in stopRide to compute battery
            // and data usage.
            this.startBatteryLevel = getBatteryLevel();
            this.startDataUsage = TransitLib.getSocketDataUsage();

            // Turns the service from bound-only into started, so it outlives unbinding and
            // onStartCommand moves it to the foreground.
            super.startService(new Intent(this, RidingModeService.class));


            try {
                JSONObject jsonObject = new JSONObject();
                // The source property holds the nested object built by createStatsObject, not a
                // plain string.
                jsonObject.put(getString(R.string.stats_property_source), createStatsObject());
                jsonObject.put(super.getString(R.string.stats_property_go_sound_setting), TransitLib.getSpeechStringSettings());
                jsonObject.put(getString(R.string.stats_property_connectivity), StatsTracker.getInstance(getApplicationContext()).getConnectionType());

                if (this.ride != null) {
                    jsonObject.put(super.getString(R.string.stats_property_go_predicted_destination), this.ride.isStopPredicted());
                    jsonObject.put(super.getString(R.string.stats_property_go_saved_walking_time), this.ride.walkDuration != -1);
                    this.putRouteStats(jsonObject);
                }

                StatsTracker.getInstance(this).trackEvent(R.string.stats_riding_mode, R.string.stats_go_start, jsonObject);

            } catch (JSONException e) {}
        }
    }

    /**
     * Only the first leg served by a NearbyRoute is reported; the break skips any later route
     * legs.
     */
    private void putRouteStats(JSONObject jsonObject) {
        if (this.ride != null) {
            try {
                for (Leg leg : this.ride.tripPlan.legs) {
                    if (leg.service != null && leg.service instanceof NearbyRoute) {
                        NearbyRoute route = (NearbyRoute) leg.service;
                        jsonObject.put(getString(R.string.stats_property_agency_name), route.getNetworks());
                        jsonObject.put(getString(R.string.stats_property_route_short_name), route.getName());
                        jsonObject.put(getString(R.string.stats_property_route_mode_name), route.getMode());
                        jsonObject.put(getString(R.string.stats_property_feed_id), route.getFeedID());
                        jsonObject.put(getString(R.string.stats_property_global_route_id), route.getGlobalRouteID());
                        break;
                    }
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Everything up to the handler post is torn down at once. Stopping the ride and tracking its
     * stats run later on the handler thread, using the ride captured below.
     */
    private void stopRide(boolean stopService) {
        running = false;
        handler.removeCallbacks(this);

        if (this.connectivityMonitor != null) {
            this.connectivityMonitor.unregister();
            this.connectivityMonitor = null;
        }

        this.locationTracker.pause();
        this.motionDetection.stop();

        final TransitRide stoppingRide = this.ride;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The stats helpers read the ride field, so it points at the ride being stopped
                // until the end; a ride created in the meantime is put back below.
                TransitRide current = ride;
                ride = stoppingRide;
                if (ride != null && ride.isStarted) {
                    ride.stop();
                    try {
                        JSONObject jsonObject = createStatsObject();
                        jsonObject.put(getString(R.string.stats_property_go_minutes), TransitRide.getRideMinute());
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale, so 42.5 is written as "42.50".
                        jsonObject.put(getString(R.string.stats_property_go_completion_percentage), String.format(Locale.US, "%.2f", TransitRide.getRidePercentage()));
                        jsonObject.put(getString(R.string.stats_property_go_state), ride.getState());
                        jsonObject.put(getString(R.string.stats_property_total_leechers), String.valueOf(leecherCount));
                        jsonObject.put(getString(R.string.stats_property_connectivity), StatsTracker.getInstance(getApplicationContext()).getConnectionType());

                        putRouteStats(jsonObject);

                        // Usage is the change in battery fraction times 100, rounded. For example,
                        // a start of 0.80 and an end of 0.72 gives -8. If either reading is -1, 0
                        // is logged.
                        float endBatteryLevel = getBatteryLevel();
                        if (endBatteryLevel != -1 && startBatteryLevel != -1)
                            jsonObject.put(getString(R.string.stats_property_go_battery_usage), Math.round((endBatteryLevel - startBatteryLevel) * 100));
                        else
                            jsonObject.put(getString(R.string.stats_property_go_battery_usage), 0);

                        // The byte difference is divided by 1000 with long division before
                        // formatting. For example, a difference of 2,500,999 gives 2500.
                        long dataUsage = TransitLib.getSocketDataUsage();
                        if (dataUsage != -1 && startDataUsage != -1)
                            jsonObject.put(getString(R.string.stats_property_go_data_usage), NumberFormatUtils.formatNumber((dataUsage - startDataUsage)/1000, 2));
                        else
                            jsonObject.put(getString(R.string.stats_property_go_data_usage), 0);

                        StatsTracker.getInstance(RidingModeService.this).trackEvent(R.string.stats_riding_mode, R.string.stats_go_stop, jsonObject);

                    } catch (JSONException e) {}

                    // Runs after the stats are built, because those stats still read from the
                    // ride.
                    ride.cleanup();
                }
                // The stopped ride is cleared even when it was never started. A later createRide
                // then always builds a new ride rather than reusing the old one.
                ride = current == stoppingRide ? null : current;
            }
        });

        // Only the explicit cancel depends on the flag; the service always leaves the foreground
        // and stops itself.
        if (stopService) {
            NotificationManagerCompat.from(this).cancel("riding-mode", R.id.riding_mode_notification);
        }
        super.stopForeground(true);
        super.stopSelf();
    }

    private float getBatteryLevel() {
        // Registering a null receiver for the sticky battery broadcast returns the last
        // BATTERY_CHANGED intent without keeping a registration.
        Intent batteryIntent = super.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        // Level divided by scale, so 72 out of 100 gives 0.72. Without a sticky intent the result
        // is -1.
        return batteryIntent != null ? (float)batteryIntent.getIntExtra("level", -1) / batteryIntent.getIntExtra("scale", -1) : -1f;
    }

    private void refreshRide() {
        if (this.ride != null) {
            this.ride.forceUpdate();
        }
    }

    private void setDestination(Stop customStop) {
        if (this.ride != null) {
            this.ride.setDestination(customStop);
            StatsTracker.getInstance(this).trackEvent(R.string.stats_riding_mode, R.string.stats_go_set_custom_stop_destination, createStatsObject());
        }
    }

    private void setWalkDuration(int duration) {
        if (this.ride != null) {
            this.ride.setWalkDuration(duration);
            StatsTracker.getInstance(this).trackEvent(R.string.stats_riding_mode, R.string.stats_go_set_custom_walk_duration, createStatsObject());
        }
    }

    private void setAlarmOffset(int offset) {
        if (this.ride != null) {
            this.ride.setAlarmOffset(offset);
            // An offset of 0 is still passed to the ride but is not tracked as a reminder.
            if (offset != 0)
                StatsTracker.getInstance(this).trackEvent(R.string.stats_riding_mode, R.string.stats_go_set_reminder, createStatsObject());
        }
    }

    /**
     * Maps ride.context values 0 to 4 to a source label. With no ride, or any other context value,
     * the riding-mode label is used.
     */
    private JSONObject createStatsObject() {
        JSONObject jsonObject = new JSONObject();

        int stringId = R.string.stats_riding_mode;
        if (this.ride != null) {
            switch (this.ride.context) {
                case 0:
                    stringId = R.string.stats_nearby_cell;
                    break;
                case 1:
                    stringId = R.string.stats_nearby_placemark;
                    break;
                case 2:
                    stringId = R.string.stats_route_map;
                    break;
                case 4:
                    stringId = R.string.stats_trip_plan_details;
                    break;
                case 3:
                    stringId = R.string.stats_schedule_view;
                    break;
            }
        }

        try {
            jsonObject.put(getString(R.string.stats_property_source), getString(stringId));
        } catch (JSONException e) {}

        return jsonObject;
    }

    private void confirmRoute(NearbyRoute route) {
        if (ride != null) {
            ride.confirmRidingRoute(route);
        }
    }

    /**
     * Forwards every call to the private methods of the service it was created with, so clients
     * never use the service object directly.
     */
    public static class RideBinder extends Binder {
        private RidingModeService service;

        RideBinder(RidingModeService service) {
            this.service = service;
        }

        public TransitRide getRide() {
            return service.getRide(); }

        public void createRide(Bundle b) {
            service.createRide(b);
        }
        public void startRide() {
            service.startRide();
        }
        public void stopRide() {
            // Calls from clients always pass true, so the notification is cancelled as well.
            service.stopRide(true);
        }
        public void refreshRide() {
            service.refreshRide();
        }
        public void setDestination(Stop stop) {
            service.setDestination(stop);
        }
        public void setWalkDuration(int length) {
            service.setWalkDuration(length);
        }
        public void setAlarmOffset(int offset) {
            service.setAlarmOffset(offset);
        }
        public JSONObject createStatsObject() { return service.createStatsObject(); }

        public void confirmRoute(NearbyRoute route) { service.confirmRoute(route); }

    }
}
