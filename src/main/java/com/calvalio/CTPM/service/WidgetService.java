/*
 * Keeps home-screen transit widgets filled with nearby services. It waits for a position from the
 * location tracker, asks the nearby-route loader for services around it, and renders them as rows
 * and columns of RemoteViews sized from each widget's options. After each successful load the
 * handler queues run() again in 3 or 10 seconds, and run() stops the service once the screen is
 * off, no widget exists, or 13 passes have run. Item and refresh taps come back as service intents
 * handled in onStartCommand: they cycle a service's direction or product, open the app on a quick
 * double tap, or drop the position and reload. Position, update and click times are saved to
 * shared preferences on destroy and read back in initialize, and a one-off network task is
 * scheduled then to start the service again.
 */
package com.calvalio.CTPM.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.location.LocationListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.TransitAppWidgetProvider;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.NearbyRouteLoader;
import com.calvalio.CTPM.model.ErrorType;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.stats.StatsTracker;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WidgetService extends GcmTaskService implements Loader.OnLoadCompleteListener<NearbyResult>,
        LocationListener, Runnable {
  /**
   * Rendered images keyed by image URL. The field is static, so it is shared by every instance of
   * the service in the process and outlives onDestroy.
   */
  private static Map<String, Bitmap> bitmapCache = new HashMap<>();
  private LocationTracker locationFinder;
  private NearbyRouteLoader routeLoader;
  private Handler handler;
  /**
   * Latest services, from the loader or from fetchNearbyResult when a tap arrives before any load.
   * It is null until one of these has run, and the render paths need at least two entries.
   */
  private NearbyService[] services;
  private Location lastLocation;
  /**
   * Counts passes of run(). run() stops the service once this exceeds 12, onLoadComplete waits 3 s
   * while it is below 3 and 10 s after, and a ready GCM task resets it to 0.
   */
  private int retryCount = 0;
  /**
   * Number of entries consumed by the last updateWidgets, skipped ones included. refreshWidgets
   * sends it to the loader as the update sequence, and onLocationChanged tracks that many
   * services.
   */
  private int displayedCount;
  private PowerManager powerManager;
  /**
   * Time of the fix held in lastLocation, in milliseconds, read by hasFreshLocation.
   */
  private long lastLocationTime = 0;
  private long lastUpdateTime = 0;
  private long lastClickTime = 0;

  @Override
  public void onCreate() {
    super.onCreate();
    // When the screen is off or no widget exists, setup is deferred. onStartCommand then
    // initializes on its first call because handler is still null, and onDestroy skips teardown
    // for the same reason.
    if (isWidgetActive()) initialize();
  }

  private void initialize() {
    // The native library may be absent, so UnsatisfiedLinkError is swallowed and setup carries on
    // without resuming it.
    try {
      if (!TransitLib.getInstance(this).isNotificationsSuppressed()) {
        TransitLib.getInstance(this).onResume(true);
      }
    } catch (UnsatisfiedLinkError e) {
      // native library unavailable
    }
    handler = new Handler();
    routeLoader = new NearbyRouteLoader(this, false, false);
    routeLoader.registerListener(0, this);
    locationFinder = new LocationTracker(this, this);

    SharedPreferences sp = super.getSharedPreferences("Transit", Context.MODE_PRIVATE);
    lastLocationTime = sp.getLong("widget_last_location", 0);
    lastUpdateTime = sp.getLong("widget_last_update", 0);
    lastClickTime = sp.getLong("widget_last_click", 0);

    // saveState stores the coordinates as floats. A 0 in either coordinate, which is also the
    // default for a missing key, is read as no saved position, so lastLocation stays null.
    double lat = sp.getFloat("widget_last_latitude", 0);
    double lng = sp.getFloat("widget_last_longitude", 0);
    if (lat != 0 && lng != 0) {
      lastLocation = new Location("Transit");
      lastLocation.setLatitude(lat);
      lastLocation.setLongitude(lng);
    }
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or action becomes an empty string, which falls to the default branch and runs
    // one pass.
    String action = "";
    if (intent != null && intent.getAction() != null) {
      action = intent.getAction();
    }
    if (handler == null) initialize();
    switch (action) {
      case "TRANSIT_APPWIDGET_CLICK":
        if (intent != null) {
          long gtfsId = intent.getLongExtra("index", 0);
          int routeIdx = intent.getIntExtra("position", 0);
          // A tap before any data exists queues a pass so the widgets are redrawn later: 3 s while
          // no pass has run, 10 s after that.
          if (services == null) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, retryCount < 1 ? 3000 : 10000);
          }
          changeDirection2(gtfsId, routeIdx);
          // Two taps within 500 ms also open the app, and the direction change from each tap has
          // already been applied.
          if (System.currentTimeMillis() - lastClickTime < 500) {
            launchAppActivity();
          }
          lastClickTime = System.currentTimeMillis();
        }
        break;
      case "TRANSIT_APPWIDGET_REFRESH":
        // The stored position is dropped and the location updates resumed, so the widget loads
        // again for the position the tracker delivers.
        lastLocation = null;
        refreshWidgets(true);
        locationFinder.resume();
        break;
      case "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE":
        // ignore
        break;
      case "com.google.android.gms.gcm.ACTION_TASK_READY":
        // No break here: a ready task resets the retry budget, then falls through to run a pass
        // like any other action.
        retryCount = 0;
      default:
        run();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void run() {
    if (isWidgetActive() && retryCount <= 12) {
      if (hasFreshLocation()) {
        // With a fix under 5 minutes old the widgets reload, and the load is a full fetch when the
        // last one is over 2 minutes old or no data exists.
        refreshWidgets(isUpdateDue());
      } else {
        showError(ErrorType.MESSAGE, super.getString(R.string.locating));
        // Without a fresh fix the widgets say locating, and onLocationChanged continues once the
        // tracker delivers a position.
        locationFinder.resume();
      }
      ++retryCount;
    } else {
      super.stopSelf();
    }
  }

  private boolean hasFreshLocation() {
    // 300000 ms is 5 minutes, so a fix 4 minutes old passes and one 6 minutes old does not.
    return lastLocation != null && lastLocationTime > System.currentTimeMillis() - 300000;
  }

  @Override
  public int onRunTask(TaskParams taskParams) {
    return GcmNetworkManager.RESULT_SUCCESS;
  }

  @Override
  public void onDestroy() {
    // handler is null only when initialize never ran, and in that case the tracker and loader do
    // not exist either.
    if (handler != null) {
      handler.removeCallbacks(this);
      locationFinder.pause();
      routeLoader.stop();
    }
    saveState();
    try {
      if (!TransitLib.getInstance(this).isNotificationsSuppressed()) {
        TransitLib.getInstance(this).onClose(true);
      }
    } catch (UnsatisfiedLinkError e) {
      // native library unavailable
    }
    // Stats are flushed only when a position is known, whether it came in during this run or was
    // restored from preferences.
    if (lastLocation != null) {
      StatsTracker.getInstance(this).flush();
    }
    if (isWidgetActive()) {
      // While the widget is active, a one-off task is scheduled to run within 0 to 30 seconds.
      // setUpdateCurrent replaces a pending task with the same tag, so repeated destroys leave
      // only one pending task.
      OneoffTask scheduleTask = new OneoffTask.Builder()
              .setService(WidgetService.class)
              .setExecutionWindow(0, 30)
              .setTag("TRANSIT_APPWIDGET_UPDATE")
              .setUpdateCurrent(true)
              .setRequiredNetwork(2)
              .setRequiresCharging(false)
              .build();
      GcmNetworkManager.getInstance(this).schedule(scheduleTask);
    }
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      StatsTracker.getInstance(this).trackLocation(location, false, true);
      lastLocation = location;
      // The fix's own time is kept rather than the arrival time, so an old cached fix can fail
      // hasFreshLocation below and leave the tracker running.
      lastLocationTime = location.getTime();
      refreshWidgets(true);
      // Records each service shown in the last render, skipping null entries and indexes past the
      // end of the current array.
      for (int i = 0; i < displayedCount; i++)
        if (services != null && services.length > i) {
          NearbyService service = services[i];
          if (service != null) StatsTracker.getInstance(this).trackService(service);
        }
      if (hasFreshLocation()) {
        locationFinder.pause();
      }
    }
  }

  @Override
  public void onLoadComplete(Loader<NearbyResult> loader, NearbyResult nearbyResult) {
    // Only non-UPDATE results reset the 2-minute timer, so incremental updates alone never put off
    // a full fetch.
    services = nearbyResult.getServices();
    if (nearbyResult.getType() != NearbyResult.UPDATE) {
      lastUpdateTime = System.currentTimeMillis();
    }
    if (nearbyResult.getError() == null) {
      if (services != null && services.length >= 2) {
        updateWidgets();
      } else {
        showError(ErrorType.MESSAGE, super.getString(R.string.no_nearby_lines));
      }
      // On success the next pass replaces any queued one. An error shows its message and queues
      // nothing, so passes resume only on another intent or a new position.
      handler.removeCallbacks(this);
      handler.postDelayed(this, retryCount < 3 ? 3000 : 10000);
    } else {
      showError(nearbyResult.getError(), null);
    }
  }

  private void launchAppActivity() {
    PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, TransitActivity.class), 0);
    try {
      activity.send();
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    }
  }

  private boolean isWidgetActive() {
    if (powerManager == null)
      powerManager = (PowerManager) super.getSystemService(POWER_SERVICE);
    // Before API 20, isScreenOn is the only power check available. The widget counts as active
    // only when the screen is on and at least one widget id is stored.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn()) && getWidgetIds().length > 0;
  }

  private boolean isUpdateDue() {
    // if data hasn't been fetched in the last 2 minutes
    return services == null || System.currentTimeMillis() - lastUpdateTime > 120000;
  }

  private int[] getWidgetIds() {
    // Widget ids are stored as strings, and a non-numeric entry makes Integer.valueOf throw
    // NumberFormatException.
    Set<String> ids = TransitAppWidgetProvider.getWidgetIds(this);
    int[] widgetIds = new int[ids.size()];
    int i = 0;
    for (String id : ids) {
      widgetIds[i++] = Integer.valueOf(id);
    }
    return widgetIds;
  }

  /**
   * route is the next direction index for a route, or the product index for an Uber entry, as
   * built by buildClickIntent. If nothing has loaded yet, the pending load is cancelled and the
   * loader's result is taken directly. Only the first service with a matching id is changed, and
   * the widgets are then redrawn from memory without a new load.
   */
  private void changeDirection2(long idRef, int route) {
    if (services == null) {
      routeLoader.cancelPendingLoad();
      services = routeLoader.fetchNearbyResult().getServices();
    }
    if (services != null) {
      for (NearbyService service : services) if (service != null && service.getIdRef() == idRef) {
        if (service instanceof NearbyRoute) {
          ((NearbyRoute) service).changeDirection(route);
        } else if (service instanceof NearbyUber) {
          ((NearbyUber) service).setSelectedProductIndex(route);
        }
        break;
      }
      updateWidgets();
    } else {
      // Still no data, so the loading state is shown and a full fetch is requested.
      refreshWidgets(true);
    }
  }

  private void refreshWidgets(boolean fetch) {
    // The loading state is always shown first. Without a known position nothing else happens, and
    // the widgets stay in loading until onLocationChanged calls back in.
    RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_layout);
    views.setViewVisibility(R.id.refresh_widget_linear, View.GONE);
    views.setViewVisibility(R.id.loading_container, View.VISIBLE);
    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
    for (int id : getWidgetIds()) {
      mgr.updateAppWidget(id, views);
    }
    if (lastLocation != null) {
      TransitLib lib = TransitLib.getInstance(this);
      Location location = lastLocation;
      if (!lib.isNotificationsSuppressed()) {
        lib.updateLocation(location, true);
        // Both values are -1 when a fetch is asked for or the last render had too little to build
        // on. Otherwise the request id is 0 and the sequence is the displayed count, so 4 services
        // shown gives sequence 4.
        if (fetch || services == null || services.length < 2 || displayedCount == 0) {
          routeLoader.setUpdateRequestId(-1);
          routeLoader.setUpdateSequence(-1);
        } else {
          routeLoader.setUpdateRequestId(0);
          routeLoader.setUpdateSequence(displayedCount);
        }
        // Cancelling first leaves only the newest request to report back through onLoadComplete.
        routeLoader.cancelPendingLoad();
        routeLoader.startNearbyLoad();
      } else {
        // With notifications suppressed no load starts, and the widgets are redrawn from the
        // current list instead.
        if (services != null && services.length >= 2) {
          updateWidgets();
        } else {
          showError(ErrorType.MESSAGE, super.getString(R.string.no_nearby_lines));
        }
      }
    }
  }

  private void updateWidgets() {
    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
    int[] ids = getWidgetIds();
    // routeIdx is not reset for each widget, so services are dealt out in order across widgets.
    // With two widgets of 2 cells each, the first shows entries 0 and 1 and the second shows 2 and
    // 3.
    int routeIdx = 0;
    RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_layout);
    views.setOnClickPendingIntent(R.id.refresh_widget_linear, buildRefreshIntent(views));
    for (int widgetId : ids) {
      // One RemoteViews object serves every widget, so its container is emptied before each
      // widget's rows are added.
      views.removeAllViews(R.id.widget_container_layout);
      int colCnt = 1;
      int rowCnt = 1;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Bundle options = mgr.getAppWidgetOptions(widgetId);
        int orientation = super.getResources().getConfiguration().orientation;
        // Rows use the max height in portrait and the min height in landscape: 15 dp is
        // subtracted, then 90 dp per row, so 200 gives (200 - 15) / 90 = 2 rows. Columns are the
        // max width divided by 200, so 450 gives 2. Missing options give 0 rows and 1 column, and
        // both counts are raised to at least 1.
        rowCnt = (options.getInt(orientation == Configuration.ORIENTATION_PORTRAIT
                ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90) - 15) / 90;
        colCnt = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200) / 200;
        if (rowCnt < 1) rowCnt = 1;
        if (colCnt < 1) colCnt = 1;
      }

      // Holds the first service drawn in this widget, whose colors style the refresh bar.
      NearbyService primaryColor = null;
      for (int r = 0; r < rowCnt; ++r) {
        RemoteViews rowViews = new RemoteViews(super.getPackageName(), R.layout.widget_layout_horizontal);
        for (int c = 0; c < colCnt; ++c) {
          if (services != null && services.length > routeIdx) {
            NearbyService service = services[routeIdx++];
            if (service != null && service instanceof NearbyRoute) {
              if (primaryColor == null) {
                primaryColor = service;
              }
              rowViews.addView(R.id.widget_layout, buildRouteView((NearbyRoute) service));
            } else if (service != null && service instanceof NearbyUber && !((NearbyUber) service).getDirections().isEmpty()) {
              if (primaryColor == null) {
                primaryColor = service;
              }
              rowViews.addView(R.id.widget_layout, buildUberView((NearbyUber) service));
            } else {
              // A null entry, another service type or an Uber entry with no directions uses up its
              // index but not the cell, so the cell is filled from the next entry. Once the
              // entries run out, the remaining cells stay empty.
              --c;
            }
          }
        }
        views.addView(R.id.widget_container_layout, rowViews);
      }
      views.setViewVisibility(R.id.loading_container, View.GONE);
      if (ids.length > 0) {
        views.setViewVisibility(R.id.refresh_widget_linear, View.VISIBLE);
        views.setTextViewText(R.id.last_updated_text, getBaseContext().getString(R.string.last_updated_at, DateFormat.getTimeFormat(getBaseContext()).format(new Date())));
      } else {
        views.setViewVisibility(R.id.refresh_widget_linear, View.GONE);
      }
      if (primaryColor != null) {
        // The mask keeps the RGB bits and ANDs the alpha with 0xdd, so an opaque color gets alpha
        // 0xdd and turns slightly translucent.
        views.setInt(R.id.refresh_container, "setBackgroundColor", (primaryColor.getColor() & 0xddffffff));
        views.setTextColor(R.id.last_updated_text, primaryColor.getTextColor());
        views.setInt(R.id.refresh_icon, "setColorFilter", primaryColor.getTextColor());
      }
      mgr.updateAppWidget(widgetId, views);
    }
    if (services.length < 2) {
      views.setViewVisibility(R.id.refresh_widget_linear, View.VISIBLE);
      views.setTextViewText(R.id.last_updated_text, getBaseContext().getString(R.string.last_updated_at, DateFormat.getTimeFormat(getBaseContext()).format(new Date())));
    }
    // Counts every entry consumed across all widgets, skipped ones included.
    displayedCount = routeIdx;
  }

  private RemoteViews buildRouteView(NearbyRoute route) {
    RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_item);
    views.setInt(R.id.widget_background, "setBackgroundColor", (route.getColor() & 0xddffffff));
    views.setTextViewText(R.id.widget_number, route.getShortName());
    views.setTextColor(R.id.widget_number, route.getTextColor());
    views.setTextViewText(R.id.widget_label, route.getCurrentDirection().getHeadsign());
    views.setTextColor(R.id.widget_label, route.getTextColor());
    // The branch code is shown only when it is non-null and non-empty.
    if (route.getCurrentDirection().getBranchCode() != null && route.getCurrentDirection().getBranchCode().length() > 0) {
      views.setTextViewText(R.id.widget_branch, route.getCurrentDirection().getBranchCode());
      views.setTextColor(R.id.widget_branch, route.getTextColor());
      views.setViewVisibility(R.id.widget_branch, View.VISIBLE);
    }
    if (route.getCurrentDirection().isRealTime(0)) {
      views.setViewVisibility(R.id.widget_realtime, View.VISIBLE);
      views.setInt(R.id.widget_rt_wave_big, "setColorFilter", route.getTextColor());
      views.setInt(R.id.widget_rt_wave_small, "setColorFilter", route.getTextColor());
    } else {
      views.setViewVisibility(R.id.widget_realtime, View.GONE);
    }
    if (route.isFavorite()) {
      views.setViewVisibility(R.id.widget_favorite_image, View.VISIBLE);
      views.setInt(R.id.widget_favorite_image, "setColorFilter", route.getTextColor());
    }
    StringBuilder sb = new StringBuilder();
    final String min = super.getString(R.string.multiple_abbreviated_minute);
    // A time containing "<" is shown as given. Otherwise departures are joined with ", " after the
    // first and " & " after that, so 3, 8, 15 gives "3, 8 & 15" and a fourth, 20, adds " & 20".
    // Empty entries are appended without a separator.
    if (route.getCurrentDirection().getMinutes().indexOf("<") != -1) {
      sb.append(route.getCurrentDirection().getMinutes());
    } else {
      boolean addOr = false;
      for (String minutes : route.getCurrentDirection().getNextDepartures()) {
        if (sb.length() > 0 && !NumberFormatUtils.isEmpty(minutes)) {
          sb.append(addOr ? " & " : ", ");
          addOr = true;
        }
        sb.append(minutes);
      }
    }
    // No departure text at all reads as out of service, shown without the minutes unit.
    if (sb.length() == 0) {
      sb.append(super.getString(R.string.out_of_service));
    } else {
      sb.append(" ").append(min);
    }
    views.setTextViewText(R.id.widget_time, sb.toString());
    views.setTextColor(R.id.widget_time, route.getTextColor());
    views.setOnClickPendingIntent(R.id.widget_parent, buildClickIntent(route));

    if (route.getImageLeft() != null) {
      loadRouteImage(route, views, true);
    }
    if (route.getImageRight() != null) {
      loadRouteImage(route, views, false);
    }

    updateSpacers(route, views);
    views.setInt(R.id.widget_alerts, "setColorFilter", route.getTextColor());
    // The time stays visible in both cases, and alerts only add the alert icon next to it.
    if (!route.isDowntimeAlerts() && !route.isWarningAlerts()) {
      views.setViewVisibility(R.id.widget_time, View.VISIBLE);
      views.setViewVisibility(R.id.widget_alerts, View.GONE);
    } else {
      views.setViewVisibility(R.id.widget_time, View.VISIBLE);
      views.setViewVisibility(R.id.widget_alerts, View.VISIBLE);
    }
    return views;
  }

  private RemoteViews buildUberView(NearbyUber uber) {
    final RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_item);
    views.setInt(R.id.widget_background, "setBackgroundColor", (uber.getColor() & 0xddffffff));
    // Without a current direction only the background color is set.
    if (uber.getCurrentDirection() != null) {
      views.setTextViewText(R.id.widget_label, uber.getCurrentDirection().getHeadsign());
      views.setTextColor(R.id.widget_label, uber.getTextColor());

      views.setViewVisibility(R.id.widget_realtime, View.VISIBLE);
      views.setInt(R.id.widget_rt_wave_big, "setColorFilter", uber.getTextColor());
      views.setInt(R.id.widget_rt_wave_small, "setColorFilter", uber.getTextColor());

      final String min = super.getString(R.string.multiple_abbreviated_minute);
      // A numeric time is formatted through the n_min string, and anything else is shown as-is
      // followed by the unit.
      try {
        int minutes = Integer.parseInt(uber.getCurrentDirection().getMinutes());
        views.setTextViewText(R.id.widget_time, super.getString(R.string.n_min, minutes, min));
      } catch (NumberFormatException e) {
        views.setTextViewText(R.id.widget_time, uber.getCurrentDirection().getMinutes() + " " + min);
      }
      views.setTextColor(R.id.widget_time, uber.getTextColor());
      views.setOnClickPendingIntent(R.id.widget_parent, buildClickIntent(uber));
      final String imageUrl = uber.getCurrentDirection().getImage();
      views.setInt(R.id.widget_image_left, "setColorFilter", uber.getTextColor());
      // A cached bitmap is used directly. Otherwise a car placeholder is shown, and the callback
      // stores the fetched image in the shared cache so later renders take it from there.
      if (bitmapCache.containsKey(imageUrl)) {
        views.setImageViewBitmap(R.id.widget_image_left, bitmapCache.get(imageUrl));
      } else {
        views.setImageViewResource(R.id.widget_image_left, R.drawable.uber_car);
        RouteImageUtility.loadImage(this, imageUrl, RouteImageUtility.RouteImageType.VERY_SMALL, false, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
          @Override
          public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
            if (data != null) {
              bitmapCache.put(imageUrl, data);
              views.setImageViewBitmap(R.id.widget_image_left, bitmapCache.get(imageUrl));
            }
          }
        });
      }
      views.setViewVisibility(R.id.widget_alerts, View.GONE);
    }
    return views;
  }

  private void loadRouteImage(final NearbyRoute route, final RemoteViews views, boolean left) {
    final int imgId = left ? R.id.widget_image_left : R.id.widget_image_right;

    String imageUrl = left ? route.getImageLeft() : route.getImageRight();
    views.setInt(imgId, "setColorFilter", route.getTextColor());
    // On a cache hit the image is set at once and the short name set in buildRouteView stays.
    if (bitmapCache.containsKey(imageUrl)) {
      views.setImageViewBitmap(imgId, bitmapCache.get(imageUrl));
    } else {
      // full name shown until the image has loaded
      views.setTextViewText(R.id.widget_number, route.getName());
      final String cacheKey = imageUrl;
      // On load the bitmap is scaled to 75%, so 40 x 20 px becomes 30 x 15. It is cached under the
      // URL read before the call, and the number text goes back to the short name.
      RouteImageUtility.loadRouteImageSide(this, route, RouteImageUtility.RouteImageType.NEARBY, left, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
        @Override
        public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
          if (data != null) {
            data = Bitmap.createScaledBitmap(data, (int) (data.getWidth() * 0.75), (int) (data.getHeight() * 0.75), true);
            bitmapCache.put(cacheKey, data);
            views.setImageViewBitmap(imgId, bitmapCache.get(cacheKey));
            views.setTextViewText(R.id.widget_number, route.getShortName());
          }
        }
      });
    }
  }

  private PendingIntent buildClickIntent(NearbyService service) {
    int nid = 0;
    // The position extra is the next direction and wraps around: current 1 of 2 gives (1 + 1) % 2
    // = 0. Services without directions send 0.
    if (service instanceof NearbyService.DirectionedService) {
      NearbyService.DirectionedService directionedService = (NearbyService.DirectionedService) service;
      nid = directionedService.getCurrentDirectionIndex() + 1;
      nid %= directionedService.getDirections().size();
    }
    Intent intent = new Intent(this, WidgetService.class);
    intent.setAction("TRANSIT_APPWIDGET_CLICK");
    intent.putExtra("index", service.getIdRef());
    intent.putExtra("position", nid);
    // Extras play no part in PendingIntent matching, so only the request code, taken from the
    // intent's hash code, can separate one item's intent from another's.
    return PendingIntent.getService(this, intent.hashCode(), intent, 0);
  }

  private PendingIntent buildRefreshIntent(RemoteViews views) {
    Intent intent = new Intent(this, WidgetService.class);
    intent.setAction("TRANSIT_APPWIDGET_REFRESH");
    // A refresh tap reaches onStartCommand with the refresh action, which drops the position and
    // waits for a new fix.
    return PendingIntent.getService(this, intent.hashCode(), intent, 0);
  }

  private void showError(ErrorType et, String msg) {
    AppWidgetManager mgr = AppWidgetManager.getInstance(this);
    int[] ids = getWidgetIds();
    RemoteViews views = new RemoteViews(super.getPackageName(), R.layout.widget_layout);
    for (int id : ids) {
      views.setOnClickPendingIntent(R.id.widget_error, PendingIntent.getActivity(this, 0, new Intent(this, TransitActivity.class), 0));
      // ErrorType.MESSAGE shows msg as given, and any other type shows its title string and
      // ignores msg. The refresh bar then reads refresh, and tapping the error opens the app.
      if (et == ErrorType.MESSAGE) {
        views.setTextViewText(R.id.widget_error_text, msg);
      } else {
        views.setTextViewText(R.id.widget_error_text, super.getString(et.getTitleId()));
      }
      views.setViewVisibility(R.id.loading_container, View.GONE);
      views.setViewVisibility(R.id.refresh_widget_linear, View.VISIBLE);
      views.setTextViewText(R.id.last_updated_text, getBaseContext().getString(R.string.refresh));
      views.setOnClickPendingIntent(R.id.refresh_widget_linear, buildRefreshIntent(views));
      mgr.updateAppWidget(id, views);
    }
  }

  private void updateSpacers(NearbyRoute route, RemoteViews views) {
    // With a short name, each spacer follows whether its side has an image. Without one, the left
    // spacer is hidden and the right spacer shows only when both images exist.
    if (!NumberFormatUtils.isEmpty(route.getShortName())) {
      if (route.getImageLeft() != null) {
        views.setViewVisibility(R.id.widget_image_left_spacer, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.widget_image_left_spacer, View.GONE);
      }
      if (route.getImageRight() != null) {
        views.setViewVisibility(R.id.widget_image_right_spacer, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.widget_image_right_spacer, View.GONE);
      }
    } else {
      views.setViewVisibility(R.id.widget_image_left_spacer, View.GONE);
      if (route.getImageLeft() != null && route.getImageRight() != null) {
        views.setViewVisibility(R.id.widget_image_right_spacer, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.widget_image_right_spacer, View.GONE);
      }
    }
  }

  private void saveState() {
    SharedPreferences.Editor editor = super.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit()
            .putLong("widget_last_update", lastUpdateTime)
            .putLong("widget_last_click", lastClickTime);
    // The location keys are written only when a position is known, so otherwise the previously
    // saved position stays. The coordinates are narrowed to float, and initialize reads them back.
    if (lastLocation != null) {
      editor.putFloat("widget_last_latitude", (float) lastLocation.getLatitude())
              .putFloat("widget_last_longitude", (float) lastLocation.getLongitude())
              .putLong("widget_last_location", lastLocationTime);
    }
    // apply() commits to memory at once and writes to disk in the background.
    editor.apply();
  }
}
