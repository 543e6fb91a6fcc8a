/*
 * Shows one route's itineraries on a map alongside a matching stop list. A loader delivers
 * MapItinerary arrays to onItinerariesLoaded, which merges their stops into the list adapter,
 * draws each shape split at the closest stop, adds stop markers and frames the camera once. After
 * onResume registers with TransitLib, vehicle positions arrive as messages in handleMessage, which
 * feeds a VehicleMarkerManager and may show a one-time banner about approximate positions. Every
 * map object added is tracked so that clearMapOverlays can remove it on pause and on reload, and
 * onResume redraws from the cached itineraries. Taps on the list, markers and info windows open a
 * sheet of stop actions, the schedule screen or connecting lines, or post a riding selection on
 * the EventBus.
 */
package com.calvalio.CTPM.screen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.StopAdapter;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.loader.ItineraryLoader;
import com.calvalio.CTPM.model.cpp.MapItinerary;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.ui.HybridListView;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.ListViewStyler;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.PolylineDecoder;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.VehicleMarkerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItineraryScreen extends BaseItinerariesScreen implements Handler.Callback, LoaderManager.LoaderCallbacks<MapItinerary[]>,
  View.OnClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
  @BindView(R.id.stop_list)
  protected HybridListView listView;
  @BindView(R.id.vehicle_warning)
  protected LinearLayout warning;
  @BindView(R.id.vehicle_warning_details)
  protected TextView warningDetails;
  @BindView(R.id.warning_dismiss)
  protected ImageButton warningDismiss;
  @BindView(R.id.vehicle_image)
  protected ImageView warningImage;
  /**
   * Last non-null loader result, kept so onResume can redraw and restart vehicle updates without
   * reloading.
   */
  private MapItinerary[] itineraries;
  private VehicleMarkerManager vehicleOverlay;
  /**
   * Destination pin added by onMapCreated. While it is set, onMapCreated skips its camera and pin
   * step, and framing code uses its position in place of the origin or the user location.
   */
  private Marker locationMarker = null;
  /**
   * Marker of the closest stop from the last addStopMarkers run. Zoom changes never hide it.
   */
  private Marker selectedMarker = null;
  /**
   * Marker whose info window the list selection last opened. handleStopSelection compares taps
   * against it.
   */
  private Marker activeStopMarker = null;
  /**
   * Maps each stop marker to its Stop, for info-window clicks and for finding a list row's marker.
   */
  private Map<Marker, Stop> stopMarkers = new HashMap<>();
  /**
   * Holds the direction arrows and the closest stop's marker. clearMapOverlays removes these along
   * with the stop markers.
   */
  private List<Marker> extraMarkers = new ArrayList<>();
  private List<Polyline> polylines = new ArrayList<>();
  /**
   * -1 means the zoom is unknown, so the first camera event that arrives while markers exist is
   * processed.
   */
  private float currentZoom = -1;
  /**
   * shouldFitBounds lets the camera be framed only once per instance, either on load or around a
   * vehicle. vehicleLocationPending stays true until a vehicle batch with a known source type
   * arrives.
   */
  private boolean fromAnnouncement, warningShown, shouldFitBounds = true, vehicleLocationPending = true;
  /**
   * closestScheduleItem is set by addStopMarkers to the schedule entry of the closest stop.
   */
  private ScheduleItem scheduleItem, closestScheduleItem;
  private SharedPreferences prefs;
  private StopAdapter stopAdapter;
  private TimeZone timeZone;

  public ItineraryScreen() {
    super(R.layout.screen_map);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Binds the shared list and map views and, when a route is set, prepares the adapter, banner
    // state and loader.
    super.onViewCreated(view, savedInstanceState);
    super.bindTrackButton(ButterKnife.findById(view, R.id.current_location_button));
    prefs = super.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Activity.MODE_PRIVATE);
    // The adapter survives view recreation, so the list keeps its rows while the loader result is
    // redelivered.
    if (stopAdapter == null) {
      stopAdapter = new StopAdapter(super.getContext());
      stopAdapter.setOnClickListener(this);
    }
    ((TransitActivity) getActivity()).forwardTouchEvents(null);
    listView.setAdapter(stopAdapter);
    listView.setMapView(ButterKnife.findById(super.getActivity(), R.id.map));
    listView.setMap(super.getMap());
    listView.setCurrentLocationButton(ButterKnife.findById(view, R.id.current_location_button));

    // All route-dependent setup is skipped without a route. onResume then leaves the screen.
    if (super.getRoute() != null) {
      timeZone = TimeZone.getTimeZone(super.getRoute().getTimeZone());
      stopAdapter.setTimeZone(timeZone);
      // Only the presence of the per-feed key counts, so a dismissal written by onDismissClick
      // keeps the banner off for that feed.
      warningShown = prefs.contains("vehicle_banner_" + super.getRoute().getFeedID());
      stopAdapter.setRoute(super.getRoute());
      Bundle arguments = super.getArguments();
      scheduleItem = ((ScheduleItem) arguments.getSerializable("schedule"));
      fromAnnouncement = arguments.getBoolean("fromAnnouncement");
      // initLoader reuses an existing loader for this id, so returning to the screen doesn't
      // refetch the itineraries.
      super.getLoaderManager().initLoader(R.id.loader_itineraries, null, this);
      if (scheduleItem != null) {
        super.setupHeader(false, scheduleItem.getHeadsign());
      } else {
        super.setupHeader(true);
      }
      // Seeding the zoom means a later camera event with the same zoom does not toggle stop
      // visibility.
      if (super.getMap() != null)
        currentZoom = super.getMap().getCameraPosition().zoom;
      ListViewStyler.applyColor(listView, super.getRoute().getColor(), 2);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A missing route means the arguments are unusable, so the screen backs out.
    if (super.getRoute() == null)
      super.getActivity().onBackPressed();
    if (super.getMap() != null) {
      super.getMap().setOnMarkerClickListener(this);
      super.getMap().setOnInfoWindowClickListener(this);
    }
    // Registers this screen as the handler for message 3, which carries arrays of vehicle
    // locations to handleMessage.
    TransitLib.getInstance(super.getActivity()).registerCallback(3, this);
    // onPause cleared every overlay, so the cached itineraries are redrawn and vehicle updates
    // restarted.
    if (itineraries != null) {
      ItineraryLoader.startVehicleLocationUpdates(super.getRoute(), scheduleItem);
      for (MapItinerary itinerary : itineraries)
        showItinerary(itinerary);
    }
  }

  @Override
  public void onPause() {
    // Updates stop and the callback is removed before clearing, so no vehicle batch reaches
    // handleMessage after the overlays are gone.
    ItineraryLoader.stopVehicleLocationUpdates(super.getRoute());
    TransitLib.getInstance(super.getActivity()).registerCallback(3, null);

    clearMapOverlays();
    if (locationMarker != null) {
      locationMarker.remove();
      locationMarker = null;
    }

    super.onPause();

    if (super.getMap() != null) {
      super.getMap().setOnMarkerClickListener(null);
      super.getMap().setOnInfoWindowClickListener(null);
      // Resets the map padding so that screens shown later don't inherit it.
      super.getMap().setPadding(0, 0, 0, 0);
    }
  }

  @Override
  public void onClick(View v) {
    // Only adapter views tagged with a Stop start Go; any other click is ignored.
    Stop stop = (Stop) v.getTag(R.id.tag_announcement);
    if (stop != null)
      startGo(stop);
  }

  @OnClick(R.id.warning_dismiss)
  public void onDismissClick(View v) {
    warning.setVisibility(View.GONE);
    // Writes the per-feed key whose presence onViewCreated and onTabSelected read as "already
    // shown".
    prefs.edit().putBoolean("vehicle_banner_" + getRoute().getFeedID(), true).apply();
  }

  @Override
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCameraPosition(CameraEvents.CameraMoved position) {
    CameraPosition cameraPosition = position.position;
    // Only a real zoom change with markers present does work. Pans at the same zoom are ignored,
    // including for the vehicle overlay.
    if (currentZoom != cameraPosition.zoom && !stopMarkers.isEmpty()) {
      // Stops show when the zoom is above the route type's threshold. For a bus route (threshold
      // 13), zoom 14 shows them and zoom 12 hides them.
      boolean shouldShow = cameraPosition.zoom > getZoomForRouteType();
      currentZoom = cameraPosition.zoom;
      // Reads the visibility of one unselected stop marker as the state of all of them and only
      // loops when the zoom crosses the threshold. The selected marker is left as it is, so it
      // stays visible at every zoom.
      if (unselectedStopMarkersVisible(shouldShow) != shouldShow)
        for (Marker stopMarker : stopMarkers.keySet())
          if (stopMarker != selectedMarker)
            stopMarker.setVisible(shouldShow);
      if (vehicleOverlay != null)
        vehicleOverlay.onCameraChanged(cameraPosition);
    }
  }

  /**
   * Returns the visibility of the first unselected marker in map iteration order. With no
   * unselected marker it returns the fallback, so the caller skips its loop.
   */
  private boolean unselectedStopMarkersVisible(boolean fallback) {
    for (Marker stopMarker : stopMarkers.keySet())
      if (stopMarker != selectedMarker)
        return stopMarker.isVisible();
    return fallback;
  }

  @Override
  public void onTabSelected(int direction) {
    // Stops the old direction's vehicle updates. A reload restarts them through
    // onItinerariesLoaded.
    ItineraryLoader.stopVehicleLocationUpdates(super.getRoute());
    super.onTabSelected(direction);
    StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_route_map, R.string.stats_route_map_switch_direction);
    // With a fixed schedule item the itineraries do not depend on direction, so no reload happens.
    if (scheduleItem == null) {
      warningShown = prefs.contains("vehicle_banner_" + super.getRoute().getFeedID());
      super.getLoaderManager().restartLoader(R.id.loader_itineraries, null, this);
    }
  }

  @OnItemClick(R.id.stop_list)
  public void onStopClick(AdapterView<?> parent, int position) {
    handleStopSelection(parent, position, false);
  }

  @OnItemLongClick(R.id.stop_list)
  public boolean onStopLongClick(AdapterView<?> parent, int position) {
    handleStopSelection(parent, position, true);
    // Returns true to consume the long press, so the short-click handler does not also fire.
    return true;
  }

  @Override
  public Loader<MapItinerary[]> onCreateLoader(int id, Bundle args) {
    // The loader is built from the current route and schedule item, so restartLoader picks up a
    // changed direction from the base screen.
    return new ItineraryLoader(super.getActivity(), super.getRoute(), scheduleItem);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMapCreated(CameraEvents.CameraStarted moved) {
    // Runs on map creation events and directly from onItinerariesLoaded. It rebinds the list to
    // the current map either way.
    listView.setMap(super.getMap());
    listView.setMapView(ButterKnife.findById(super.getActivity(), R.id.map));
    // The pin step runs until a pin exists. If the location or placemark is missing, it is retried
    // on the next call.
    if (locationMarker == null) {
      if (selectedMarker != null)
        super.moveCameraTo(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude, 15, false);
      if (!super.isAllRoute() && super.getMap() != null) {
        LatLng latLng = super.getDestinationPlacemark().getLatLng();
        Location location = super.getLastLocation();
        if (location != null && latLng != null) {
          Bitmap locationBitmap = MapIconRenderer.getBitmapById(ContextCompat.getColor(super.getContext(), R.color.simulated_pin), super.getContext());
          MarkerOptions marker = new MarkerOptions().position(latLng);
          marker.icon(BitmapDescriptorFactory.fromBitmap(locationBitmap)).anchor(.5f, .5f);

          // Within 50 of the last location the pin is added hidden, yet its position is still used
          // for framing.
          if (DistanceUtils.distanceBetween(latLng, location) > 50)
            marker.visible(true);
          else
            marker.visible(false);

          locationMarker = super.getMap().addMarker(marker);
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    listView.requestLayout();
  }

  @Override
  public void onLoadFinished(Loader<MapItinerary[]> loader, MapItinerary[] data) {
    onItinerariesLoaded(loader, data);
  }

  public void onItinerariesLoaded(Loader<MapItinerary[]> loader, MapItinerary[] itineraries) {
    // A null result keeps the previous itineraries. An empty array is stored, but nothing is
    // cleared or drawn.
    if (itineraries != null) {
      this.itineraries = itineraries;
      ItineraryLoader.startVehicleLocationUpdates(super.getRoute(), scheduleItem);
    }
    if (itineraries != null && itineraries.length > 0) {
      // Clears before redrawing, so a reload or direction switch leaves no duplicate markers or
      // lines.
      clearMapOverlays();
      // Called directly so the destination pin exists before the camera is framed below.
      onMapCreated(new CameraEvents.CameraStarted());
      LatLngBounds.Builder builder = LatLngBounds.builder();
      populateStops(itineraries);
      for (MapItinerary itinerary : itineraries) {
        showItinerary(itinerary);
        for (Stop stop : itinerary.getStops()) {
          // A whole-route view bounds every stop, while a single trip bounds only closest stops.
          if (super.isAllRoute() || stop.isClosest())
            builder.include(stop.getPosition());
        }
      }
      if (shouldFitBounds) {
        // A whole route opened from an announcement is not fitted. It falls into the single-trip
        // branch, which moves only when a closest stop was found.
        if (super.isAllRoute() && !fromAnnouncement)
          super.fitBounds(builder.build(), false);
        else {
          if (selectedMarker != null) {
            LatLng previous = null;
            if (locationMarker != null)
              previous = locationMarker.getPosition();
            else if (super.getOriginPlacemark() != null)
              previous = super.getOriginPlacemark().getLatLng();

            // Example: origin at latitude 0 and stop at 0.002, within 500. The extrapolated point
            // is 0.003, so the bounds span 0 to 0.003 and the camera centres at 0.0015, showing
            // the origin and the stretch past the stop.
            if (previous != null && DistanceUtils.distanceBetween(selectedMarker.getPosition(), previous) < 500) {
              builder.include(previous);
              builder.include(extrapolatePoint(previous, selectedMarker.getPosition()));
              LatLng target = builder.build().getCenter();
              super.moveCameraTo(target.latitude, target.longitude, 15f, false);
            } else
              super.moveCameraTo(selectedMarker.getPosition().latitude, selectedMarker.getPosition().longitude, 15f, false);
          }
        }
        shouldFitBounds = false;
      }
      TransitLib instance = TransitLib.getInstance(super.getActivity());
      instance.sendMessageDelayed(instance.obtainMessage(3), 0);
    }
  }

  private LatLng extrapolatePoint(LatLng previous, LatLng current) {
    // Returns the point half a segment beyond current, on the line from previous. For example,
    // previous (0,0) and current (2,4) give (3,6).
    return new LatLng(current.latitude + ((current.latitude - previous.latitude) / 2), current.longitude + ((current.longitude - previous.longitude) / 2));
  }

  @Override
  public void onLoaderReset(Loader<MapItinerary[]> loader) {
    /*This method is to do nothing*/
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // Only stop markers map to a Stop, so info windows on vehicles, arrows or the pin do nothing.
    // The sheet omits "show on map" because the marker is already on it.
    Stop stop = stopMarkers.get(marker);
    if (stop != null)
      showStopActions(stop, false);
  }

  @Override
  public boolean handleMessage(Message message) {
    // Ignores batches while the screen is hidden, before the map exists, or when the message
    // carries no array.
    if (super.isVisible() && super.getMap() != null && message != null && message.obj != null) {
      VehicleLocation[] vehicleLocations = (VehicleLocation[]) message.obj;
      // The overlay is created lazily. clearMapOverlays drops it, so the next batch builds a fresh
      // one on the current map.
      if (vehicleOverlay == null)
        vehicleOverlay = new VehicleMarkerManager(super.getContext(), super.getMap());
      vehicleOverlay.updateVehicles(vehicleLocations);
      // The banner is chosen from the first vehicle's source type. An Unknown type leaves the
      // choice pending for a later batch.
      if (vehicleLocations.length > 0 && vehicleLocationPending && vehicleLocations[0].sourceType != VehicleLocation.SourceType.Unknown) {
        showVehicleWarning(vehicleLocations[0].sourceType);
        vehicleLocationPending = false;
      }
      for (VehicleLocation vehicleLocation : vehicleLocations) {
        // Frames around a vehicle only for a single trip that has not been framed yet, with
        // real-time data and the closest departure at most 300000 ms away. For example, a
        // departure 4 minutes (240000 ms) away qualifies, and so does one already in the past.
        if (vehicleLocation.hasRealTime && vehicleLocationPending && closestScheduleItem != null && !super.isAllRoute() && closestScheduleItem.getDeparture() - System.currentTimeMillis() <= 1000 * 60 * 5 && shouldFitBounds) {
          fitBoundsToVehicle(vehicleLocation);
          shouldFitBounds = false;
        }
      }
    }
    // Always reports the message as handled.
    return true;
  }

  private void showVehicleWarning(VehicleLocation.SourceType sourceType) {
    // Once the banner is shown or dismissed, later calls hide it. Only Prediction and Schedule
    // produce text; any other type hides it.
    if (!warningShown)
      switch (sourceType) {
        case Prediction:
          warningDetails.setText(R.string.vehicle_locations_banner_subtitle_approximate_location);
          break;
        case Schedule:
          warningDetails.setText(R.string.vehicle_locations_banner_subtitle_scheduled_location);
          break;
        default:
          warning.setVisibility(View.GONE);
          return;
      }
    else {
      warning.setVisibility(View.GONE);
      return;
    }

    warning.setVisibility(View.VISIBLE);
    warningDismiss.setColorFilter(ContextCompat.getColor(super.getContext(), R.color.secondary_text_color));
    // Marks the banner as shown for this instance only; the preference is written on dismiss.
    warningShown = true;

    if (getRoute() != null) {
      // The vehicle image appears only when a route is set.
      RouteImageUtility.loadImageInto(super.getContext(), getRoute().getVehicleImage(), RouteImageUtility.RouteImageType.OTHER, warningImage);
      warningImage.setVisibility(View.VISIBLE);
    } else
      warningImage.setVisibility(View.GONE);
  }

  private void populateStops(MapItinerary[] itineraries) {
    // Fills the adapter from the merged stops. A single trip lists the stop just before the
    // closest one and every stop from the closest on; a whole route lists them all.
    List<Stop> stops = collectUniqueStops(itineraries);
    stopAdapter.clear();
    Location lastLocation = super.getLastLocation();
    if (!super.isAllRoute()) {
      int closestStop = -1;
      for (int j = 0; j < stops.size(); j++) {
        // Only the first stop flagged closest is used. The near flag is set when it lies under
        // 1500 from the last location and a map exists.
        if (stops.get(j).isClosest() && closestStop == -1) {
          boolean close = false;
          if (lastLocation != null && super.getMap() != null)
            close = DistanceUtils.distanceBetween(stops.get(j).getPosition(), new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) < 1500;
          stopAdapter.setNearClosestStop(close);
          closestStop = j;
        }
        // Only the stop right before the closest one and the stops from the closest one on are listed
        if (closestStop != -1 || j + 1 < stops.size() && stops.get(j + 1).isClosest())
          stopAdapter.add(stops.get(j));
      }
      // The closest stop sits at row 1 when a stop before it was listed, otherwise at row 0.
      int closestPosition = closestStop > 0 ? 1 : 0;
      stopAdapter.setClosestStopPosition(closestPosition);
      stopAdapter.setSelectedPosition(closestPosition);
    } else
      for (int i = 0; i < stops.size(); i++)
        stopAdapter.add(stops.get(i));
  }

  // Merges the stops of all itineraries in order, inserting each new stop after the last stop already known
  private List<Stop> collectUniqueStops(MapItinerary[] itineraries) {
    // j is the insertion point: just after the last stop of this itinerary already in the list.
    // Example: A,B,C then A,D,C. A is found at 0, so D is inserted at 1, giving A,D,B,C, and C is
    // found at 3.
    List<Stop> stops = new ArrayList<>();
    for (MapItinerary itinerary : itineraries) {
      if (itinerary != null) {
        SparseArray<String> stopIds = new SparseArray<>();
        int j = 0;
        for (Stop stop : itinerary.getStops()) {
          int id = stop.getId();
          boolean found = false;
          // stopIds marks stops this itinerary itself inserted. When one of them repeats, it is
          // appended again at the end, so a looping trip keeps both visits.
          if (stopIds.get(id) == null) {
            for (int k = 0; k < stops.size(); k++) {
              if (stops.get(k).getId() == id) {
                found = true;
                j = k + 1;
                break;
              }
            }
          } else
            j = stops.size();
          if (!found) {
            stops.add(j, stop);
            stopIds.append(id, "");
            j++;
          }
        }
      }
    }
    return stops;
  }

  private void fitBoundsToVehicle(VehicleLocation vehicleLocation) {
    // Frames the vehicle, the user (or the destination pin when present) and the selected stop.
    // vehicleLoc is a second vehicle location that is overwritten with the selected stop's
    // position.
    Location userLocation = super.getLastLocation();
    Location vehicleLoc = vehicleLocation.toLocation();
    if (locationMarker != null) {
      userLocation.setLatitude(locationMarker.getPosition().latitude);
      userLocation.setLongitude(locationMarker.getPosition().longitude);
    }
    if (selectedMarker != null) {
      vehicleLoc.setLatitude(selectedMarker.getPosition().latitude);
      vehicleLoc.setLongitude(selectedMarker.getPosition().longitude);
    }
    DisplayMetrics metrics = new DisplayMetrics();
    super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    if (super.getView() != null)
      super.fitLocations(metrics.widthPixels, metrics.heightPixels - DimensionUtils.getScreenHeight(getActivity()), vehicleLocation.toLocation(), userLocation, vehicleLoc);
  }

  private void showItinerary(final MapItinerary itinerary) {
    // Until the map exists, it retries every 200 ms, each attempt posting the next, with no limit.
    if (super.getMap() != null) {
      drawRoutePolylines(itinerary);
      addStopMarkers(itinerary);
    } else
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          showItinerary(itinerary);
        }
      }, 200);
  }

  private void drawRoutePolylines(MapItinerary itinerary) {
    if (super.isAdded()) {
      Resources resources = super.getResources();
      // Builds four lines: white casings under coloured lines (zIndex 100 versus 200), with the
      // stretch up to the closest stop drawn at 0.55 width and the stretch after it at 0.8.
      PolylineOptions whiteIncoming = new PolylineOptions();
      whiteIncoming.color(0xffffffff).zIndex(100f);
      whiteIncoming.width(resources.getDimension(R.dimen.white_path_size) * 0.55f);
      PolylineOptions incoming = new PolylineOptions();
      incoming.zIndex(200f);
      incoming.width(resources.getDimension(R.dimen.color_path_size) * 0.55f);
      PolylineOptions whiteOutgoing = new PolylineOptions();
      whiteOutgoing.color(0xffffffff).zIndex(100f);
      whiteOutgoing.width(resources.getDimension(R.dimen.white_path_size) * 0.8f);
      PolylineOptions outgoing = new PolylineOptions();
      outgoing.zIndex(200f);
      outgoing.width(resources.getDimension(R.dimen.color_path_size) * 0.8f);

      // Routes using white text draw the upcoming part in the route colour and the earlier part
      // blended halfway to white. Other routes use black and translucent black.
      if (getRoute().isUseWhiteTextColor()) {
        incoming.color(MapIconRenderer.blendColors(getRoute().getColor(), 0xffffffff, .5f));
        outgoing.color(getRoute().getColor());
      } else {
        incoming.color(0xbb000000);
        outgoing.color(0xff000000);
      }

      String shape = itinerary.getShape();
      if (shape != null) {
        List<LatLng> path = PolylineDecoder.decode(shape);
        int closestStopIndex = findClosestShapeIndex(path, itinerary);
        // The shape point nearest the closest stop goes into both halves so they meet. With index
        // -1, every point goes to the outgoing lines and none to the incoming ones.
        for (int i = 0; i < path.size(); i++) {
          if (i >= closestStopIndex) {
            whiteOutgoing.add(path.get(i));
            outgoing.add(path.get(i));
          }
          if (i <= closestStopIndex) {
            whiteIncoming.add(path.get(i));
            incoming.add(path.get(i));
          }
        }
      }
      // All four lines are added and tracked even when empty, so clearMapOverlays can remove them.
      polylines.add(super.getMap().addPolyline(whiteIncoming));
      polylines.add(super.getMap().addPolyline(whiteOutgoing));
      polylines.add(super.getMap().addPolyline(incoming));
      polylines.add(super.getMap().addPolyline(outgoing));
    }
  }

  /**
   * Returns the index of the shape point nearest the first closest stop. It returns -1 when no
   * stop is closest or the path is empty. The results array is scratch space reused across
   * distance calls.
   */
  private int findClosestShapeIndex(List<LatLng> path, MapItinerary itinerary) {
    LatLng closestStopPos = null;
    for (Stop stop : itinerary.getStops())
      if (stop.isClosest()) {
        closestStopPos = stop.getPosition();
        break;
      }
    int closestStopIndex = -1;
    if (closestStopPos != null) {
      float[] results = new float[1];
      double bestDistance = Double.MAX_VALUE;
      for (int i = 0; i < path.size(); i++) {
        double distance = DistanceUtils.distanceBetween(path.get(i), closestStopPos, results);
        if (distance < bestDistance) {
          bestDistance = distance;
          closestStopIndex = i;
        }
      }
    }
    return closestStopIndex;
  }

  private void addStopMarkers(MapItinerary itinerary) {
    if (super.isAdded()) {
      int routeColor = super.getRoute().getColor();
      int routePillColor = MapIconRenderer.blendColors(routeColor, 0xFFFFFFFF, .5f);
      Resources resources = super.getResources();
      BitmapDescriptor dotIcon = MapIconRenderer.createDotIcon(routePillColor, resources, 0.55f);
      BitmapDescriptor dotSmallIcon = MapIconRenderer.createDotIcon(routeColor, resources, 0.8f);
      final boolean zoomedOut = super.getMap().getCameraPosition().zoom > getZoomForRouteType();
      // One MarkerOptions is reused for every stop. Position, title, snippet, icon and visibility
      // are set on each pass so that no value leaks to the next stop.
      MarkerOptions marker = new MarkerOptions().anchor(.5f, .5f);
      List<ScheduleItem> scheduleItems = itinerary.getScheduleItems();
      long previousDeparture = -1;
      Stop stop, previousStop = null;
      // i walks the stops, and j consumes one schedule item per stop while items remain, so items
      // are matched to stops by order.
      for (int i = 0, j = 0; i < itinerary.getStops().size(); i++) {
        stop = itinerary.getStops().get(i);
        marker.position(stop.getPosition()).title(stop.getName()).snippet(null).icon(dotSmallIcon);
        if (!super.isAllRoute() && scheduleItems.size() > j) {
          ScheduleItem scheduleItem = scheduleItems.get(j);
          stop.setNextDeparture(scheduleItem.getDeparture());
          // "<" marks a frequency in seconds, "|" a departure time; the leading digit tells a later stop from the closest one
          if (previousDeparture != -1) {
            if (scheduleItem.isFrequency())
              marker.snippet("0<" + (scheduleItem.getDeparture() - previousDeparture) / 1000);
            else {
              long departure = stop.getNextDeparture();
              // Shifts the epoch value by the device zone's offset and then by the route zone's
              // offset. Formatting it in the device zone then shows the route's local time.
              departure -= TimeZone.getDefault().getOffset(departure);
              departure += timeZone.getOffset(departure);
              marker.snippet("0|" + (departure));
            }
            marker.icon(dotSmallIcon);
          } else
            marker.snippet(null).icon(dotIcon);
          if (stop.isClosest()) {
            // The closest stop overwrites any earlier snippet with "1<" plus the headway, or "1|"
            // plus the raw departure. Its departure becomes the base for later stops.
            closestScheduleItem = scheduleItem;
            if (scheduleItem.isFrequency())
              marker.snippet("1<" + scheduleItem.getFrequencyHeadwaySec());
            else
              marker.snippet("1|" + (scheduleItem.getDeparture()));

            previousDeparture = scheduleItem.getDeparture();

            marker.icon(MapIconRenderer.createDotIcon(routeColor, resources, 0.8f));
          } else if (previousStop != null && previousStop.isClosest())
            addDirectionMarker(previousStop, stop);
          j++;
        }
        // Closest stops stay visible at any zoom. Other stops follow the same threshold rule as
        // onCameraPosition.
        marker.visible(stop.isClosest() || zoomedOut);
        previousStop = stop;
        Marker stopMarker = super.getMap().addMarker(marker);
        if (stop.isClosest()) {
          // If several stops are flagged closest, the last one becomes selected and active.
          selectedMarker = activeStopMarker = stopMarker;
          selectedMarker.showInfoWindow();
          extraMarkers.add(stopMarker);
        }
        stopMarkers.put(stopMarker, stop);
      }
    }
  }

  private void addDirectionMarker(Stop stop, Stop nextStop) {
    float bearing = (float) stop.getLocation().bearingTo(nextStop.getLocation());
    BitmapDescriptor directionIcon = MapIconRenderer.createDirectionArrowIcon(super.getRoute().getPathColor(), bearing, super.getResources());
    double lngDiff = nextStop.getPosition().longitude - stop.getPosition().longitude;
    double latDiff = nextStop.getPosition().latitude - stop.getPosition().latitude;
    // The anchor corner follows the direction to the next stop. Example: a next stop north-east
    // gives (0,0), putting the icon's top-left corner on the stop. An equal coordinate gives 0.5,
    // centring the icon on that axis.
    float anchorX = lngDiff > 0 ? 0f : (lngDiff < 0 ? 1f : .5f);
    float anchorY = latDiff > 0 ? 0f : (latDiff < 0 ? 1f : .5f);
    MarkerOptions directionMarker = new MarkerOptions().position(stop.getPosition()).icon(directionIcon).anchor(anchorX, anchorY);
    extraMarkers.add(super.getMap().addMarker(directionMarker));
  }

  /**
   * Returns the zoom above which unselected stop markers are shown.
   */
  private float getZoomForRouteType() {
    switch (super.getRoute().getType()) {
      case SUBWAY:
        return 11;
      case TRAIN:
        return 10;
      default:
        return 13;
    }
  }

  private void clearMapOverlays() {
    for (Marker marker : stopMarkers.keySet())
      marker.remove();
    for (Marker marker : extraMarkers)
      marker.remove();
    if (vehicleOverlay != null) {
      vehicleOverlay.clear();
      vehicleOverlay = null;
    }
    for (Polyline polyline : polylines)
      polyline.remove();
    stopMarkers.clear();
    extraMarkers.clear();
    polylines.clear();
    // Selection is forgotten along with the markers, so the next addStopMarkers sets it again.
    selectedMarker = null;
    activeStopMarker = null;
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    // Returning false lets the map also run its default marker handling.
    marker.showInfoWindow();
    super.stopFollowing();
    super.moveCameraTo(marker.getPosition().latitude, marker.getPosition().longitude, super.getMap().getCameraPosition().zoom, true);

    // A null snippet counts as a past stop before the tag is checked, so the vehicle case is
    // reached only for markers whose snippet is set but doesn't start with "0". Closest stops
    // ("1...") log nothing.
    int statsStringId = 0;
    String title = marker.getSnippet();
    if (title != null) {
      if (title.startsWith("0"))
        statsStringId = R.string.stats_route_map_tap_future_stop;
    } else
      statsStringId = R.string.stats_route_map_tap_past_stop;
    if (statsStringId == 0 && marker.getTag() != null && marker.getTag() instanceof VehicleLocation)
      statsStringId = R.string.stats_route_map_tap_vehicle_annotation;

    if (statsStringId != 0)
      StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_route_map, statsStringId);

    return false;
  }

  private void showStopSchedule(Stop stop) {
    StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_route_map, R.string.stats_route_map_stop_schedule);
    Bundle args = new Bundle();
    args.putSerializable("service", getService());
    args.putSerializable("stop", stop);
    args.putBoolean("allRoute", isAllRoute());
    // Posts the request on the default EventBus, keyed by the schedule layout id, instead of
    // switching fragments here.
    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_schedule, args));
  }

  private void showConnectingLines(Stop stop) {
    StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_route_map, R.string.stats_route_map_connecting_lines);
    Bundle bundle = new Bundle();
    bundle.putSerializable("stop", stop);
    Fragment fragment = new ConnectingLinesScreen();
    fragment.setArguments(bundle);
    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.screen, fragment, "screen_connecting_lines");
    fragmentTransaction.addToBackStack("screen_connecting_lines");
    // commit throws IllegalStateException once the activity state is saved. The throw is
    // swallowed, so the tap then does nothing.
    try {
      fragmentTransaction.commit();
    } catch (IllegalStateException err) {/*Ignored*/}
  }

  private void showStopActions(final Stop stop, boolean showOnMap) {
    // Does nothing once the screen is detached from its activity.
    if (super.getActivity() != null) {
      BottomSheet.Builder builder = new BottomSheet.Builder(super.getActivity());
      if (showOnMap)
        builder.sheet(R.id.show_on_map, R.string.show_on_map);
      builder.sheet(R.menu.stop_actions).listener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case R.id.show_on_map:
              if (getMap() != null && getMap().getCameraPosition() != null) {
                stopFollowing();
                float zoomLevel = getMap().getCameraPosition().zoom;
                // handleStopSelection sets activeStopMarker before opening the sheet with "show on
                // map", so it is the tapped stop's marker.
                activeStopMarker.showInfoWindow();
                if (stop.getPlacemark() != null)
                  moveCameraTo(stop.getPlacemark().getLatitude(), stop.getPlacemark().getLongitude(), zoomLevel, true);
              }
              break;
            case R.id.start_go:
              startGo(stop);
              break;
            case R.id.show_schedule:
              showStopSchedule(stop);
              break;
            case R.id.connecting_lines:
              showConnectingLines(stop);
              break;
          }
          // Every choice, handled or not, closes the sheet.
          dialog.dismiss();
        }
      });
      BottomSheet bottomSheet = builder.build();
      Menu menu = bottomSheet.getMenu();
      // The Go action is hidden unless the adapter reports it available.
      menu.findItem(R.id.start_go).setVisible(stopAdapter.isGoAvailable());
      bottomSheet.show();
    }
  }

  private void startGo(Stop stop) {
    StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_route_map, R.string.stats_go_button);
    EventBus.getDefault().post(new RidingEvents.RouteSelection(super.getRoute(), stop));
  }

  private void handleStopSelection(AdapterView<?> parent, int position, boolean longTap) {
    // Ignores positions beyond the adapter, for example header or footer rows.
    if (parent.getAdapter().getCount() > position) {
      Stop item = (Stop) parent.getAdapter().getItem(position);
      if (item != null) {
        Marker selectedMarker = null;
        // The closest stop reuses selectedMarker. Other stops are found by identity in
        // stopMarkers, so a stop with no marker selects nothing.
        if (!item.isClosest()) {
          for (Marker marker : stopMarkers.keySet())
            if (stopMarkers.get(marker) == item) {
              selectedMarker = marker;
              break;
            }
        } else
          selectedMarker = this.selectedMarker;

        if (selectedMarker != null)
          if (longTap || !super.isAllRoute()) {
            // Tapping the active stop while its info window is closed just reopens the window.
            // Otherwise the active marker switches and the action sheet opens.
            if (selectedMarker == activeStopMarker && !activeStopMarker.isInfoWindowShown()) {
              activeStopMarker.showInfoWindow();
            } else {
              if (activeStopMarker != null)
                activeStopMarker.hideInfoWindow();
              activeStopMarker = selectedMarker;
              showStopActions(item, true);
            }
          } else
            showStopSchedule(item);
      }
    }
  }
}
