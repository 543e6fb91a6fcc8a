/*
 * Hosts the transit app's screens as fragments swapped into the single R.id.screen container.
 * Screen changes arrive as BundleWithCode events on the EventBus, and the activity also keeps the
 * map, a search toolbar and an optional riding-mode summary panel. onCreate picks the first screen
 * (tutorial, commute config or nearby), reattaches or starts riding mode, and registers for
 * events. onStart then acts once on launch extras such as routing requests, "query" strings and
 * alert or alarm bundles. Location fixes fill userLocation, and camera moves keep
 * selectedPlacemark at the map centre with its address refreshed by delayed reverse geocoding.
 * Search clicks, permission results, banners and connectivity changes are handled here and passed
 * on to whichever fragment currently fills the container.
 */
package com.calvalio.CTPM;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.core.service.LiveBusinessService;
import com.calvalio.CTPM.data.Experiments;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.event.BannerEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.PlacemarkEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.event.TextEvents;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.RoutePlacemark;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;
import com.calvalio.CTPM.screen.AboutScreen;
import com.calvalio.CTPM.screen.AlertScreen;
import com.calvalio.CTPM.screen.AllRoutesScreen;
import com.calvalio.CTPM.screen.BaseMapScreen;
import com.calvalio.CTPM.screen.CommuteConfigScreen;
import com.calvalio.CTPM.screen.CommuteSearchAddressScreen;
import com.calvalio.CTPM.screen.ConnectingLinesScreen;
import com.calvalio.CTPM.screen.ItineraryScreen;
import com.calvalio.CTPM.screen.LegalScreen;
import com.calvalio.CTPM.screen.MessageCreateScreen;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.screen.NotificationScreen;
import com.calvalio.CTPM.screen.OptionScreen;
import com.calvalio.CTPM.screen.RidingModeScreen;
import com.calvalio.CTPM.screen.RidingSummaryFragment;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.screen.SchedulesScreen;
import com.calvalio.CTPM.screen.SimilarTripScreen;
import com.calvalio.CTPM.screen.ThreadScreen;
import com.calvalio.CTPM.screen.TopicCreateScreen;
import com.calvalio.CTPM.screen.TopicsScreen;
import com.calvalio.CTPM.screen.TutorialScreen;
import com.calvalio.CTPM.screen.WebViewScreen;
import com.calvalio.CTPM.service.NearbyRouteTask;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.service.ReverseGeocodeTask;
import com.calvalio.CTPM.ui.SuggestionTextView;
import com.calvalio.CTPM.ui.TransitBanner;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MapDefaults;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.MapInitializer;
import com.calvalio.CTPM.util.NetworkStateReceiver;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.SearchController;
import com.calvalio.CTPM.util.ServiceAlertDialogs;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.UnsupportedRegionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives location fixes as a LocationListener through the LocationTracker built in onCreate, and
 * network changes from the NetworkStateReceiver registered in onCreate. Most other input arrives
 * as EventBus events, which are handled on the main thread.
 */
public class TransitActivity extends AppCompatActivity implements LocationListener, NetworkStateReceiver.ConnectivityListener {
    public static final boolean debugBuild = "".equalsIgnoreCase("debug");
    /**
     * Starts as true and is recomputed on every onStart. It is true only when the Play services
     * check returns exactly SUCCESS.
     */
    public static boolean playServicesAvailable = true;
    /**
     * Set in onCreate from whether the launch extras contain the key "DEBUG_PBSC". With extras
     * present but no such key it becomes false; with no extras at all it keeps its previous value.
     */
    public static boolean debugPbsc = false;
    /**
     * Compared with the level passed to onTrimMemory. Per ComponentCallbacks2, 20 is
     * TRIM_MEMORY_UI_HIDDEN, so UI-hidden, background, moderate and complete trims clear caches.
     * The running-state levels are all below 20 and do not.
     */
    private static final int MEMORY_OFFLINE_VISIBILITY = 20;

    /**
     * Receives the touches forwarded by forwardTouchEvents, and serves as the anchor view for
     * hiding the keyboard.
     */
    @BindView(R.id.map)
    protected View mapView;
    /**
     * Overlay view whose touch listener, installed by forwardTouchEvents, passes each event on to
     * mapView.
     */
    @BindView(R.id.focus_helper)
    protected View mapTouchHelper;

    /**
     * Created once, in the first setupToolbar call, and reused on later calls. It is null until
     * then, which is why almost every use checks it first.
     */
    private SearchController searchController;
    /**
     * Kept so that banner events can hide or show the notifications entry after the menu is built.
     * It stays null until onCreateOptionsMenu runs.
     */
    private MenuItem notificationsMenuItem;

    /**
     * Built in onCreate; getGoogleMap reads the map from it, and that map is checked for null
     * wherever it is used.
     */
    private MapInitializer mapManager;
    /**
     * Created in onCreate and unregistered in onDestroy; isOnline depends on it, so isOnline only
     * works after onCreate.
     */
    private NetworkStateReceiver connectivityMonitor;
    /**
     * Built lazily on the first CameraStarted event and kept from then on. It is handed to nearby
     * and option screens, cleared of markers on heavy memory trims, and switched by connectivity
     * changes.
     */
    private SharingMapLayer mapLayer = null;
    /**
     * Null until the first location fix. After that the same object is updated in place, so the
     * identity check in onSearchSuggestionClick keeps recognising it.
     */
    private Placemark userLocation = null;
    /**
     * Holds the point under the map centre or the place last chosen. Camera moves and launch
     * queries overwrite its coordinates, and reverse geocoding or a chosen suggestion overwrites
     * its name.
     */
    private Placemark selectedPlacemark = new Placemark();

    /**
     * Main-thread handler used only to delay reverse geocoding after a camera move. Every move
     * cancels all of its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Tracker created once in onCreate with this activity as listener. It is resumed in onResume
     * and on permission grants, and paused in onPause.
     */
    private LocationTracker locationHelper;
    /**
     * Set only on the nearby-screen path of onCreate. This makes the first onResume resume
     * tracking even when no location permission is granted yet; the flag is then cleared.
     */
    private boolean refreshLocationOnResume = false;
    /**
     * Lets a tap on the location banner open the system permission prompt at most once per
     * activity instance. Later taps open location settings instead.
     */
    private boolean askedLocationPermission = false;

