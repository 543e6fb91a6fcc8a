/*
 * Runs the trip planner screen: the user picks an origin and a destination, the screen fetches
 * transit trip plans and ride-hailing options through two loaders, and each plan is drawn as a
 * horizontal time bar on a shared minute scale. Places come from screen arguments, from search
 * suggestions through the event bus, from a pin dropped on the map centre, or from the current
 * location fix. Each selection updates the shared RoutingRequest, and refreshRoutes restarts both
 * loaders once the request is valid. onLoadFinished caches the results and redraws the bars, and
 * after a good transit result it schedules run() five seconds later to reload with an update flag.
 * mSettingStart records which of the two search fields gets the next selection.
 */
package com.calvalio.CTPM.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.PlacemarkEvents;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.DateTimeDialog;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.loader.TransitLoader;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.loader.UberLoader;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Placemark.LocationType;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.service.ReverseGeocodeTask;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.ui.HorizontalScrollView;
import com.calvalio.CTPM.ui.SuggestionTextView;
import com.calvalio.CTPM.ui.Timebar;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.ui.drawables.TimeRulerDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.SearchController;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.UberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the bar list's scroll listener and as the delayed-update Runnable that
 * onLoadFinished posts on the view.
 */
@SuppressWarnings({"deprecation", "RedundantIfStatement"})
public class RoutingScreen extends BaseMapScreen implements
        LoaderManager.LoaderCallbacks<TripPlans>,
        View.OnClickListener,
        GoogleMap.OnMyLocationChangeListener,
        DateTimeDialog.DateTimeListener,
        HorizontalScrollView.OnScrollChangedListener,
        Runnable {

    @BindView(R.id.choose_location) protected TextView chooseLocation;
    @BindView(R.id.location_pin) protected ImageView locationPin;
    @BindView(R.id.search_results) protected RecyclerView searchResults;
    @BindView(R.id.timebar_background) protected ScrollView timebarBackground;
    @BindView(R.id.timebar_container) protected HorizontalScrollView timebarsContainer;
    @BindView(R.id.timebars) protected LinearLayout timebars;

    // Created once and kept across view recreation, because onViewCreated only builds them when
    // null and then re-attaches them to the new views.
    private SearchController mStartViewHolder;
    private SearchController mEndViewHolder;
    // Holds the start, end, date and arrive-by flag that every route search reads; the loaders are
    // given this same instance.
    private RoutingRequest mRequest = new RoutingRequest();
    // True after the origin field last got focus, false after the destination field did;
    // selectPlacemark and the permission handler use it to pick the target field.
    private boolean mSettingStart;
    private SharedPreferences mSharedPreferences;
    // Set from the ride-hailing dialog to render every ride-hailing plan instead of only the
    // preferred product; each new search clears it.
    private boolean mShowMoreUber = false;
    // Last transit results; cleared to null whenever the routing loader is created, so a new load
    // always counts as changed.
    private TripPlan[] mResultsTripPlans;
    // Last ride-hailing results, cleared the same way when their loader is created.
    private TripPlan[] mResultsUber;

    public RoutingScreen() {
        super(R.layout.screen_routing, R.string.trip_planner);
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        timebarsContainer.setScrollListener(this);
        ViewCompat.setLayerType(timebarsContainer, ViewCompat.LAYER_TYPE_SOFTWARE, null);

        SuggestionTextView startView = ButterKnife.findById(v, R.id.routing_start);
        ImageButton startClear = ButterKnife.findById(v, R.id.start_clear);
        startClear.setColorFilter(Color.WHITE);
        // Both search controllers share the one searchResults list, so only one field's
        // suggestions can be on screen at a time.
        if (mStartViewHolder == null) {
            mStartViewHolder = new SearchController(getActivity(), false, R.string.stats_property_suggestion_source_origin);
        }
        mStartViewHolder.attach(getActivity(), startView, startClear, searchResults, false);
        mStartViewHolder.setAdapterFlag(true);
        // Focus listeners only set mSettingStart on gaining focus; losing focus keeps the last
        // choice.
        mStartViewHolder.setListener(new SearchController.SearchFocusListener() {
            @Override
            public void onFocusChanged(SearchController controller, boolean hasFocus) {
                if (hasFocus) {
                    mSettingStart = true;
                }
            }
        });

        SuggestionTextView endView = ButterKnife.findById(v, R.id.routing_end);
        ImageButton endClear = ButterKnife.findById(v, R.id.end_clear);
        endClear.setColorFilter(Color.WHITE);
        if (mEndViewHolder == null) {
            mEndViewHolder = new SearchController(getActivity(), false, R.string.stats_property_suggestion_source_destination);
        }
        mEndViewHolder.attach(getActivity(), endView, endClear, searchResults, false);
        mEndViewHolder.setAdapterFlag(true);
        mEndViewHolder.setListener(new SearchController.SearchFocusListener() {
            @Override
            public void onFocusChanged(SearchController controller, boolean hasFocus) {
                if (hasFocus) {
                    mSettingStart = false;
                }
            }
        });

        // Both fields start out biased towards the base screen's origin placemark and, when a map
        // exists, the camera target.
        Placemark origin = super.getOriginPlacemark();
        if (origin != null) {
            mStartViewHolder.setPlacemark(origin);
            mEndViewHolder.setPlacemark(origin);

            if (super.getMap() != null) {
                LatLng target = super.getMap().getCameraPosition().target;
                mStartViewHolder.setLocation(target);
                mEndViewHolder.setLocation(target);
            }
        }

        View switchPlaces = ButterKnife.findById(v, R.id.routing_switch);
        switchPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the endpoints in the request, then pushes them back into the text fields
                // before searching again.
                Placemark temp = mRequest.getStart();
                mRequest.setStart(mRequest.getEnd());
                mRequest.setEnd(temp);
                updateSuggestionTexts();
                refreshRoutes();
                StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_switch_start_end);
            }
        });

        // Same preference file that onRequestPermissionsResult, renderTimebars and isRootScreen
        // use.
        mSharedPreferences = v.getContext().getSharedPreferences("Transit", Activity.MODE_PRIVATE);
        View locationButton = ButterKnife.findById(v, R.id.current_location_button);
        super.bindTrackButton(locationButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called with no event to make sure the location listener is set on a map that already
        // exists before this screen resumes.
        onMapCreated(null);

        TransitLib transitLib = TransitLib.getInstance(getActivity());
        // True while the shared TransitLib reports a trip request in foreground or active state;
        // searchRoutes clears both flags.
        boolean isTripRequestForeground = transitLib.isInForeground() || transitLib.isActive();

        // Only rebuild the request when there are no results yet or a trip request is in progress
        if (mResultsTripPlans == null || mResultsTripPlans.length <= 0 || isTripRequestForeground) {
            // Arguments win over saved state: a "from" or "to" entry is applied once and then
            // removed, so a later resume does not apply it again.
            Bundle bundle = getArguments();
            if (bundle != null && (bundle.containsKey("from") || bundle.containsKey("to"))) {
                mRequest.setStart(getPlacemarkArgument(bundle, "from"));
                mRequest.setEnd(getPlacemarkArgument(bundle, "to"));

                if (mRequest.getStart() != null) {
                    mStartViewHolder.setPlacemarkText(mRequest.getStart());
                }

                if (mRequest.getEnd() != null) {
                    mEndViewHolder.setPlacemarkText(mRequest.getEnd());

                    // A destination with a future event start makes the trip arrive by that start
                    // instead of departing now.
                    if (mRequest.getEnd().getEventStartTime() > System.currentTimeMillis()) {
                        mRequest.setArriveBy(true);
                        mRequest.setDate(new Date(mRequest.getEnd().getEventStartTime()));
                    }
                }

                // With only one endpoint known, focus moves to whichever field is still empty.
                if (mRequest.isValid()) {
                    refreshRoutes();
                } else if (mRequest.getStart() == null) {
                    mStartViewHolder.requestSearchFocus();
                } else {
                    mEndViewHolder.requestSearchFocus();
                }

                bundle.remove("from");
                bundle.remove("to");
            } else {
                // Without arguments and an empty request, defaults come from the base screen's
                // origin and destination placemarks, copied so later edits do not change them.
                if (mRequest.getStart() == null && mRequest.getEnd() == null) {
                    Placemark start = super.getOriginPlacemark();
                    Placemark end = super.getDestinationPlacemark();
                    if (start != null) {
                        mRequest.setStart(new Placemark(start));

                        if (end != null) {
                            double distance = DistanceUtils.distanceBetween(start.getLatLng(), end.getLatLng());
                            // The destination is used only when the DistanceUtils distance is over
                            // 50 and under 100000; at 100000 or more the start becomes a copy of
                            // the destination and no end is set, and at 50 or less the start stays
                            // the origin alone.
                            if (distance > 50) {
                                if (distance < 100000) {
                                    mRequest.setEnd(new Placemark(end));
                                } else {
                                    mRequest.setStart(new Placemark(end));
                                }
                            }
                        }
                    }
                }

                // Here searchRoutes is called directly, without refreshRoutes, so the pin and its
                // button keep their current visibility.
                if (mRequest.isValid()) {
                    searchRoutes();
                } else if (super.getOriginPlacemark() != null) {
                    mEndViewHolder.requestSearchFocus();
                } else {
                    mStartViewHolder.requestSearchFocus();
                }
            }

            updateSuggestionTexts();
        }
    }

    @Override
    public Loader<TripPlans> onCreateLoader(int id, Bundle args) {
        // Returns null for any id other than the two loader ids.
        TransitLoader<TripPlans> loader = null;

        boolean miniWalks = mSharedPreferences.getBoolean("mini_walk", false);
        // True only for the delayed reload that run() starts.
        boolean updateTrip = args != null && args.getBoolean("scheduleUpdate", false);

        switch (id) {
            case R.id.loader_routing:
                // Clearing the cache here makes the next onLoadFinished treat any non-null result
                // as new and redraw.
                mResultsTripPlans = null;
                loader = new TripPlanLoader(super.getActivity(), mRequest, miniWalks, updateTrip);
                break;

            case R.id.loader_uber:
                mResultsUber = null;
                loader = new UberLoader(super.getContext(), mRequest);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TripPlans> loader, TripPlans results) {
        boolean isResultsChanged = false;
        if (loader != null) {
            switch (loader.getId()) {
                case R.id.loader_routing:
                    // A result that matches the cached array element by element is stored without
                    // a redraw; a null result clears the cache and never redraws.
                    isResultsChanged = results != null && !Arrays.equals(results.tripPlans, mResultsTripPlans);
                    mResultsTripPlans = results != null ? results.tripPlans : null;

                    // On a routing error the bars are cleared and hidden, focus goes back to the
                    // origin field and a dialog shows the error's title and message.
                    if (results != null && results.error != TripPlans.Error.None) {
                        timebars.removeAllViews();
                        timebarsContainer.setVisibility(View.GONE);
                        mStartViewHolder.requestSearchFocus();
                        DialogBuilders.createAlertBuilder(super.getActivity(), R.style.DialogStyle)
                                .setTitle(results.error.titleRes)
                                .setMessage(results.error.messageRes)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else if (super.getView() != null) {
                        // Any result without an error, including null, schedules run() five
                        // seconds later; since run() restarts this loader, its results schedule
                        // the next update in turn.
                        super.getView().postDelayed(this, 5000L);
                    }
                    break;

                case R.id.loader_uber:
                    // Ride-hailing results only decide whether to redraw; the bars themselves are
                    // laid out from the transit results.
                    isResultsChanged = results != null && !Arrays.equals(results.tripPlans, mResultsUber);
                    mResultsUber = results != null ? results.tripPlans : null;
                    break;
            }
        }

        if (isResultsChanged) {
            renderTimebars();
        }
    }

    @Override
    public void onLoaderReset(Loader<TripPlans> loader) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View v = super.getView();
        if (v != null) {
            // Waits for the next layout pass so renderTimebars sees the container's new width
            // after rotation.
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call; older API levels only have
                    // the removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    renderTimebars();
                }
            });
        }
    }

    // The map's location layer reports fixes to onMyLocationChange ("geoLaunch" origin).
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapCreated(com.calvalio.CTPM.event.CameraEvents.CameraStarted event) {
        // Without a map this does nothing, and the listener is attached later when the camera
        // start event arrives.
        if (super.getMap() != null) super.getMap().setOnMyLocationChangeListener(this);
    }

    @Override
    public void onMyLocationChange(Location location) {
        Bundle bundle = super.getArguments();
        // For a launch with a "geoLaunch" argument and no start yet, the first location fix fills
        // the start through the same "myl" argument path that getPlacemarkArgument handles, then
        // both markers are removed so it runs only once.
        if (bundle != null && bundle.containsKey("geoLaunch") && mRequest.getStart() == null) {
            bundle.putString("from", "myl");
            mRequest.setStart(getPlacemarkArgument(bundle, "from"));
            mStartViewHolder.setPlacemarkText(mRequest.getStart());

            refreshRoutes();

            bundle.remove("from");
            bundle.remove("geoLaunch");
        }
    }


    @OnClick(R.id.choose_location)
    protected void onLocationChosen() {
        // The pin marks the camera centre, so the placemark is built from the camera target;
        // without a map the tap does nothing.
        if (super.getMap() != null) {
            final LatLng center = super.getMap().getCameraPosition().target;
            final Placemark placemark = new Placemark(center.latitude, center.longitude);
            // SEARCH type sends the placemark down selectPlacemark's normal branch instead of back
            // into pick-on-map mode.
            placemark.setLocationType(LocationType.SEARCH);
            // The button stays disabled until the reverse geocode returns, so a second tap cannot
            // start a parallel lookup.
            chooseLocation.setEnabled(false);
            ReverseGeocodeTask reverseGeocode = new ReverseGeocodeTask(super.getContext(), new ResultCallback<String>() {
                @Override
                public void onResult(String address) {
                    // The result is used as the name as it arrives, even when it is null or empty.
                    placemark.setName(address);
                    updateSuggestionTexts();
                    chooseLocation.setEnabled(true);
                    selectPlacemark(placemark);
                }
            });
            reverseGeocode.execute(placemark);
        }
    }

    // Resolves a "from" or "to" argument: any non-String value is cast to Placemark, "myl" becomes
    // the current origin or last location fix, and other strings are parsed as a name with
    // coordinates. Returns null if the key is missing or the value is null, "myl" has no location
    // to use, or the coordinates do not parse.
    private Placemark getPlacemarkArgument(Bundle bundle, String key) {
        Placemark placemark = null;
        if (bundle.containsKey(key)) {
            if (!(bundle.get(key) instanceof String)) {
                placemark = (Placemark) bundle.getSerializable(key);
            } else {
                String value = bundle.getString(key);
                if (value != null) {
                    if (!"myl".equals(value)) {
                        String[] fields = value.split("@");
                        placemark = new Placemark();
                        placemark.setName(fields[0]);
                        fields = fields[fields.length - 1].split(",");
                        if (fields.length == 2) {
                            try {
                                placemark.setLatitude(Double.parseDouble(fields[0]));
                                placemark.setLongitude(Double.parseDouble(fields[1]));
                            } catch (NumberFormatException e) {
                                // A bad number drops the whole placemark, including its name.
                                return null;
                            }
                        }
                    } else if (super.getOriginPlacemark() != null) {
                        // Copy of the origin, so changes to the request do not reach the base
                        // screen's placemark.
                        placemark = new Placemark(super.getOriginPlacemark());
                    } else if (super.getLastLocation() != null) {
                        Location last = super.getLastLocation();
                        placemark = new Placemark(last.getLatitude(), last.getLongitude());
                        placemark.setName(super.getString(R.string.your_location));
                        placemark.setLocationType(LocationType.REAL);
                    }
                }
            }
        }

        return placemark;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted = false;

        // One granted entry is enough to count the request as granted.
        for (int permission : grantResults) {
            if (permission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                break;
            }
        }

        int stat = 0;
        int action = 0;
        switch (requestCode) {
            // 84 and 83 are the request codes that selectPlacemark uses for calendar and contact
            // permissions.
            case 84:
            case 83:
                action = R.string.stats_search;

                if (permissionGranted) {
                    if (requestCode == 84) {
                        stat = R.string.stats_search_allow_calendar;
                    } else {
                        stat = R.string.stats_search_allow_contacts;
                    }
                }

                // Chooses the field that was being edited when the permission prompt appeared.
                SearchController viewHolder = mSettingStart ? mStartViewHolder : mEndViewHolder;
                if (mStartViewHolder != null) {
                    // Remembers that the prompt was shown, whether or not it was granted.
                    String key = requestCode == 84 ? "asked_calendar_permissions" : "asked_contact_permissions";
                    SharedPreferences preferences = getActivity().getSharedPreferences("Transit", Context.MODE_PRIVATE);
                    preferences.edit().putBoolean(key, true).apply();
                    if (viewHolder != null) {
                        // The query is cleared and then set again as text so the suggestion search
                        // runs once more, now with the new permission.
                        CharSequence searchText = viewHolder.getFilter().getQuery();
                        if (searchText != null) {
                            viewHolder.getFilter().setQuery("");
                            viewHolder.setText(searchText.toString(), true);
                        }
                    }
                }
                break;
        }

        // Only a granted permission produces a stats event; a denial records nothing.
        if (stat != 0) {
            StatsTracker.getInstance(getActivity()).trackEvent(action, stat);
        }
    }

    // Suggestion taps arrive as event-bus placemark updates and are handled like any other
    // selection.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchSuggestionClick(PlacemarkEvents.PlacemarkUpdate placemarkUpdate) {
        selectPlacemark(placemarkUpdate.placemark);
    }

    // Applies a chosen place to whichever field mSettingStart names. UNKNOWN enters pick-on-map
    // mode, zero coordinates trigger a calendar or contacts permission request, and any other
    // place is written into the request and may start a search.
    public void selectPlacemark(Placemark placemark) {
        // The pin and its button show in pick-on-map mode only; refreshRoutes hides them with the bars back.
        int pickOnMap = placemark.getLocationType() == LocationType.UNKNOWN ? View.VISIBLE : View.GONE;
        locationPin.setVisibility(pickOnMap);
        chooseLocation.setVisibility(pickOnMap);
        if (placemark.getLocationType() == LocationType.UNKNOWN) {
            // Green-or-red style choice: the pin and button text follow the field being set, and
            // the bars are hidden while picking.
            int pinColor;
            if (mSettingStart) {
                mStartViewHolder.setPlacemarkText(placemark);
                chooseLocation.setText(R.string.set_origin);
                pinColor = ContextCompat.getColor(super.getContext(), R.color.start_pin);
            } else {
                mEndViewHolder.setPlacemarkText(placemark);
                chooseLocation.setText(R.string.set_destination);
                pinColor = ContextCompat.getColor(super.getContext(), R.color.end_pin);
            }

            Bitmap bitmap = MapIconRenderer.createSmallPinIcon(super.getContext(), "pin-location-small-icon-generic", pinColor);
            locationPin.setImageBitmap(bitmap);
            timebarsContainer.setVisibility(View.GONE);
            dismissSuggestions();
        } else if (placemark.getLatitude() == 0 || placemark.getLongitude() == 0) {

            String[] permissions = null;
            int requestCode = 0;

            if (placemark.getLocationType() == LocationType.CALENDAR) {
                permissions = new String[]{Manifest.permission.READ_CALENDAR};
                requestCode = 84;
            } else if (placemark.getLocationType() == LocationType.CONTACT) {
                permissions = new String[]{Manifest.permission.READ_CONTACTS};
                requestCode = 83;
            }

            if (permissions != null) {
                ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        } else {
            // Reports the selection to the shared TransitLib before the request is changed.
            TransitLib.getInstance(super.getActivity()).selectPlacemark(placemark);

            int trackingCode = R.string.stats_property_suggestion_source_origin;
            if (mSettingStart) {
                mRequest.setStart(placemark);
            } else {
                trackingCode = R.string.stats_property_suggestion_source_destination;
                mRequest.setEnd(placemark);

                // Same rule as in onResume: a future event at the destination switches the trip to
                // arrive by that time.
                if (placemark.getEventStartTime() > System.currentTimeMillis()) {
                    mRequest.setArriveBy(true);
                    mRequest.setDate(new Date(placemark.getEventStartTime()));
                }
            }
            StatsTracker.getInstance(super.getActivity()).trackSearchSuggestion(placemark, super.getOriginPlacemark(), trackingCode);

            // With both ends set the bars come back and the suggestions close; otherwise focus
            // moves to the other field so the user can fill it.
            if (mRequest.isValid()) {
                timebarsContainer.setVisibility(View.VISIBLE);
                dismissSuggestions();
            } else if (mSettingStart) {
                mEndViewHolder.requestSearchFocus();
            } else {
                mStartViewHolder.requestSearchFocus();
            }
            updateSuggestionTexts();
            // refreshRoutes searches only if the request is now valid, so one selected end alone
            // starts no search.
            refreshRoutes();
        }
    }

    @Override
    public void onClick(View v) {
        if (super.getMap() != null) {
            // Each bar and each recurring label carries its TripPlan as the view tag, set in
            // createTimebar.
            TripPlan plan = (TripPlan) v.getTag();
            if (v.getId() == R.id.recurring) {
                openSimilarTrips(plan);
            } else {
                dismissSuggestions();

                if (plan.isUberTrip()) {
                    StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_tap_uber_suggestion);
                    requestUber(plan);
                } else {
                    // Position of the tapped plan in the transit results, found by identity. A
                    // plan that is not in the array gives the array length, and 0 is sent when
                    // there are no results.
                    int location = 0;
                    if (mResultsTripPlans != null) {
                        while (location < mResultsTripPlans.length) {
                            if (mResultsTripPlans[location] == plan) {
                                break;
                            }

                            ++location;
                        }
                    }
                    StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_tap_suggestion, String.valueOf(location));
                    openRidingMode(plan);
                }
            }
        }
    }

    private void openRidingMode(TripPlan plan) {
        Bundle ridingMode = new Bundle();
        ridingMode.putSerializable("trip", plan);
        ridingMode.putInt("context", TransitRide.TRIP_PLAN_CONTEXT);
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_riding_mode, ridingMode));
    }

    private void openSimilarTrips(TripPlan plan) {
        Bundle ridingMode = new Bundle();
        ridingMode.putSerializable("trip", plan);
        ridingMode.putInt("context", TransitRide.TRIP_PLAN_CONTEXT);
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_similar_trips, ridingMode));
    }

    private void requestUber(final TripPlan tripPlan) {
        // Ride-hailing plans are expected to have a NearbyUber service on their first leg; its
        // headsign is shown in the dialog.
        String uberDirection = ((NearbyUber) tripPlan.legs[0].service).getCurrentDirection().getHeadsign();
        // A request without a date counts as leaving now.
        boolean departNow = mRequest.getDate() == null;
        UberUtils.showUberActions(super.getActivity(), mShowMoreUber, departNow, uberDirection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int action = 0;
                switch (which) {
                    case R.id.request_uber_button:
                        // The stats action depends on whether the ride-hailing app is installed;
                        // requestUberRide is called in both cases.
                        if (UberUtils.isUberInstalled(getActivity())) {
                            action = R.string.stats_sharing_request_uber;
                        } else {
                            action = R.string.stats_sharing_uber_get_a_free_ride;
                        }
                        UberUtils.requestUberRide(getActivity(), tripPlan);
                        break;

                    case R.id.show_more_uber:
                        action = R.string.stats_trip_planner_tap_uber_show_more_options;
                        // From now until the next search, renderTimebars adds every ride-hailing
                        // plan and scrolls the list to the bottom.
                        mShowMoreUber = true;
                        renderTimebars();
                        break;
                }

                if (action != 0) {
                    StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_trip_planner, action);
                }

                dialog.dismiss();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The string resource id also serves as the menu item id, which onOptionsItemSelected
        // matches.
        MenuItem item = menu.add(0, R.string.time_options, 0, R.string.time_options);
        item.setIcon(R.drawable.ic_menu_clock);

        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.string.time_options:
                StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_time_options);
                DateTimeDialog dialog = new DateTimeDialog();
                dialog.setListener(this);
                // The dialog opens with the current arrive-by flag and date; a null date stands
                // for leaving now, as in requestUber.
                dialog.setArriveBy(mRequest.isArriveBy());
                dialog.setDate(mRequest.getDate());
                dialog.show(super.getFragmentManager(), "dateTimePicker");
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onDateTimeSelected(Date date, boolean arrivalTime) {
        // A chosen time replaces both fields and searches again at once.
        mRequest.setDate(date);
        mRequest.setArriveBy(arrivalTime);

        refreshRoutes();
    }

    // Does nothing until both ends are set; when it searches it also leaves pick-on-map mode by
    // hiding the pin and its button.
    public void refreshRoutes() {
        if (mRequest.isValid()) {
            searchRoutes();
            timebarsContainer.setVisibility(View.VISIBLE);
            locationPin.setVisibility(View.GONE);
            chooseLocation.setVisibility(View.GONE);
        }
    }

    private void searchRoutes() {
        RoutingRequest request = mRequest;

        // Every new search goes back to showing only the preferred ride-hailing product.
        mShowMoreUber = false;
        if (request != null && super.getActivity() != null) {
            // Ends less than 100 metres apart, by Location.distanceTo, show a toast and start no
            // loaders, so the old bars stay.
            if (request.isValid() && request.getStart().getLocation().distanceTo(request.getEnd().getLocation()) < 100) {
                Toast.makeText(super.getActivity(), R.string.alert_directions_not_available_message, Toast.LENGTH_SHORT).show();
            } else {
                // Clears the trip-request flags that onResume reads, so a later resume does not
                // rebuild this request.
                TransitLib.getInstance(super.getActivity()).setInForeground(false);
                TransitLib.getInstance(super.getActivity()).setActive(false);
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getActivity()).trackRoutingRequest(request);
                // Both loaders restart with null arguments, so the routing loader is built with
                // updateTrip false.
                super.getLoaderManager().restartLoader(R.id.loader_routing, null, this);
                super.getLoaderManager().restartLoader(R.id.loader_uber, null, this);

                if (mRequest.isValid() && super.getView() != null) {
                    // The old bars are replaced by a spinner until onLoadFinished redraws.
                    timebars.removeAllViews();
                    timebarsContainer.setVisibility(View.VISIBLE);
                    showLoadingIndicator();
                    timebarBackground.setBackgroundResource(0);
                }
            }
        }
    }

    private void showLoadingIndicator() {
        // Uses the larger of the suggestion list and the bar container sizes. If neither has been
        // measured, it uses the screen width and half of it as height, for example 1080 by 540.
        int width = Math.max(searchResults.getWidth(), this.timebarsContainer.getWidth());
        int height = Math.max(searchResults.getHeight(), this.timebarsContainer.getHeight());
        if (width == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.widthPixels / 2;
        }

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(width, height);

        LinearLayout container = new LinearLayout(super.getActivity());
        container.setGravity(Gravity.CENTER);
        container.setLayoutParams(containerParams);

        Resources resources = super.getResources();
        int progressSize = resources.getDimensionPixelSize(R.dimen.progress_size);

        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(progressSize, progressSize);
        // The bottom margin equal to the spinner size lifts it above the centre of the container.
        progressLayout.setMargins(0, 0, 0, progressSize);

        ImageView progress;
        // From Ice Cream Sandwich on, the spinner is a started ProgressDrawable in an ImageView;
        // older versions get a stock indeterminate ProgressBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int stroke = resources.getDimensionPixelSize(R.dimen.progress_width);
            ProgressDrawable drawable = new ProgressDrawable(0xff414141, stroke);
            drawable.start();

            progress = new ImageView(super.getActivity());
            progress.setLayoutParams(progressLayout);
            progress.setImageDrawable(drawable);
            container.addView(progress);
        } else {
            ProgressBar progressBar = new ProgressBar(super.getActivity());
            progressBar.setLayoutParams(progressLayout);
            progressBar.setIndeterminate(true);
            container.addView(progressBar);
        }

        timebars.addView(container);
    }

    private void renderTimebars() {
        // Draws only with transit results, the bar container shown and neither suggestion list
        // open; otherwise the current rows stay.
        if (super.isReady() && super.getActivity() != null &&
                mResultsTripPlans != null && mResultsTripPlans.length > 0 &&
                timebarsContainer.getVisibility() == View.VISIBLE &&
                !isSuggestionFocused()) {

            // Screen view is tracked only when the row container is empty on entry.
            if (timebars.getChildCount() == 0) {
                StatsTracker.getInstance(super.getActivity()).trackScreen(R.layout.screen_routing);
            }
            timebars.removeAllViews();

            long startTime = Long.MAX_VALUE;
            List<TripPlan> toRender = new ArrayList<>(mResultsTripPlans.length);
            Collections.addAll(toRender, mResultsTripPlans);
            if (mResultsUber != null) {
                StatsTracker.getInstance(super.getActivity()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_show_uber_cell);
                // The preferred product id is read from the shared preferences; without it only
                // the fallback below adds a ride-hailing plan unless mShowMoreUber is set.
                String productId = super.getActivity().getSharedPreferences("Transit", Context.MODE_PRIVATE).getString("uber_product", null);

                boolean addedUber = false;
                for (TripPlan plan : mResultsUber) {
                    if (plan != null && (mShowMoreUber || productId != null
                            && productId.equals(((NearbyUber) plan.legs[0].service).getCurrentDirection().getProductId()))) {
                        toRender.add(plan);
                        addedUber = true;
                    }
                }

                // If no ride-hailing plan matched, the first non-null one is still shown, so at
                // least one appears whenever such a plan exists.
                if (!addedUber) {
                    for (TripPlan plan : mResultsUber) {
                        if (plan != null) {
                            toRender.add(plan);
                            break;
                        }
                    }
                }
            }

            // The time origin is the earliest start among every rendered plan, ride-hailing
            // included, while the scale uses only transit plans.
            for (TripPlan plan : toRender) {
                startTime = Math.min(plan.startTime, startTime);
            }

            int width = this.timebarsContainer.getWidth();
            float scale = computePixelsPerMinute(mResultsTripPlans, width, super.getActivity());
            prepareTimebarBackground(scale, startTime);

            for (TripPlan plan : toRender) {
                Timebar timebar = createTimebar(timebars, startTime, scale, plan, true, this);
                timebar.setOnClickListener(this);
                // The row width grows to the widest bar's preferred width, so the container
                // scrolls sideways when a bar is longer than the view.
                width = Math.max(timebar.getPreferredWidth(), width);

                for (Leg leg : plan.legs) {
                    if (leg.service != null) {
                        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackService(leg.service);
                    }
                }
            }
            timebars.getLayoutParams().width = width;

            // Re-aligns the recurring labels after layout, when the new row width is known; the
            // direct call below covers the current frame.
            timebars.post(new Runnable() {
                @Override
                public void run() {
                    onScrollChanged(timebarsContainer.getScrollX(), 0, 0, 0);

                    if (mShowMoreUber) {
                        timebarBackground.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            });

            onScrollChanged(this.timebarsContainer.getScrollX(), 0, 0, 0);
            resetSuggestionAnchors();
        }
    }

    // Inflates one bar row into the container and returns its Timebar, which is tagged with the
    // plan. The left padding places the bar at its start time: a plan starting 10 minutes after
    // earliestStart at 20 pixels per minute gets 200 pixels.
    public static Timebar createTimebar(LinearLayout container, long earliestStart, float scale, final TripPlan plan, boolean includeRecurring, View.OnClickListener listener) {

        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.cell_timebar, container, false);
        Timebar timebar = ButterKnife.findById(v, R.id.timebar);
        timebar.setPlan(plan);
        timebar.setTag(plan);
        timebar.setPixelsPerMinute(scale);

        int padding = (int) ((plan.startTime - earliestStart) / (float) 60000L * scale);
        timebar.setPadding(padding, 0, 0, 0);

        // A minimum headway of -1 means no recurrence label. Headways are divided by 60 for the
        // minute counts in the text, so 600 and 900 show as 10 and 15, and a single value is shown
        // when the maximum is -1 or equal to the minimum.
        if (includeRecurring && plan.minRecurringHeadway != -1) {
            TextView recurring = ButterKnife.findById(v, R.id.recurring);
            if (plan.maxRecurringHeadway == -1 || plan.maxRecurringHeadway == plan.minRecurringHeadway) {
                String text = recurring.getContext().getString(R.string.every_value_min, plan.minRecurringHeadway / 60);
                recurring.setText(text);
            } else {
                String text = recurring.getContext().getString(R.string.every_value_value_min, plan.minRecurringHeadway / 60, plan.maxRecurringHeadway / 60);
                recurring.setText(text);
            }
            recurring.setTag(plan);
            recurring.setVisibility(View.VISIBLE);
            // Tints the left and right compound drawables; the label layout is expected to have
            // both.
            recurring.getCompoundDrawables()[0].setColorFilter(0xff5a5a5a, PorterDuff.Mode.SRC_ATOP);
            recurring.getCompoundDrawables()[2].setColorFilter(0xff5a5a5a, PorterDuff.Mode.SRC_ATOP);
            recurring.setOnClickListener(listener);
        }

        container.addView(v);
        return timebar;
    }

    // Reuses the container's existing TimeRulerDrawable and only creates and sets one if the
    // background is something else, such as after searchRoutes cleared it.
    private TimeRulerDrawable prepareTimebarBackground(float scale, long startTime) {
        Drawable drawable = this.timebarBackground.getBackground();
        TimeRulerDrawable timeRuler;

        if (drawable == null || !(drawable instanceof TimeRulerDrawable)) {
            timeRuler = new TimeRulerDrawable(super.getActivity());
            ViewCompat.setBackground(this.timebarBackground, timeRuler);
        } else {
            timeRuler = (TimeRulerDrawable) drawable;
        }

        timeRuler.setScale(scale);
        timeRuler.setOffset(startTime);

        return timeRuler;
    }

    // Empty text is set without the flag that setText uses when retyping a search in
    // onRequestPermissionsResult.
    private void updateSuggestionTexts() {
        Placemark start = mRequest.getStart();
        Placemark end = mRequest.getEnd();

        if (start != null) {
            mStartViewHolder.setPlacemarkText(start);
        } else {
            mStartViewHolder.setText("", false);
        }

        if (end != null) {
            mEndViewHolder.setPlacemarkText(end);
        } else {
            mEndViewHolder.setText("", false);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean isRootScreen() {
        // Back handling: with suggestions open and bars present it closes the suggestions and
        // returns true. With bars shown it clears them and the saved "last_routing" entry, and
        // every path except the first returns false.
        boolean back = false;

        if (super.getActivity() != null && super.isReady()) {
            if (isSuggestionFocused()) {
                if (timebars.getChildCount() > 0) {
                    timebarsContainer.setVisibility(View.VISIBLE);
                    dismissSuggestions();
                    return true;
                }
            } else if (timebarsContainer.getVisibility() == View.VISIBLE) {
                timebarsContainer.setVisibility(View.GONE);
                mSharedPreferences.edit().remove("last_routing").apply();
                timebars.removeAllViews();
            }
            resetSuggestionAnchors();
        }

        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_cancel);
        ActivityCompat.invalidateOptionsMenu(super.getActivity());

        return back;
    }

    // Suggestions count as focused when either controller's list is visible.
    private boolean isSuggestionFocused() {
        return mStartViewHolder.isVisible() || mEndViewHolder.isVisible();
    }

    private void dismissSuggestions() {
        mStartViewHolder.hide();
        mEndViewHolder.hide();
    }

    private void resetSuggestionAnchors() {
        mStartViewHolder.hideKeyboard(null);
        mEndViewHolder.hideKeyboard(null);
    }

    // Returns pixels per minute so the whole span of plans fits the width, at least 3 buffer units
    // per minute, and scaled up so the shortest plan fills at least 1/2.2 of the usable width. A
    // width of 0 falls back to the screen width.
    public static float computePixelsPerMinute(TripPlan[] plans, int width, Activity activity) {
        if (width == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        }

        long startTime = 0L;
        long endTime = 0L;
        long shortestLeg = Long.MAX_VALUE;

        for (TripPlan plan : plans) {
            // Zero stands for "not yet set", so a plan with a start or end time of 0 is not used
            // as a bound.
            if (startTime == 0 || plan.startTime < startTime) {
                startTime = plan.startTime;
            }

            if (endTime == 0 || plan.endTime > endTime) {
                endTime = plan.endTime;
            }

            // Plans with no positive duration are skipped when finding the shortest one.
            if (plan.getDuration() > 0) {
                shortestLeg = Math.min(shortestLeg, plan.getDuration());
            }
        }

        float buffer = DimensionUtils.dpToPx(1, activity);
        // The usable width leaves 35 buffer units for the margin.
        float mapWidth = ((float) width) - 35 * buffer;

        // With no end times the span ends now, and with no start times it collapses to that end;
        // the one-minute floor below then applies.
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
        }

        if (startTime == 0) {
            startTime = endTime;
        }

        // The division is on longs, so partial minutes are dropped before rounding. For example,
        // 1080 pixels with a buffer of 3 leaves 975 usable; over 30 minutes this gives 32.5 per
        // minute.
        long duration = Math.round((endTime - startTime) / 60000L);
        duration = duration != 0L ? duration : 1L;
        float scale = mapWidth / ((float) duration);
        scale = Math.max(scale, 3f * buffer);

        long leg = shortestLeg / 60000L;
        leg = leg != 0L ? leg : 1L;
        // Continuing the example, a 5-minute shortest plan is 162.5 pixels, which is under 975 /
        // 2.2 ≈ 443.2, so the scale rises to about 88.6.
        if (leg * scale < ((double) mapWidth) / 2.2D) {
            scale = (float) (mapWidth / 2.2D / leg);
        }

        return scale;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Width of the rows still hidden past the visible right edge. For example, rows 2000 wide
        // in a 1000 container scrolled to 300 leave 700 hidden, so each label shifts 700 to the
        // left and keeps pace with the visible area.
        int offset = this.timebars.getWidth() - this.timebarsContainer.getWidth() - l;

        for (int q = 0; q < this.timebars.getChildCount(); ++q) {
            View timebar = this.timebars.getChildAt(q);

            if (timebar != null) {
                View recurring = ButterKnife.findById(timebar, R.id.recurring);
                // Translation needs Honeycomb; on older versions the labels stay where the layout
                // put them.
                if (recurring != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    recurring.setTranslationX(-offset);
                }
            }
        }
    }

    // Posted by onLoadFinished after a transit load without error. It reloads only while the
    // screen is attached, and the scheduleUpdate flag makes onCreateLoader build the loader with
    // updateTrip true.
    @Override
    public void run() {
        if (super.getActivity() != null && super.isAdded()) {
            Bundle args = new Bundle();
            args.putBoolean("scheduleUpdate", true);
            super.getLoaderManager().restartLoader(R.id.loader_routing, args, this);
        }
    }
}