    /**
     * True only for PERMISSION_GRANTED; any other result counts as missing.
     */
    public static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hides the keyboard through the view's window token, so the view has to be attached to a
     * window. Nothing happens when the input method service is unavailable.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the given view, and does nothing when the input method service is
     * unavailable.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 2);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no fragments are restored from an
        // earlier instance. Together with the empty onSaveInstanceState, every creation starts
        // from the screen chosen below.
        super.onCreate(null);

        boolean onboarding = false;
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                debugPbsc = extras.containsKey("DEBUG_PBSC");
            }
        }

        super.setContentView(R.layout.activity_mainscreen);
        ButterKnife.bind(this);

        // The tracker reports fixes back through onLocationChanged, because this activity is
        // passed as its listener.
        if (locationHelper == null) {
            locationHelper = new LocationTracker(this, this);
        }

        mapManager = new MapInitializer(this);

        SharedPreferences preferences = super.getSharedPreferences("Transit", Context.MODE_PRIVATE);
        // A missing "last_version" reads as -1 and marks a first run. A "start_onboarding" flag
        // left over from an earlier run also forces onboarding.
        int lastVersion = preferences.getInt("last_version", -1);
        if (lastVersion == -1 || preferences.getBoolean("start_onboarding", false)) {
            onboarding = true;
        }

        // With the onboarding experiment active, the stored flag brings the tutorial back on every
        // launch until the nearby screen is reached, because onScreenChange removes the flag
        // there. Without onboarding, a favourite-shortcut launch opens commute config and any
        // other launch opens nearby.
        if (TransitLib.isExperimentActivated(Experiments.LOCATION_ONBOARDING.getName()) && onboarding) {
            preferences.edit().putBoolean("start_onboarding", true).apply();
            onScreenChange(new BundleEvents.BundleWithCode(R.layout.screen_tutorial));
        } else {
            if (isFavoriteShortcut()) {
                onScreenChange(new BundleEvents.BundleWithCode(R.layout.screen_commute_config));
            } else {
                refreshLocationOnResume = true;
                onScreenChange(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
            }
        }

        // When riding mode is already running, pending transactions run first so the first screen
        // is in place. The riding screen then replaces it on the back stack and the summary panel
        // is attached. If the commit throws IllegalStateException, the first screen stays and the
        // panel is not attached. Otherwise the riding service is started.
        if (RidingModeService.running) {
            super.getSupportFragmentManager().executePendingTransactions();
            FragmentTransaction transaction = super.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.screen, new RidingModeScreen(), String.valueOf(R.layout.screen_riding_mode));
            transaction.addToBackStack(String.valueOf(R.layout.screen_riding_mode));
            try {
                transaction.commit();
                showRidingModeFragment();
            } catch (IllegalStateException ignored) {
            }
        } else {
            super.startService(new Intent(this, RidingModeService.class));
        }

        // With the first screen chosen, places an older version saved as Home and Work become
        // those kinds, once per install.
        TransitLib.getInstance(this).migrateHomeWork(this);

        // From here on, connectivity changes reach onConnectivityChanged until onDestroy
        // unregisters the receiver.
        connectivityMonitor = new NetworkStateReceiver(super.getApplicationContext());
        connectivityMonitor.addListener(this);

        // Registered only after the first screen was committed by a direct call, so no bus event
        // is needed for that first screen.
        registerEventBus();
    }

    /**
     * Installs a touch listener on the overlay that passes each touch to the map. The touch is
     * shifted down by 80 plus half the list's vertical scroll offset: a scroll offset of 200 moves
     * it by 180 pixels. Returning false leaves the event unconsumed by the listener.
     */
    public void forwardTouchEvents(final RecyclerView listView) {
        mapTouchHelper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (listView != null) {
                    int amount = listView.computeVerticalScrollOffset() / 2;
                    motionEvent.offsetLocation(0f, 80 + amount);
                }
                if (mapView != null) {
                    mapView.dispatchTouchEvent(motionEvent);
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked again on every start, so the flag follows Play services being installed or
        // updated while the app was in the background.
        playServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

        // Launch extras are handled in priority order. A routing request with "from" or "to" comes
        // first, then a "query", then any other bundle, which goes to NearbyRouteTask. Each branch
        // tracks the app open.
        Bundle extras = super.getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("from") || extras.containsKey("to")) {
                showRouting(new Bundle(extras));
                StatsTracker.getInstance(this).trackAppOpen(getCurrentScreenLayout(), 0);
            } else if (extras.containsKey("query")) {
                String query = extras.getString("query");
                if (query != null) {
                    String[] parts = query.split("@");
                    String[] location = new String[0];

                    double latitude = 0.0d, longitude = 0.0d;
                    try {
                        if (parts.length > 1) {
                            location = parts[parts.length - 1].split(",");
                        }
                        if (location.length == 2) {
                            latitude = Double.parseDouble(location[0]);
                            longitude = Double.parseDouble(location[1]);
                            selectedPlacemark.setAddress(parts[0]);
                        } else {
                            // Thrown on purpose so that a wrong number of parts takes the same
                            // geocoding path as unparseable numbers.
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException ignored) {
                        // Geocodes the text before the first "@" when there is one, and the whole
                        // query otherwise, using only the first result. An IOException or an empty
                        // result leaves both coordinates at zero.
                        if (Geocoder.isPresent()) {
                            String value = parts.length > 1 ? parts[0] : query;
                            try {
                                List<Address> results = new Geocoder(this).getFromLocationName(value, 1);
                                if (results != null && results.size() > 0) {
                                    latitude = results.get(0).getLatitude();
                                    longitude = results.get(0).getLongitude();
                                    selectedPlacemark.setAddress(results.get(0).getAddressLine(0));
                                }
                            } catch (IOException ignored2) {

                            }
                        }
                    }
                    // A zero on either axis counts as "not found", so nothing is selected. The
                    // nearby search runs only when the nearby screen is the current fragment.
                    if (latitude != 0.0 && longitude != 0.0) {
                        selectedPlacemark.setLatitude(latitude);
                        selectedPlacemark.setLongitude(longitude);

                        Fragment mapScreen = getSupportFragmentManager().findFragmentById(R.id.screen);
                        if (mapScreen != null && mapScreen instanceof NearbyScreen) {
                            ((NearbyScreen) mapScreen).searchNear(new LatLng(latitude, longitude));
                        }
                    }
                }
                StatsTracker.getInstance(this).trackAppOpen(getCurrentScreenLayout(), 0);
            } else {
                // Alert keys take precedence over alarm keys. A bundle with neither is treated as
                // coming from a stop announcement.
                final boolean hasAlertRoute = extras.containsKey("alert_global_route_id");
                final boolean hasAlarm = extras.containsKey("alarm_id");
                // The task may not be created, and then only the app open is tracked. Its callback
                // runs later and ignores a null route, and also any route that arrives while the
                // activity is finishing.
                NearbyRouteTask task = NearbyRouteTask.fromBundle(this, locationHelper.getLocation(), extras, new ResultCallback<NearbyRoute>() {
                    @Override
                    public void onResult(NearbyRoute route) {
                        if (route != null && !isFinishing()) {
                            Bundle extras = new Bundle();
                            extras.putSerializable("service", route);
                            extras.putBoolean("allRoute", true);

                            int layoutId = 0;
                            int screenTracker = 0;
                            // An alert route opens the topics screen. An alarm posts a
                            // RouteSelection, which onLaunchGo turns into riding mode, so layoutId
                            // stays 0 and no screen event is posted. Any other bundle opens the
                            // route map flagged as coming from an announcement.
                            if (hasAlertRoute) {
                                screenTracker = R.string.stats_launch_from_service_alert;
                                layoutId = R.layout.screen_topics;
                            } else if (hasAlarm) {
                                screenTracker = R.string.stats_launch_from_alarm;
                                EventBus.getDefault().post(new RidingEvents.RouteSelection(route));
                            } else {
                                screenTracker = R.string.stats_launch_from_stop_announcement;
                                extras.putBoolean("fromAnnouncement", true);
                                layoutId = R.layout.screen_map;
                            }

                            if (layoutId != 0) {
                                EventBus.getDefault().post(new BundleEvents.BundleWithCode(layoutId, extras));
                            }
                            StatsTracker.getInstance(TransitActivity.this).trackAppOpen(getCurrentScreenLayout(), screenTracker);
                        }
                    }
                });
                if (task != null) {
                    task.execute();
                } else {
                    StatsTracker.getInstance(this).trackAppOpen(getCurrentScreenLayout(), 0);
                }
            }
            // Emptying the extras and putting them back on the launch intent makes the launch
            // one-shot, because later onStart calls read the same intent. This also makes
            // isFavoriteShortcut return false after the first start.
            extras.clear();
            super.getIntent().replaceExtras(extras);
        } else {
            StatsTracker.getInstance(this).trackAppOpen(getCurrentScreenLayout(), 0);
        }
    }

    /**
     * Nothing is written to outState. This matches onCreate's call with null, so no screen state
     * survives a recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        // Gets the model.stats StatsTracker, a different class from the util StatsTracker used
        // elsewhere in this activity. The returned instance is not used here.
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(this);

        // Set before super.onResume and cleared again in onStop.
        TransitLib.getInstance(TransitActivity.this).setInForeground(true);
        super.onResume();
        AppEventsLogger.activateApp(this);

        if (locationHelper != null) {
            String[] perms = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

            // Tracking resumes when either location permission is granted, or once after onCreate
            // chose the nearby screen. The map's my-location layer is switched on to match, and
            // onPause switches both off again.
            if (hasPermission(this, perms[0]) || hasPermission(this, perms[1]) || refreshLocationOnResume) {
                locationHelper.resume();
                refreshLocationOnResume = false;

                if (getGoogleMap() != null) {
                    getGoogleMap().setMyLocationEnabled(true);
                }
            }
        }

        // The up arrow is shown when there is no search controller yet or while search is visible.
        // onOptionsItemSelected maps a tap on it to onBackPressed.
        if (searchController == null || searchController.isVisible()) {
            if (super.getSupportActionBar() != null) {
                super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Up is routed to back, so the toolbar arrow and the hardware key follow the same rules.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search on the nearby screen, and does nothing on a root
        // screen, so the activity is not finished there. Only in other cases does the default pop
        // or finish run. While the activity is finishing, the default runs at once.
        if (!super.isFinishing()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
            if (fragment != null) {
                boolean nearbyScreen = fragment instanceof NearbyScreen;
                if (nearbyScreen && searchController != null && searchController.isVisible()) {
                    searchController.hide();
                    StatsTracker.getInstance(this).trackEvent(R.string.stats_search, R.string.stats_search_cancel);
                    return;
                } else if (fragment instanceof BaseFragment && ((BaseFragment) fragment).isRootScreen()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 88:
                // After request 88 returns with a result code of 0 while location services are
                // still off, the location-disabled banner is shown.
                if (resultCode == 0 && locationHelper != null && !LocationTracker.isLocationEnabled(this)) {
                    showLocationError(R.string.location_service_disabled);
                }
                break;
        }
        // Request codes with bits above the low 16 come from fragments' own startActivityForResult
        // calls and are routed by the support FragmentActivity. Only activity-level codes are
        // passed on here, to added fragments that are visible and to any added dialog fragment.
        if (requestCode >> 16 == 0) {
            for (Fragment f : super.getSupportFragmentManager()
                    .getFragments()) {
                if (f != null && f.isAdded() && (f.isVisible() || f instanceof android.support.v4.app.DialogFragment)) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        int screen = 0, action = 0;

        // True as soon as any single result was granted, so granting only coarse location counts
        // as allowed.
        boolean anyGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                anyGranted = true;
                break;
            }
        }

        switch (requestCode) {
            // Request 78 goes on to the region email dialog whether or not anything was granted.
            case 78:
                new UnsupportedRegionHandler(this).showEmailDialog();
                break;
            case LocationTracker.PERMISSION_REQUEST_CODE:
                // The allow or deny stat is recorded against the nearby screen in both cases.
                action = anyGranted ? R.string.stats_allow_when_in_use_location : R.string.stats_dont_allow_when_in_use_location;
                screen = R.string.stats_nearby;

                if (anyGranted && locationHelper != null) {
                    locationHelper.resume();
                    if (getGoogleMap() != null) {
                        getGoogleMap().setMyLocationEnabled(true);
                    }
                } else {
                    // On denial, or with no tracker, while no fix is known: the search box gets
                    // focus so a place can be typed. A visible nearby screen has its loading
                    // dialog closed and a not-found banner shown. The break then skips the
                    // location-disabled banner below.
                    if (searchController != null && userLocation == null) {
                        searchController.requestSearchFocus();
                        NearbyScreen nearbyScreen = getNearbyScreen();
                        if (nearbyScreen != null && nearbyScreen.isVisible()) {
                            nearbyScreen.dismissLoadingDialog();
                            showLocationError(R.string.watch_location_not_found);
                        }
                        break;
                    }
                    // This point is also reached when permission was granted but no tracker
                    // exists; the banner is shown only when nothing was granted.
                    if (!anyGranted) {
                        showLocationError(R.string.location_service_disabled);
                    }
                }
                break;

            case 84:
            case 83:
                // Codes 84 (calendar) and 83 (contacts) come from onSearchSuggestionClick. The
                // stat is recorded only on a grant, but the "asked" preference is stored either
                // way.
                if (anyGranted) {
                    action = requestCode == 84 ? R.string.stats_search_allow_calendar : R.string.stats_search_allow_contacts;
                }
                screen = R.string.stats_search;

                if (searchController != null) {
                    String preference = requestCode == 84 ? "asked_calendar_permissions" : "asked_contact_permissions";
                    super.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit().putBoolean(preference, true).apply();

                    if (searchController != null) {
                        // Runs only when the filter still holds a query. The filter's query is
                        // emptied and the same text is then set back on the controller, so the
                        // search runs again after the permission answer.
                        CharSequence oldText = searchController.getFilter()
                                .getQuery();
                        if (oldText != null) {
                            searchController.getFilter().setQuery("");
                            searchController.setText(oldText.toString(), true);
                        }
                    }
                }
                break;
        }

        // Nothing is tracked for request 78 or for a denied search permission, because action
        // stays 0 in those cases.
        if (action != 0) {
            StatsTracker.getInstance(this).trackEvent(screen, action);
        }

        // After the activity's own handling, every fragment in the manager gets the result,
        // whatever the request code.
        for (Fragment f : super.getSupportFragmentManager()
                .getFragments()) {
            if (f != null) {
                f.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden and the my-location layer switched off before super.onPause, and
        // the tracker is paused afterwards, mirroring the order in onResume.
        hideKeyboard(mapView);

        if (getGoogleMap() != null) {
            getGoogleMap().setMyLocationEnabled(false);
        }
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        if (locationHelper != null) {
            locationHelper.pause();
        }
    }

    @Override
    protected void onStop() {
        // The model.stats tracker is flushed outside the try block, so it runs even if the
        // TransitLib calls below fail.
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(this).flush();
        // An UnsatisfiedLinkError from these calls skips the rest of the block, and the app close
        // is still tracked below.
        try {
            updateShortcuts();

            TransitLib instance = TransitLib.getInstance(this);
            instance.forceSaveUserData();
            instance.setInForeground(false);
        } catch (UnsatisfiedLinkError ignored) {
        }
        StatsTracker.getInstance(this).trackAppClose(getCurrentScreenLayout(), mapLayer);
        super.onStop();
    }

    /**
     * Publishes launcher shortcuts for up to four favourites. Each is labelled with its favourite
     * name or, when that is empty, its plain name, and opens the favourite's directions URI. A
     * favourite whose label fails NumberFormatUtils.isEmpty is skipped, so six favourites may
     * still give fewer than four shortcuts. With no favourites, a single "add to favorites"
     * shortcut is published instead.
     */
    private void updateShortcuts() {
        // Dynamic shortcuts require API 25 (N_MR1), so older devices skip the whole update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Placemark[] favoritePlacemarks = TransitLib.getInstance(this).getDefaultSearchHistory().getFavorites();

            ShortcutManager shortcutManager = super.getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = new ArrayList();

            if (favoritePlacemarks.length > 0) {
                for (int i = 0; i < Math.min(4, favoritePlacemarks.length); i++) {
                    Placemark placemark = favoritePlacemarks[i];
                    String name =
                            TextUtils.isEmpty(placemark.getFavoriteName()) ? placemark.getName() : placemark.getFavoriteName();
                    if (!NumberFormatUtils.isEmpty(name)) {
                        Bitmap icon = MapIconRenderer.createFavoriteIcon(this, placemark.getFavoriteType());
                        // The shortcut id is the placemark id, so the same favourite keeps one
                        // shortcut across updates.
                        ShortcutInfo favoriteShortcut = new ShortcutInfo.Builder(this, String.valueOf(placemark.getId())).setShortLabel (
                                name)
                                .setIcon(Icon.createWithBitmap(icon))
                                .setIntent(new Intent("android.intent.action.VIEW",
                                        Uri.parse(placemark.getDirectionToUri())))
                                .build();
                        shortcuts.add(favoriteShortcut);
                    }
                }
            } else {
                // With no favourites, the add_to_favorites string serves as both the shortcut id
                // and its label.
                Bitmap annotationBitmap = MapIconRenderer.createFavoriteIcon(this, Placemark.FavoriteType.Star);
                ShortcutInfo addAsFavorite = new ShortcutInfo.Builder(this, getString(R.string.add_to_favorites))
                        .setShortLabel(getString(R.string.add_to_favorites))
                        .setIcon(Icon.createWithBitmap(annotationBitmap))
                        .setIntent(new Intent("android.intent.action.VIEW",
                                Uri.parse("transit://favorites")))
                        .build();
                shortcuts.add(addAsFavorite);
            }

            // setDynamicShortcuts replaces the entire set each time, so shortcuts for removed
            // favourites disappear. An empty list clears them all.
            shortcutManager.setDynamicShortcuts(shortcuts);
        }
    }

    @Override
    protected void onDestroy() {
        // The bus and the connectivity receiver are released first. An UnsatisfiedLinkError from
        // closing TransitLib or stopping the live service is ignored, so super.onDestroy still
        // runs.
        unregisterEventBus();
        if (connectivityMonitor != null) {
            connectivityMonitor.unregister();
        }

        try {
            TransitLib.getInstance(this).onClose(false);
            LiveBusinessService.getInstance().stop();
        } catch (UnsatisfiedLinkError ignored) {
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraPosition(final CameraEvents.CameraMoved event) {
        if (!isFinishing() && event.position != null) {
            CameraPosition position = event.position;
            // Each move cancels any reverse geocode still waiting from an earlier move. A drag
            // that keeps moving therefore geocodes only where it comes to rest.
            handler.removeCallbacksAndMessages(null);

            // The selected point is updated only when the new centre is at least 50 (in
            // DistanceUtils units) from it. The negated test also treats a NaN distance as a move.
            boolean otherPlacemark = !(DistanceUtils.distanceBetween(selectedPlacemark.getLatLng(), position.target) < 50f);

            if (otherPlacemark) {
                selectedPlacemark.setLatitude(position.target.latitude);
                selectedPlacemark.setLongitude(position.target.longitude);

                if (searchController != null) {
                    searchController.setLocation(position.target);
                }

                NearbyScreen nearbyScreen = getNearbyScreen();
                if (nearbyScreen != null && searchController != null && !searchController.isVisible()) {
                    // The address is refreshed only when the nearby screen is visible, search is
                    // hidden, zoom is above the default, and a user fix is known. Close to the
                    // user the text is cleared; otherwise the centre is reverse geocoded after
                    // 1000 ms.
                    if (nearbyScreen.isVisible() && position.zoom > MapDefaults.defaultZoom) {
                        if (userLocation != null) {
                            boolean closeToUser = DistanceUtils.distanceBetween(userLocation.getLatLng(),
                                    position.target) < 50;
                            if (closeToUser) {
                                searchController.setText("", false);
                            } else {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        (new ReverseGeocodeTask(TransitActivity.this,
                                                new ResultCallback<String>() {
                                                    @Override
                                                    public void onResult(String address) {
                                                        selectedPlacemark.setName(address);
                                                        // The search text is not overwritten while the user
                                                        // has search open.
                                                        if (!searchController.isVisible()) {
                                                            searchController.setPlacemarkText(selectedPlacemark);
                                                        }
                                                    }
                                                })).execute(selectedPlacemark);
                                    }
                                }, 1000);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Every non-null fix is reported to TransitLib before userLocation is updated.
            TransitLib.getInstance(this).reportUserLocation(location);

            // On the first fix, userLocation is created with the your_location name and REAL type
            // and given to the search controller. Later fixes only move the same object.
            if (userLocation == null) {
                userLocation = new Placemark();
                userLocation.setName(super.getString(R.string.your_location));
                userLocation.setLocationType(Placemark.LocationType.REAL);
                if (searchController != null) {
                    searchController.setPlacemark(userLocation);
                }
            }
            userLocation.setLatitude(location.getLatitude());
            userLocation.setLongitude(location.getLongitude());

            (new ReverseGeocodeTask(this, new ResultCallback<String>() {
                @Override
                public void onResult(String address) {
                }
            })).execute(userLocation);

            Fragment screenFragment = getSupportFragmentManager().findFragmentById(R.id.screen);

            // A current screen that listens for locations gets the raw fix. On the tutorial the
            // camera also jumps to the user at zoom 15.
            if (screenFragment != null && screenFragment instanceof LocationSource.OnLocationChangedListener) {
                ((LocationSource.OnLocationChangedListener) screenFragment).onLocationChanged(location);
            }

            if (screenFragment != null && screenFragment instanceof TutorialScreen) {
                if (getGoogleMap() != null) {
                    getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation.getLatLng(), 15));
                }
            }
        }
    }

    /**
     * Returns whatever map the MapInitializer holds. Every caller in this activity checks the
     * result for null.
     */
    public GoogleMap getGoogleMap() {
        return mapManager.getMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem optionItem = menu.add(R.string.options);
        optionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (getCurrentScreenLayout() != R.layout.screen_options) {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_options));
                    result = true;
                }
                return result;
            }
        });

        notificationsMenuItem = menu.add(R.string.notifications);
        notificationsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (getCurrentScreenLayout() != R.layout.screen_notifications) {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_notifications));
                    result = true;
                }
                return result;
            }
        });

        MenuItem aboutItem = menu.add(R.string.about);
        aboutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (getCurrentScreenLayout() != R.layout.screen_about) {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_about));
                    result = true;
                }
                return result;
            }
        });

        return true;
    }

    /**
     * Returns null when there is no tracker, and otherwise whatever fix the tracker currently
     * holds.
     */
    public Location getLastLocation() {
        if (locationHelper != null) {
            return locationHelper.getLocation();
        }
        return null;
    }

    /**
     * Only whether location services are on is checked here; the permission is not.
     */
    public void checkLocationServices() {
        if (locationHelper != null && !LocationTracker.isLocationEnabled(this)) {
            showLocationError(R.string.location_service_disabled);
        }
    }

    /**
     * The banner is shown only on the nearby and routing screens; elsewhere the call does nothing.
     * On API 23 and up, when location is on, a rationale may be shown and no prompt was made yet,
     * the message invites granting the permission instead of enabling location.
     */
    public void showLocationError(final int error) {
        int screenLayout = getCurrentScreenLayout();
        if (screenLayout == R.layout.screen_nearby || screenLayout == R.layout.screen_routing) {
            String errorMessage = super.getString(error);
            String messageToDisplay = super.getString(R.string.alert_location_service_disabled_message);

            boolean showAndroidPermissionPanel = false;
            if (locationHelper != null && LocationTracker.isLocationEnabled(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !askedLocationPermission) {
                        showAndroidPermissionPanel = true;
                    }
                }
            }
            if (showAndroidPermissionPanel) {
                messageToDisplay = super.getString(R.string.permission_location_android, super.getString(R.string.app_name));
            }

            Banner banner = new Banner(0, errorMessage, messageToDisplay, -1921247, Banner.Type.LOCATION_SERVICES);
            // The first tap on API 23 and up asks for the permission. Every later tap, and any tap
            // on older versions, opens the system location settings; a failure to start that
            // screen is ignored.
            banner.onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    if (view instanceof TransitBanner) {
                        ((TransitBanner) view).hideForType(Banner.Type.LOCATION_SERVICES);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !askedLocationPermission) {
                            askedLocationPermission = true;
                            LocationTracker.checkPermission(TransitActivity.this, true);
                        } else {
                            try {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            };
            EventBus.getDefault().post(new BannerEvents.BannerList(R.layout.activity_mainscreen, banner));

            // Without a fix, focus moves to the search box so a place can be typed instead.
            if (searchController != null) {
                if (userLocation == null) {
                    searchController.requestSearchFocus();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchPlaceHolderResponse(TextEvents.TextEvent event) {
        // The hint comes from the event text; searchController is expected to exist by the time
        // such an event arrives.
        searchController.setHint(event.text);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerChanged(BannerEvents.BannerList event) {
        boolean showNotificationsButton = true;
        Banner[] banners = event.banners;
        if (banners.length > 0) {
            for (Banner banner : banners) {
                if (banner.type == Banner.Type.REGION_IN_FLAGSHIP) {
                    showNotificationsButton = false;
                    break;
                }
            }
        }
        setNotificationsVisible(showNotificationsButton);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerPersistentResponse(BannerEvents.BannerDismissed persistentResponse) {
        // The event's position is used as a string resource id. The service-alerts transition
        // message opens the alerts dialog, and any other id is shown as a toast.
        if (persistentResponse.position == R.string.service_alerts_transition_message) {
            ServiceAlertDialogs.showServiceAlertsDialog(this);
        } else {
            Toast.makeText(this, persistentResponse.position, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapCreated(CameraEvents.CameraStarted event) {
        Fragment currentScreen = getSupportFragmentManager().findFragmentById(R.id.screen);

        if (mapLayer == null) {
            mapLayer = new SharingMapLayer(this);
        }

        if (currentScreen != null && currentScreen instanceof SharingMapLayer.SharingLayerListener) {
            ((SharingMapLayer.SharingLayerListener) currentScreen).onLayerAttached(mapLayer);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchSuggestionClick(PlacemarkEvents.PlacemarkUpdate event) {
        int action = 0;
        String searchTerm = searchController.getText()
                .toString();
        int stat = R.string.stats_search_search_string;
        try {
            // Counts the search as a number search when the text starts with a digit. "42 Main"
            // gives "4", which parses and is below 10. "Main" or "-5" throws, and the search stays
            // a string search.
            if (searchTerm.length() > 0 && Integer.parseInt(searchTerm.substring(0, 1)) < 10) {
                stat = R.string.stats_search_search_number;
            }
        } catch (NumberFormatException e) {
            // is not number
        }
        StatsTracker.getInstance(this).trackEvent(R.string.stats_search, stat);

        // Route and all-routes suggestions open screens. Placemarks with both coordinates nonzero
        // move or route the map. Any other placemark only triggers a permission request when it is
        // a calendar or contact entry.
        if (event.placemark instanceof RoutePlacemark || event.placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE) {
            StatsTracker.getInstance(this).trackSearchSuggestion(event.placemark, getUserLocation(),
                    R.string.stats_property_suggestion_source_search);

            int layout = 0;
            Bundle extras = new Bundle();
            // The typed text is forwarded to the all-routes screen only when the filter holds a
            // constraint.
            if (event.placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE) {
                if (!searchController.getFilter()
                        .isConstraintEmpty()) {
                    extras.putString("search", searchController.getText().toString());
                }
                layout = R.layout.screen_all_routes;
            } else if (event.placemark instanceof RoutePlacemark) {
                extras.putSerializable("service", ((RoutePlacemark) event.placemark).getRoute());
                extras.putBoolean("allRoute", true);
                layout = R.layout.screen_map;
                searchController.setText("", false);
            }

            if (layout != 0) {
                EventBus.getDefault().post(new BundleEvents.BundleWithCode(layout, extras));
            }
        } else if (event.placemark.getLatitude() != 0 && event.placemark.getLongitude() != 0) {
            // Stored as "lat,lng" text, for example "45.5,-73.6".
            super.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit()
                    .putString("lastSelectedLocation",
                            event.placemark.getLatitude() + "," + event.placemark.getLongitude())
                    .apply();

            NearbyScreen nearbyScreen = getNearbyScreen();

            // An identity check: choosing the shared userLocation object clears the text and makes
            // the nearby screen follow the user.
            if (event.placemark == userLocation) {
                searchController.setText("", false);
                if (nearbyScreen != null) {
                    nearbyScreen.startFollowing();
                }
            } else {
                // REAL and FAVORITE placemarks are not passed to selectPlacemark; every other type
                // is.
                if (event.placemark.getLocationType() != Placemark.LocationType.REAL &&
                        event.placemark.getLocationType() != Placemark.LocationType.FAVORITE) {
                    TransitLib.getInstance(this).selectPlacemark(event.placemark);
                }

                // The field named timestamp carries an action id here. action_directions_here
                // opens routing, 0 marks a plain tap that is also tracked as a suggestion, and any
                // other value just shows nearby lines.
                if (event.timestamp == R.id.action_directions_here) {
                    action = R.string.stats_search_tap_directions_to_here;
                    StatsTracker.getInstance(this).trackEvent(R.string.stats_search, action);
                    showDirectionsTo(event.placemark);
                } else {
                    if (event.timestamp == 0) {
                        StatsTracker.getInstance(this).trackSearchSuggestion(event.placemark, getUserLocation(),
                                R.string.stats_property_suggestion_source_search);
                    }

                    action = R.string.stats_search_tap_show_nearby_lines;
                    StatsTracker.getInstance(this).trackEvent(R.string.stats_search, action);
                    searchController.setPlacemarkText(event.placemark);
                    selectedPlacemark.setName(event.placemark.getName());
                    // The map moves only when a nearby screen is current, and focusOnPlacemark
                    // searches there only while it is visible.
                    if (nearbyScreen != null) {
                        focusOnPlacemark(event.placemark);
                    }
                }
            }
            // The search panel closes after both the user-location branch and the placemark
            // branch.
            searchController.hide();
        } else {
            String[] requestPermissions = null;
            int requestCode = 0;
            if (event.placemark.getLocationType() == Placemark.LocationType.CALENDAR) {
                requestPermissions = new String[]{Manifest.permission.READ_CALENDAR};
                requestCode = 84;
            } else if (event.placemark.getLocationType() == Placemark.LocationType.CONTACT) {
                requestPermissions = new String[]{Manifest.permission.READ_CONTACTS};
                requestCode = 83;
            }
            // Request codes 84 and 83 are matched in onRequestPermissionsResult, which re-runs the
            // query after the answer.
            if (requestPermissions != null) {
                ActivityCompat.requestPermissions(this, requestPermissions, requestCode);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchSuggestionLongClick(PlacemarkEvents.PlacemarkStamped unused) {
        // A long press only hides the keyboard; the event's contents are not used.
        hideKeyboard(mapTouchHelper);
    }

    /**
     * Extras may be null, as from the toolbar directions button. onScreenChange then sets no
     * arguments on the routing screen.
     */
    public void showRouting(Bundle extras) {
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_routing, extras));
        StatsTracker.getInstance(this).trackEvent(R.string.stats_trip_planner, R.string.stats_trip_planner_show_via_direction_button);
    }

    /**
     * Returns -1 when the container holds no BaseFragment, including before any screen has been
     * committed.
     */
    private int getCurrentScreenLayout() {
        Fragment fragment = super.getSupportFragmentManager()
                .findFragmentById(R.id.screen);
        int layout = -1;
        if (fragment instanceof BaseFragment) {
            layout = ((BaseFragment) fragment).getLayoutResId();
        }
        return layout;
    }

    /**
     * Toggles the keyboard rather than showing it, so a call while it is already up hides it.
     * Focus moves to editText in both cases.
     */
    public void toggleKeyboard(EditText editText) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(
                editText.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        editText.requestFocus();
    }

    /**
     * Wires the toolbar buttons on every call. The directions button opens routing without extras,
     * and the search button focuses search. The controller is attached to the new views only when
     * the activity has a search_results list, and it gets the user location if that is already
     * known.
     */
    public void setupToolbar(final Toolbar toolbar) {
        RecyclerView listView = (RecyclerView) super.findViewById(R.id.search_results);
        SuggestionTextView editText = (SuggestionTextView) toolbar.findViewById(R.id.location_search);
        ImageButton imageButton = (ImageButton) toolbar.findViewById(R.id.location_clear);
        imageButton.setColorFilter(-1);
        ImageButton directionTo = (ImageButton) toolbar.findViewById(R.id.location_direction);
        directionTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRouting(null);
            }
        });
        View searchButton = toolbar.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (searchController != null) {
                    searchController.requestSearchFocus();
                }
            }
        });

        if (searchController == null) {
            searchController = new SearchController(this, true,
                    R.string.stats_property_suggestion_source_search);
        }
        if (listView != null) {
            searchController.attach(this, editText, imageButton, listView, true);
            searchController.setToggleViews(searchButton, super.getSupportActionBar());
            searchController.setSecondaryView(directionTo);
            searchController.setScreenStatId(R.layout.screen_nearby);
            if (userLocation != null) {
                searchController.setPlacemark(userLocation);
            }
        }
    }

    // The connecting-lines toolbar becomes the action bar; its up button goes back.
    public void setupConnectingToolbar(final Toolbar toolbar) {
        // The toolbar becomes the activity's action bar, replacing any toolbar set earlier.
        super.setSupportActionBar(toolbar);
        if (super.getSupportActionBar() != null) {
            super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Once nearby results show, disabled location services are reported with the banner.
    public void onNearbyResultsLoaded() {
        checkLocationServices();
    }

    // For a map screen with no fix yet: asks for permission and resumes tracking.
    public void requestLocationUpdates() {
        if (locationHelper != null) {
            // Tracking resumes and the my-location layer turns on only when checkPermission
            // reports it is held. The location-services check runs either way.
            if (LocationTracker.checkPermission(this, true)) {
                locationHelper.resume();
                if (getGoogleMap() != null) {
                    getGoogleMap().setMyLocationEnabled(true);
                }
            }
            checkLocationServices();
        }
    }

    /**
     * Only a BaseMapScreen can bind the button; on any other screen the call does nothing.
     */
    public void setupTrackingButton(View findViewById) {
        Fragment screenFragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        if (screenFragment != null && screenFragment instanceof BaseMapScreen) {
            ((BaseMapScreen) screenFragment).bindTrackButton(findViewById);
        }
    }

    public void setNotificationsVisible(boolean visible) {
        // Has no effect before onCreateOptionsMenu has run.
        if (notificationsMenuItem != null) {
            notificationsMenuItem.setVisible(visible);
        }
    }

    public SharingMapLayer getMapLayer() {
        return mapLayer;
    }

    public Placemark getUserLocation() {
        return userLocation;
    }

    public void showDirectionsTo(Placemark destination) {
        Bundle extras = new Bundle();

        // A destination within 100000 (in DistanceUtils units) of a known user location is routed
        // from the user to it. Otherwise, including when there is no fix, it is passed as "from"
        // only.
        if (userLocation != null && DistanceUtils.distanceBetween(destination.getLatLng(), userLocation.getLatLng()) < 100000) {
            extras.putSerializable("from", userLocation);
            extras.putSerializable("to", destination);
        } else {
            extras.putSerializable("from", destination);
        }

        showRouting(extras);
        StatsTracker.getInstance(this).trackEvent(R.string.stats_search, R.string.stats_search_tap_directions_to_here);
    }

    private void focusOnPlacemark(Placemark placemark) {
        if (getGoogleMap() != null) {
            // Zoom 15 is used both for the camera move and for the nearby search below.
            getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(placemark.getLatLng(), 15));
        }

        NearbyScreen mapScreen = getNearbyScreen();
        // The map is moved even when the nearby screen is not visible; the nearby search itself
        // runs only while it is visible.
        if (mapScreen != null && mapScreen.isVisible()) {
            mapScreen.stopFollowing();
            mapScreen.searchAt(placemark.getLatLng(), 15);
            mapScreen.resetScrollPending();
        }
    }

    public LocationTracker getLocationHelper() {
        return locationHelper;
    }

    public Placemark getSelectedPlacemark() {
        return selectedPlacemark;
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            String description;

            // Each known level maps to its constant's name for the log. An unknown level is logged
            // as UNKNOWN with level 0, so it never clears caches.
            switch (level) {
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    description = "TRIM_MEMORY_RUNNING_CRITICAL";
                    break;
                case TRIM_MEMORY_RUNNING_MODERATE:
                    description = "TRIM_MEMORY_RUNNING_MODERATE";
                    break;
                case TRIM_MEMORY_RUNNING_LOW:
                    description = "TRIM_MEMORY_RUNNING_LOW";
                    break;
                case TRIM_MEMORY_BACKGROUND:
                    description = "TRIM_MEMORY_BACKGROUND";
                    break;
                case TRIM_MEMORY_COMPLETE:
                    description = "TRIM_MEMORY_COMPLETE";
                    break;
                case TRIM_MEMORY_MODERATE:
                    description = "TRIM_MEMORY_MODERATE";
                    break;
                case TRIM_MEMORY_UI_HIDDEN:
                    description = "TRIM_MEMORY_UI_HIDDEN";
                    break;
                default:
                    description = "UNKNOWN";
                    level = 0;
                    break;
            }
            // At TRIM_MEMORY_UI_HIDDEN and above, cached route images and the map layer's marker
            // pool are dropped; running-state trims keep them.
            if (level >= MEMORY_OFFLINE_VISIBILITY) {
                // see android.content.ComponentCallbacks2#TRIM_MEMORY*
                RouteImageUtility.clearCache();
                if (mapLayer != null) {
                    mapLayer.clearMarkerPool();
                }
            }
            Answers.getInstance()
                    .logCustom(new CustomEvent("Memory Event").putCustomAttribute("Description", description)
                            .putCustomAttribute("Level", level));
        } catch (Exception e) {
            if (debugBuild) {
                Log.e(TransitActivity.class.getSimpleName(), "Trim memory register event error");
            }
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // The layer's cached-icon setting follows the connection state, and the banner is then
        // updated.
        if (mapLayer != null) {
            mapLayer.setUseCachedIcons(isConnected);
        }
        updateOfflineBanner();
    }

    /**
     * Posts either an offline-mode banner or an empty list that clears it. The return value reads
     * the connection state again, so it can differ from the branch taken if the state changed in
     * between.
     */
    public boolean updateOfflineBanner() {
        if (!isOnline()) {
            Banner banner = new Banner(0, "", getString(R.string.offline_mode), -942848, Banner.Type.GLOBAL_SERVICE_ALERT);
            EventBus.getDefault().post(new BannerEvents.BannerList(R.layout.activity_mainscreen, banner));
        } else {
            EventBus.getDefault().post(new BannerEvents.BannerList(R.layout.activity_mainscreen, new Banner[0]));
        }
        return isOnline();
    }

    public boolean isOnline() {
        return connectivityMonitor.isConnected();
    }

    public void registerEventBus() {
        // Must be matched by unregisterEventBus. EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault()
                .register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault()
                .unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchGo(final RidingEvents.RouteSelection tripLaunch) {
        // Each RouteSelection restarts the trip-plan loader, replacing any load still running.
        // onCreateLoader shows a cancelable progress dialog. When plans arrive the dialog closes,
        // the first plan starts riding mode and the loader is abandoned; a null or empty result
        // only closes the dialog.
        super.getSupportLoaderManager()
                .restartLoader(R.id.loader_trip_plan, null, new LoaderManager.LoaderCallbacks<TripPlans>() {

                    private ProgressDialog progressDialog;

                    public void onLoadFinished(Loader<TripPlans> loader, TripPlans data) {
                        handleTripPlans(loader, data);
                    }

                    @Override
                    public Loader<TripPlans> onCreateLoader(int id, Bundle args) {
                        progressDialog = DialogBuilders.createProgressDialog(TransitActivity.this, R.style.DialogStyle);
                        progressDialog.setCancelable(true);
                        progressDialog.setMessage(getString(R.string.loading_lines));
                        progressDialog.show();
                        return new TripPlanLoader(TransitActivity.this, tripLaunch);
                    }

                    public void handleTripPlans(Loader<TripPlans> loader, TripPlans plans) {
                        progressDialog.dismiss();
                        progressDialog = null;

                        if (plans != null && plans.tripPlans.length > 0) {
                            startRidingMode(plans.tripPlans[0], tripLaunch);
                        }
                        loader.abandon();
                    }

                    @Override
                    public void onLoaderReset(Loader loader) {
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenChange(final BundleEvents.BundleWithCode event) {
        // Builds the fragment for the requested layout. Unknown codes, and a riding request
        // waiting on its confirmation dialog, build none, so nothing is committed.
        Fragment fragment = null;

        switch (event.requestCode) {
            case R.layout.screen_about:
                fragment = new AboutScreen();
                ((AboutScreen) fragment).setFragment(super.getSupportFragmentManager().findFragmentById(R.id.screen));
                break;
            case R.layout.screen_nearby:
                // Reaching nearby ends onboarding, so the tutorial does not return on later
                // launches.
                super.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit().remove("start_onboarding").apply();
                fragment = new NearbyScreen();

                if (mapLayer != null) {
                    ((NearbyScreen) fragment).onLayerAttached(mapLayer);
                }
                break;
            case R.layout.screen_map:
                fragment = new ItineraryScreen();
                break;
            case R.layout.screen_routing:
                fragment = new RoutingScreen();
                break;
            case R.layout.screen_options:
                fragment = new OptionScreen();
                ((OptionScreen) fragment).onLayerAttached(mapLayer);
                break;
            case R.layout.screen_commute_search_address:
                fragment = new CommuteSearchAddressScreen();
                break;
            case R.layout.screen_commute_config:
                fragment = new CommuteConfigScreen();
                break;
            case R.layout.screen_legal:
                fragment = new LegalScreen();
                break;
            case R.layout.screen_alert:
                fragment = new AlertScreen();
                break;
            case R.layout.screen_tutorial:
                fragment = new TutorialScreen();
                break;
            case R.layout.screen_all_routes:
                fragment = new AllRoutesScreen();
                break;
            case R.layout.screen_webview:
                fragment = new WebViewScreen();
                break;
            case R.layout.screen_topic_create:
                fragment = new TopicCreateScreen();
                break;
            case R.layout.screen_topics:
                fragment = new TopicsScreen();
                break;
            case R.layout.screen_thread:
                fragment = new ThreadScreen();
                break;
            case R.layout.screen_message_create:
                fragment = new MessageCreateScreen();
                break;
            case R.layout.screen_riding_mode:
                // When riding mode is already running, the confirmation dialog decides. Its
                // positive button calls this method again with handled set, so the second pass
                // skips the dialog. The summary panel is attached whenever the riding screen is
                // built.
                if (event.handled || !showRidingConfirmation(event)) {
                    fragment = new RidingModeScreen();
                    showRidingModeFragment();
                }
                break;
            case R.layout.screen_schedule:
                fragment = new SchedulesScreen();
                break;
            case R.layout.screen_similar_trips:
                fragment = new SimilarTripScreen();
                break;
            case R.layout.screen_notifications:
                fragment = new NotificationScreen();
                break;
        }

        if (fragment != null) {
            if (event.extras != null) {
                fragment.setArguments(event.extras);
            }
            // The layout id is used as the fragment tag and the back-stack name.
            String tag = String.valueOf(event.requestCode);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(R.id.screen, fragment, tag);
            hideKeyboard(mapView);

            // Nearby and tutorial are never added to the back stack, and commute config is left
            // off it when opened from a favourite shortcut. For nearby, existing back-stack
            // entries are popped before the replacement commits.
            if (event.requestCode != R.layout.screen_nearby && event.requestCode != R.layout.screen_tutorial) {
                if (event.requestCode != R.layout.screen_commute_config || !isFavoriteShortcut()) {
                    transaction.addToBackStack(tag);
                }
            } else if (event.requestCode == R.layout.screen_nearby) {
                getSupportFragmentManager().popBackStack(null, 1);
            }
            // A commit that throws IllegalStateException, for example after state has been saved,
            // is dropped and the screen does not change.
            try {
                transaction.commit();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    private boolean isFavoriteShortcut() {
        Bundle extras = super.getIntent()
                .getExtras();
        // True only when the launch extras carry "is_favorite_shortcut" set to true. Because
        // onStart clears the extras, calls after the first start see false.
        return extras != null && extras.getBoolean("is_favorite_shortcut", false);
    }

    protected boolean showRidingConfirmation(final BundleEvents.BundleWithCode event) {
        // Returns false when riding mode is not running, so the caller builds the screen at once.
        // Returns true once the dialog is shown, deferring the choice to its buttons; cancel does
        // nothing.
        boolean handled = true;
        if (!RidingModeService.running) {
            handled = false;
        } else {
            AlertDialog alertDialog = DialogBuilders
                    .createAlertBuilder(this, R.style.DialogStyle)
                    .setTitle(R.string.new_go_trip_title)
                    .setMessage(R.string.new_go_trip_question)
                    .setPositiveButton(R.string.new_go_trip_confirmation, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            event.handled = true;
                            onScreenChange(event);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            if (alertDialog != null) {
                int color = ContextCompat.getColor(this, R.color.secondary_text_color);
                // The negative (cancel) button gets the secondary text color.
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(color);
            }
        }
        return handled;
    }

    private void showRidingModeFragment() {
        // The summary fragment is created in R.id.riding_mode only if none is there yet.
        // hideSummary is called on both a new and an existing fragment.
        RidingSummaryFragment fragment = (RidingSummaryFragment) super.getSupportFragmentManager()
                .findFragmentById(R.id.riding_mode);
        if (fragment == null) {
            fragment = new RidingSummaryFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.riding_mode, fragment, null);
            try {
                transaction.commit();
            } catch (IllegalStateException ignored) {
            }
        }
        fragment.hideSummary();
    }

    private void startRidingMode(final TripPlan tripPlan, final RidingEvents.RouteSelection routeInformation) {
        final Bundle args = new Bundle();
        args.putSerializable("trip", tripPlan);
        args.putSerializable("service", routeInformation.route);
        args.putSerializable("stop", routeInformation.stop);
        args.putSerializable("schedule", routeInformation.scheduleItem);

        // The "context" value is 2 when a stop is given, else 3 when a schedule item is given,
        // else 0. A stop wins when both are present.
        int ridingMode = 0;
        if (routeInformation.stop != null) {
            ridingMode = 2;
        } else if (routeInformation.scheduleItem != null) {
            ridingMode = 3;
        }

        args.putSerializable("context", ridingMode);

        View view = super.findViewById(R.id.screen);
        if (view != null) {
            // The screen event is posted from view.post, so it runs after the current callback
            // finishes. Without the screen view, nothing is posted.
            view.post(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_riding_mode, args));
                }
            });
        }
    }

    private NearbyScreen getNearbyScreen() {
        Fragment mapScreen = getSupportFragmentManager().findFragmentById(R.id.screen);
        NearbyScreen nearbyScreen = null;

        // Returns the current fragment only when it is a NearbyScreen but not a
        // ConnectingLinesScreen, and null otherwise.
        if (mapScreen != null && mapScreen instanceof NearbyScreen && !(mapScreen instanceof ConnectingLinesScreen)) {
            nearbyScreen = (NearbyScreen) mapScreen;
        }

        return nearbyScreen;
    }
}
