/*
 * Runs the riding-mode screen for a transit ride. It binds to RidingModeService and receives
 * header, summary, list, map, placemark, banner and bounds updates as EventBus events on the main
 * thread. It draws them into the toolbar, a recycler of summary and leg cells, map polylines and
 * markers, and a crowd HUD. User actions such as start, cancel, alarm, custom walk and exit go
 * back through the RideBinder, which is null until the service connects and again after a
 * disconnect. The last map event and the placemarks for each type are cached, so the map can be
 * rebuilt after a resume, a zoom change or a polyline redraw.
 */
package com.calvalio.CTPM.screen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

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
import com.calvalio.CTPM.adapter.RidingModeAdapter;
import com.calvalio.CTPM.adapter.cells.riding.SummaryRidingCellHolder;
import com.calvalio.CTPM.animation.ResizeAnimation;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.AlarmDeltaDialog;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.dialog.GoModeOBDDialog;
import com.calvalio.CTPM.dialog.OverlappingLinesDialog;
import com.calvalio.CTPM.dialog.RidingModeExitDialog;
import com.calvalio.CTPM.dialog.StopListDialog;
import com.calvalio.CTPM.event.BannerEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.model.cpp.riding.BannerViewModel;
import com.calvalio.CTPM.model.cpp.riding.HeaderViewModel;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.LegViewModel;
import com.calvalio.CTPM.model.cpp.riding.ListViewModel;
import com.calvalio.CTPM.model.cpp.riding.PlacemarkViewModel;
import com.calvalio.CTPM.model.cpp.riding.PolylineViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.ui.TransitRecyclerView;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.MotionDetection;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.PolylineDecoder;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.ShieldOverlayManager;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.TextToSpeechManager;
import com.calvalio.CTPM.util.VehicleMarkerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class RidingModeScreen extends BaseItinerariesScreen implements ServiceConnection {
    @BindView(R.id.header_container)
    protected View toolbar;
    @BindView(R.id.summary_shadow)
    protected View summaryShadow;
    @BindView(R.id.static_summary)
    protected View staticSummaryView;
    @BindView(R.id.overlapping_hud)
    protected View overlappingHud;
    @BindView(R.id.current_location_button)
    protected FloatingActionButton floatingActionButton;
    @BindView(R.id.overlapping_icon)
    protected View overlappingIcon;
    @BindView(R.id.route_name_container)
    protected View routeNameContainer;
    @BindView(R.id.riding_recycler)
    public TransitRecyclerView recyclerView;
    @BindView(R.id.crowd_container)
    protected View crowdContainer;
    @BindView(R.id.crowd_number)
    protected TextView crowdNumber;
    @BindView(R.id.crowd_count)
    protected View crowd;
    @BindView(R.id.crowd_walker)
    protected View crowdWalker;
    @BindView(R.id.crowd_extra)
    protected FrameLayout crowdExtra;
    @BindView(R.id.crowd_details)
    protected View crowdDetails;
    @BindView(R.id.mute_button)
    protected FloatingActionButton muteButton;
    @BindView(R.id.mute_title)
    protected TextView muteTitle;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Before the first connection
     * it is null, so callers check it before use.
     */
    private RidingModeService.RideBinder rideBinder;
    /**
     * Kept across view recreation. When a new view is created, only the adapter's floating views
     * are replaced.
     */
    private RidingModeAdapter cellAdapter;
    /**
     * Becomes true when the expand resize ends and false when the collapse resize ends, never at
     * the start of an animation.
     */
    private boolean crowdDetailsExpanded;
    /**
     * Set by the start listener of every crowd resize or fade and cleared by its end listener.
     * startCrowdAnimation, expandCrowdDetails and collapseCrowdDetails return early while it is
     * true.
     */
    private boolean crowdAnimating;
    /**
     * Skips the width animation on the first list update that finds the crowd HUD already visible.
     * Later updates animate the new count.
     */
    private boolean firstCrowdUpdate = true;
    /**
     * Zoom of the last CameraMoved event. When a new zoom differs from it, the polylines are
     * redrawn. onResume sets it to 0 so the next camera event always redraws.
     */
    private float cameraZoom;
    /**
     * The last placemark array for each event title, such as "stop", "vehicle-location" or any
     * other type. It is filled even while the screen is not added, so refreshPlacemarkMarkers can
     * replay it later.
     */
    private Map<String, PlacemarkViewModel[]> placemarksByType = new HashMap<>();
    /**
     * Every polyline added by drawRoutePolylines. clearMarkers removes them from the map and
     * empties this list.
     */
    private List<Polyline> routePolylines = new ArrayList<>();
    /**
     * Map markers for each placemark type. The "stop" list is rebuilt by drawRoutePolylines and
     * also holds the dot markers of dotted shapes.
     */
    private Map<String, List<Marker>> markersByType = new HashMap<>();
    /**
     * Makes sure the onboarding runnable is posted at most once per screen instance. After it is
     * set, a Start action calls startRide directly.
     */
    private boolean startDialogPending;
    private VehicleMarkerManager vehicleMarkerRenderer;
    private ShieldOverlayManager routeOverlayRenderer;
    private BitmapDrawable routeIconDrawable;
    private Marker userMarker;
    /**
     * One-shot timer that hides the crowd details after 6000 ms. scheduleCrowdHide replaces it,
     * and a tap, the hide runnable or onDestroyView cancels it.
     */
    private Timer crowdTimer;
    /**
     * Copied from ListViewModel.index. A value above zero shows the crowd HUD. Zero picks the
     * plain exit alert instead of RidingModeExitDialog.
     */
    private int helpCount;
    private boolean muted;
    private GoModeOBDDialog obdDialog;
    private OverlappingLinesDialog overlappingLinesDialog;
    private SummaryRidingCellHolder summaryCellHolder;
    private SummaryViewModel summaryModel;
    /**
     * Chosen from the summary model. showAlarmDialog uses it to pick between the BeforeLeaving and
     * BeforeDeparture dialog types.
     */
    private SummaryViewModel.ReminderType reminderType = SummaryViewModel.ReminderType.BeforeLeaving;
    private HeaderViewModel headerModel;
    /**
     * The last map event, stored even while the screen is detached. onResume replays it and camera
     * zoom changes redraw from it.
     */
    private RidingEvents.MapViewModelEvent mapViewEvent;
    private LegViewModel[] legViewModels;
    private BannerViewModel bannerViewModel;

    /**
     * Passes the layout to the base screen. The options menu is registered only when
     * TransitActivity.debugBuild is set.
     */
    public RidingModeScreen() {
        super(R.layout.screen_riding_mode);

        if (TransitActivity.debugBuild) {
            setHasOptionsMenu(true);
        }
    }

    // Intentionally saves nothing.
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Wires the views, builds or reuses the adapter and binds to the service. It also seeds the
     * header, leg and summary models from the arguments, so content shows before the service
     * reports anything.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getTabStrip().setIndicatorHeight(0);

        if (getBannerList() != null) {
            getBannerList().setShouldUpdate(false);
            getBannerList().setFilter(Banner.Type.RIDING_MODE);
        }

        // Floating views handed to the adapter, in a fixed order: the static summary, its shadow,
        // and the container of the location button.
        View[] extraViews = new View[3];

        extraViews[0] = staticSummaryView;
        extraViews[1] = summaryShadow;
        extraViews[2] = (View) floatingActionButton.getParent();

        if (cellAdapter == null) {
            cellAdapter = new RidingModeAdapter((TransitActivity) getActivity(), extraViews);
        } else {
            cellAdapter.setFloatingViews(extraViews);
        }

        // The recycler is set up only once. stackFromEnd anchors the list to the bottom, with the
        // summary cell at index 0 above the legs.
        if (recyclerView.getAdapter() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setStackFromEnd(true);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(cellAdapter);
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // The static summary is a separate cell holder bound on every summary event. Tapping it
        // posts RidingPaused, but only while the ride is started.
        summaryCellHolder = new SummaryRidingCellHolder(staticSummaryView, false);
        staticSummaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRideStarted()) {
                    EventBus.getDefault().post(new RidingEvents.RidingPaused());
                }
            }
        });
        ((TransitActivity) getActivity()).forwardTouchEvents(recyclerView);

        bindTrackButton(floatingActionButton);

        // The mute state is read from TransitLib. The mute button stays hidden until a list event
        // arrives with enabled set.
        muted = TransitLib.isSpeechMuted();
        updateMuteUi();
        muteButton.hide();

        crowdExtra.getBackground().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.crowd_accent_color, null), PorterDuff.Mode.SRC_ATOP);
        crowd.getBackground().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.primary, null), PorterDuff.Mode.SRC_ATOP);
        overlappingHud.getBackground().setColorFilter(0xFFB00016, PorterDuff.Mode.SRC_ATOP);

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then creates or
        // checks the ride, and onDestroy unbinds.
        Intent intent = new Intent(getContext(), RidingModeService.class);
        getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

        // The header from the arguments goes through the same handler the service events use, so
        // the toolbar matches later updates.
        HeaderViewModel vm = new HeaderViewModel(getArguments(), getContext());
        this.onHeaderChanged(new RidingEvents.HeaderViewModelEvent(vm));

        // A single leg model from the arguments. This is the only place legViewModels is assigned,
        // and onStart turns it into list cells.
        this.legViewModels = new LegViewModel[1];
        this.legViewModels[0] = new LegViewModel(getArguments());
        // An empty summary placeholder. The handler stores it in summaryModel, so the list always
        // has a slot-0 cell.
        this.onSummaryViewModelChanged(new RidingEvents.SummaryViewModelEvent(new SummaryViewModel()));
    }

    @Override
    public void onStart() {
        // Rebuilds the list cells from the cached legs before super.onStart runs. The list model
        // is built with false for its flag, so this local rebuild hides the mute button.
        if (legViewModels != null)
            onListViewChanged(new RidingEvents.ListViewModelEvent(new ListViewModel(helpCount, false, legViewModels)));

        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The service-alerts item appears only when the route supports alerts. The string id
        // doubles as the menu item id.
        if (getRoute() != null && getRoute().isSupportAlerts()) {
            MenuItem serviceAlerts = menu.add(0, R.string.service_alerts, 0, R.string.service_alerts);
            serviceAlerts.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("service", getRoute());
                    bundle.putBoolean("allRoute", true);
                    // Live routes open the topics screen and other routes open the alert screen.
                    // Both get the route under "service" and allRoute set to true.
                    if (getRoute().isSupportLive()) {
                        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, bundle));
                    } else {
                        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_alert, bundle));
                    }
                    return true;
                }
            });
        }

        if (TransitActivity.debugBuild) {
            inflater.inflate(R.menu.motion_detection_debug, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;
        MotionDetection.Type selectedMode = null;
        // Maps the debug menu ids to motion types. For example, motion_type_walking selects
        // WALKING, and its ordinal goes to TransitLib. Unmatched ids fall through to super.
        switch (item.getItemId()) {
            case R.id.motion_type_still:
                selectedMode = MotionDetection.Type.STILL;
                break;
            case R.id.motion_type_walking:
                selectedMode = MotionDetection.Type.WALKING;
                break;
            case R.id.motion_type_automotive:
                selectedMode = MotionDetection.Type.AUTOMOTIVE;
                break;
            case R.id.motion_type_cycling:
                selectedMode = MotionDetection.Type.CYCLING;
                break;
            case R.id.motion_type_unknown:
                selectedMode = MotionDetection.Type.UNKNOWN;
                break;
        }
        if (selectedMode != null) {
            consumed = true;
            TransitLib.getInstance(getContext()).userDidChangeMotionType(selectedMode.ordinal());
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * With a ride present, this handles exit itself and returns true, except for an unstarted
     * ride, which is stopped and returns false. Without a binder or a ride, it defers to the base
     * class.
     */
    @Override
    public boolean isRootScreen() {
        if (rideBinder != null && rideBinder.getRide() != null) {
            final TransitRide ride = rideBinder.getRide();

            if (!ride.isStarted) {
                // Not started yet: stop the ride and let the back press go through
                rideBinder.stopRide();
                return false;
            } else {
                // Shared by the plain alert and RidingModeExitDialog. It stops speech, stops the
                // ride if still bound, then pops the screen.
                final DialogInterface.OnClickListener stopRide = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextToSpeechManager.getInstance(getContext()).stopSpeaking();

                        if (rideBinder != null) {
                            rideBinder.stopRide();
                        }
                        onRideCompleted(null);
                    }
                };
                // Arriving at or already at the final stop pops the screen without a prompt. The
                // ride is not stopped on this path.
                if (ride.isArrivingOrArrivedAtFinalStop()) {
                    onRideCompleted(null);
                } else {
                    // With no crowd help count, a plain alert is shown. Otherwise
                    // RidingModeExitDialog receives help_count and happy_ending set to false.
                    if (helpCount == 0) {
                        AlertDialog aDialog = DialogBuilders.createAlertBuilder(getContext(), R.style.DialogStyle)
                                .setTitle(R.string.exit_riding_mode_title)
                                .setMessage(getString(R.string.exit_route_riding_mode_message, getString(R.string.app_name)))
                                .setCancelable(true)
                                .setPositiveButton(R.string.exit, stopRide)
                                .setNegativeButton(R.string.cancel, null)
                                .show();

                        if (aDialog != null) {
                            // The positive button is exit, so exit takes the path colour when a
                            // service is set.
                            int accentColor = getService() != null ? getService().getPathColor() : ContextCompat.getColor(getContext(), R.color.primary);
                            aDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);
                            aDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        }
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("happy_ending", false);
                        bundle.putInt("help_count", helpCount);

                        RidingModeExitDialog dialog = new RidingModeExitDialog();
                        dialog.setListener(stopRide);
                        dialog.setArguments(bundle);
                        dialog.show(getActivity().getSupportFragmentManager(), "exit_go");
                    }

                    // The exit prompt is tracked in both dialog branches. Extras are null when the
                    // binder is gone.
                    JSONObject extras = rideBinder != null ? rideBinder.createStatsObject() : null;
                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_prompt_to_exit, extras);
                }
            }

            return true;
        } else {
            return super.isRootScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting to 0 makes the next camera event differ. For example, zoom was 15 before
        // pause; after resume the first event's 15 differs from 0, so the polylines are redrawn.
        if (getMap() != null) {
            cameraZoom = 0;
        }

        // Bound but with no ride means the ride ended while paused, so the screen leaves.
        // refreshRide still runs afterwards.
        if (rideBinder != null && rideBinder.getRide() == null) {
            onRideCompleted(null);
        }

        if (rideBinder != null) {
            rideBinder.refreshRide();
        }

        // Replays the cached map event to restore the user marker, the my-location layer and the
        // polylines.
        if (mapViewEvent != null)
            onMapViewChanged(mapViewEvent);
    }


    @Override
    public void onDestroyView() {
        // Cancels the pending hide so CrowdHideTask does not post the hide runnable against a
        // torn-down view.
        if (crowdTimer != null) {
            crowdTimer.cancel();
            crowdTimer = null;
        }

        // Turns the map's my-location layer back on, because onMapViewChanged may have switched it
        // off while the user marker was shown.
        if (getMap() != null) {
            setMyLocationEnabled(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the user marker, every typed marker, the polylines, the vehicle markers and the
        // shields from the map, then unbinds the service.
        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;
        }
        clearMarkers(null);
        getContext().unbindService(this);
    }

    @OnClick(R.id.mute_button)
    public void onMuteClick() {
        // The toggle is saved in TransitLib. Muting also cuts off speech in progress. The title
        // fades in and out over 3000 ms.
        muted = !muted;
        TransitLib.setSpeechMuted(muted);
        if (muted) {
            TextToSpeechManager.getInstance(getContext()).stopSpeaking();
        }
        updateMuteUi();
        AnimationUtils2.fadeInAndOut(muteTitle, 3000);
    }

    @OnClick(R.id.crowd_count)
    public void onCrowdClick() {
        // A tap while collapsed expands the details. A tap while expanded cancels the pending
        // auto-hide and hides at once.
        if (!crowdDetailsExpanded) {
            expandCrowdDetails();
        } else {
            if (crowdTimer != null) {
                crowdTimer.cancel();
                crowdTimer = null;
            }
            crowdHideRunnable.run();
        }
    }

    @OnClick(R.id.crowd_question)
    public void onCrowdQuestionClick() {
        // The placemark is the activity's selected one. The route is the screen's own route, or
        // else the first leg whose service is a NearbyRoute.
        Placemark placemark = null;
        if (getActivity() != null) {
            placemark = ((TransitActivity) getActivity()).getSelectedPlacemark();
        }

        NearbyRoute route = getRoute();

        if (route == null && rideBinder != null) {
            TransitRide ride = rideBinder.getRide();
            if (ride != null && ride.tripPlan != null) {
                for (Leg leg : ride.tripPlan.legs) {
                    if (leg.service != null && leg.service instanceof NearbyRoute) {
                        route = (NearbyRoute) leg.service;
                        break;
                    }
                }
            }
        }

        // The service builds the crowdsourcing URL from the route, help count and placemark. It
        // opens in the webview screen through a BundleWithCode event.
        String url = RidingModeService.buildCrowdsourcingUrl(route, helpCount, placemark);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
    }

    /**
     * Icon and tint follow the muted flag. If the vector drawable cannot be created, the old icon
     * stays but the title still updates.
     */
    private void updateMuteUi() {
        int iconResource = muted ? R.drawable.ic_muted : R.drawable.ic_unmuted;
        Drawable icon = VectorDrawableCompat.create(getResources(), iconResource, null);
        if (icon != null) {
            int tintResource = muted ? R.color.error : R.color.secondary_text_color;
            int tintColor = ContextCompat.getColor(getContext(), tintResource);
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            muteButton.setImageDrawable(icon);
        }
        int titleResource = muted ? R.string.muted : R.string.unmuted;
        muteTitle.setText(titleResource);
        muteTitle.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.main_background), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraPosition(CameraEvents.CameraMoved event) {
        // Comparing against the previous zoom before overwriting it makes pans at the same zoom
        // skip the redraw.
        CameraPosition position = event.position;

        // Polylines are filtered by zoom, so redraw them when the zoom changes
        if (cameraZoom != position.zoom && mapViewEvent != null) {
            this.drawRoutePolylines(mapViewEvent.viewModel.polylines);
        }

        cameraZoom = position.zoom;

        // The vehicle renderer gets every camera change, not only zoom changes.
        if (vehicleMarkerRenderer != null) {
            vehicleMarkerRenderer.onCameraChanged(event.position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the recycler for a fresh layout pass after the configuration change.
        recyclerView.requestLayout();
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Only the custom user marker follows location updates. It is animated to the new position
        // by the base class helper.
        if (location != null && userMarker != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            animateMarker(userMarker, position, false);
        }
    }

    private void showCrowdHud() {
        // Not shown while the overlapping-lines HUD is visible or when it is already visible.
        // Otherwise it fades in over 200 ms.
        if (overlappingHud.getVisibility() == View.VISIBLE || crowdContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        AnimationUtils2.fadeIn(crowdContainer, 200);
    }


    /**
     * Fades out to GONE only when currently visible, so repeated calls do nothing.
     */
    private void hideCrowdHud() {
        if (crowdContainer.getVisibility() == View.VISIBLE) {
            AnimationUtils2.fadeOutToVisibility(crowdContainer, 200, View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSummaryViewModelChanged(RidingEvents.SummaryViewModelEvent event) {
        // Ignored while detached. The model is cached so onListViewChanged can use it as slot 0.
        if (isAdded()) {
            this.summaryModel = event.viewModel;

            // Slot 0 of the adapter is the summary. It is updated in place only when the list
            // already has legs after it, that is more than one item.
            if (cellAdapter.getItemCount() > 1) {
                cellAdapter.updateItem(0, event.viewModel);
            }

            reminderType = event.viewModel.reminderType;
            summaryCellHolder.bind(event.viewModel);
            summaryCellHolder.view.setVisibility(View.VISIBLE);
            // The static summary is always bound and shown. Its grabber is shown only while the
            // ride is started.
            summaryCellHolder.setGrabberVisible(isRideStarted());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListViewChanged(RidingEvents.ListViewModelEvent event) {
        if (isAdded()) {
            // The array is one longer than the legs. For example, two legs give three items: the
            // summary, leg 0 and leg 1.
            Object[] viewModels = new Object[event.viewModel.legs.length + 1];

            if (summaryModel != null) {
                viewModels[0] = summaryModel;
            } else {
                viewModels[0] = new SummaryViewModel();
            }

            System.arraycopy(event.viewModel.legs, 0, viewModels, 1, event.viewModel.legs.length);

            cellAdapter.setItems(viewModels);

            // The mute button is shown only when the list model is enabled.
            if (event.viewModel.enabled) {
                muteButton.show();
            } else {
                muteButton.hide();
            }

            // The help count comes from the list index. It drives the crowd HUD, the exit dialog
            // and the onboarding arguments.
            helpCount = event.viewModel.index;


            // With a positive count and the HUD already visible, the pill resizes (except on the
            // first update) and the 6-second hide restarts. When the HUD is hidden it fades in.
            // Zero hides it.
            if (helpCount > 0) {
                crowdNumber.setText(String.valueOf(helpCount));

                if (crowdContainer.getVisibility() == View.VISIBLE) {
                    if (!firstCrowdUpdate) {
                        startCrowdAnimation();
                    }
                    scheduleCrowdHide();

                    firstCrowdUpdate = false;
                } else {
                    showCrowdHud();
                }
            } else {
                hideCrowdHud();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapViewChanged(RidingEvents.MapViewModelEvent event) {
        // Stored before the isAdded check, so an event that arrives while detached is still
        // replayed in onResume.
        mapViewEvent = event;

        if (isAdded()) {
            drawRoutePolylines(event.viewModel.polylines);

            if (getMap() != null) {
                Bitmap userMarkerIcon = null;

                // Three cases. Grayed uses a fixed bitmap and hides the blue dot. An image URL
                // uses a vehicle icon built from the last loaded drawable and also hides the dot.
                // Otherwise the dot is shown and no icon is built, so the user marker is removed.
                if (event.viewModel.grayed) {
                    userMarkerIcon = MapIconRenderer.getBitmapById(-6184543, getContext());
                    setMyLocationEnabled(false);
                } else if (!NumberFormatUtils.isEmpty(event.viewModel.imageUrl)) {
                    int iconColor = ContextCompat.getColor(getContext(), R.color.real_pin);
                    userMarkerIcon = MapIconRenderer.createVehicleIcon(routeIconDrawable, iconColor, VehicleLocation.SourceType.GPS, getContext());
                    setMyLocationEnabled(false);
                } else {
                    setMyLocationEnabled(true);
                }

                // The marker is needed only when there is an icon and a destination placemark. It
                // sits at the origin placemark. An existing marker is moved and re-iconed instead
                // of re-added. zIndex 10000 keeps it above the route markers.
                if (userMarkerIcon != null && getDestinationPlacemark() != null) {
                    if (userMarker != null) {
                        userMarker.setPosition(getOriginPlacemark().getLatLng());
                        userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(userMarkerIcon));
                    } else {
                        MarkerOptions options = new MarkerOptions()
                                .position(getOriginPlacemark().getLatLng())
                                .anchor(0.5F, 0.5F)
                                .zIndex(10000.0F)
                                .icon(BitmapDescriptorFactory.fromBitmap(userMarkerIcon));

                        userMarker = getMap().addMarker(options);
                    }

                    // Loads the route image asynchronously. When it arrives, it is cached in
                    // routeIconDrawable for later events and the icon is rebuilt. It does nothing
                    // if the marker was removed meanwhile.
                    if (!NumberFormatUtils.isEmpty(event.viewModel.imageUrl)) {
                        RouteImageUtility.loadOtherImage(getContext(), event.viewModel.imageUrl, new Loader.OnLoadCompleteListener<Bitmap>() {
                            @Override
                            public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                                Bitmap userMarkerIcon = null;
                                if (bitmap != null && userMarker != null) {
                                    int iconColor = ContextCompat.getColor(getContext(), R.color.real_pin);
                                    routeIconDrawable = new BitmapDrawable(getResources(), bitmap);
                                    userMarkerIcon = MapIconRenderer.createVehicleIcon(routeIconDrawable, iconColor, VehicleLocation.SourceType.GPS, getContext());
                                    userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(userMarkerIcon));
                                }
                            }
                        });
                    }
                } else if (userMarker != null) {
                    userMarker.remove();
                    userMarker = null;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapPlacemarksChanged(RidingEvents.PlacemarksEvent event) {
        // Replaces any earlier array with the same title. It is stored even while detached, so
        // later refreshes include it.
        placemarksByType.put(event.title, event.placemarks);

        if (isAdded()) {
            this.refreshPlacemarkMarkers();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeaderChanged(final RidingEvents.HeaderViewModelEvent event) {
        if (isAdded()) {
            headerModel = event.viewModel;
            toolbar.setVisibility(View.VISIBLE);

            // A route in the header shows the route header. Without one, the action bar shows the
            // title and subtitle and the toolbar takes the model colour.
            updateRouteHeader(event.viewModel.route, event.viewModel.subtitle, event.viewModel.branchCode);

            if (event.viewModel.route == null) {
                ActionBar actionBar = getActionBarCompat();

                if (actionBar != null) {
                    actionBar.setTitle(event.viewModel.title);
                    actionBar.setSubtitle(event.viewModel.subtitle);

                    toolbar.setBackgroundColor(event.viewModel.color);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The status bar is the header colour blended 15% toward opaque black,
                        // making it slightly darker than the toolbar.
                        int statusBarColor = MapIconRenderer.blendColors(event.viewModel.color, 0xFF000000, 0.15f);
                        getActivity().getWindow().setStatusBarColor(statusBarColor);
                    }
                }
            }

            // Queues the onboarding once, only when a ride exists and its context is not
            // TRIP_PLAN_CONTEXT. Posting to the recycler defers it to the main thread's queue. The
            // runnable skips if the screen is detached or a dialog already exists.
            if (!startDialogPending && recyclerView != null && rideBinder != null && rideBinder.getRide() != null && rideBinder.getRide().context != TransitRide.TRIP_PLAN_CONTEXT) {
                startDialogPending = true;

                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null && obdDialog == null) {
                            showGoModeOnboarding(event.viewModel);
                        }
                    }
                });
            }

            // Rebuilds the options menu so the service-alerts item follows the route that may have
            // just been set.
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerChanged(RidingEvents.BannerViewModelEvent event) {
        // A non-null banner is forwarded as a BannerList event tagged with this layout. A null
        // banner hides the banner list. Either way it is stored for dismissal on RidingResumed.
        if (event.viewModel != null) {
            EventBus.getDefault().post(new BannerEvents.BannerList(R.layout.screen_riding_mode, event.viewModel));
        } else if (getBannerList() != null) {
            getBannerList().hide();
        }

        this.bannerViewModel = event.viewModel;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapRegionChanged(RidingEvents.BoundsChanged event) {
        // Acts only while following the user and attached. It fits the camera to the min and max
        // corners with animation.
        if (isFollowing() && isAdded()) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

            LatLng southBounds = new LatLng(event.minLat, event.minLng);
            LatLng northBounds = new LatLng(event.maxLat, event.maxLng);

            boundsBuilder
                    .include(southBounds)
                    .include(northBounds);

            fitBounds(boundsBuilder.build(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRideCompleted(RidingEvents.RidingProgress event) {
        // Pops the back stack through the entry named after this layout id, inclusive. The event
        // is ignored, so every exit path passes null.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack(String.valueOf(R.layout.screen_riding_mode), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRideExpired(RidingEvents.RidingDone event) {
        onRideCompleted(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeDestination(RidingEvents.RidingStopped event) {
        // Opens the stop list with the route, the trip plan and the current destination. Nothing
        // happens without a ride.
        TransitRide ride = rideBinder != null ? rideBinder.getRide() : null;

        if (ride != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("route", getRoute());
            bundle.putSerializable("trip", ride.tripPlan);
            bundle.putSerializable("stop", ride.destination);

            StopListDialog dialog = new StopListDialog();
            dialog.setArguments(bundle);
            dialog.show(getFragmentManager(), "tripStopList");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionClick(RidingEvents.ActionViewModelEvent event) {
        if (event.viewModel != null) {
            // Start is tracked on every press. The first press posts the onboarding, which starts
            // the ride on dismiss or at once if already seen. Later presses start the ride
            // directly. Cancel stops the ride and pops the screen.
            switch (event.viewModel.type) {
                case Start:
                    if (rideBinder != null) {
                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_trip_planner, R.string.stats_go_button);

                        if (!startDialogPending) {
                            startDialogPending = true;

                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (getContext() != null && obdDialog == null) {
                                        showGoModeOnboarding(headerModel);
                                    }
                                }
                            });
                        } else {
                            rideBinder.startRide();
                        }
                    }
                    break;
                case CustomWalk:
                    showCustomWalkDialog();
                    break;
                case Alarm:
                    showAlarmDialog();
                    break;
                case Cancel:
                    if (rideBinder != null) {
                        rideBinder.stopRide();
                    }
                    onRideCompleted(null);
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissBanner(RidingEvents.RidingResumed event) {
        // Dismisses the stored banner once and clears it, so repeated resume events do nothing.
        if (bannerViewModel != null) {
            TransitRide.dismissBanner(bannerViewModel);
            bannerViewModel = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresentAlternateRoutes(RidingEvents.NearbyRoutesLoaded event) {
        // Only one dialog at a time; events that arrive while it is open are ignored. Cancelling
        // clears the reference, shows the overlapping HUD and hides the crowd HUD, since
        // showCrowdHud refuses while that HUD is visible.
        if (overlappingLinesDialog == null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("routes", event.routes);
            bundle.putBoolean("crowdsource", event.complete);

            overlappingLinesDialog = new OverlappingLinesDialog();
            overlappingLinesDialog.setArguments(bundle);
            overlappingLinesDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    overlappingLinesDialog = null;

                    AnimationUtils2.fadeIn(overlappingHud, 200);
                    hideCrowdHud();
                }
            });
            overlappingLinesDialog.show(getActivity().getSupportFragmentManager(), "overlapping_lines");

            // The overlapping icon is shown only when the event reports complete, which is also
            // passed to the dialog as "crowdsource".
            if (event.complete) {
                overlappingIcon.setVisibility(View.VISIBLE);
            } else {
                overlappingIcon.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissAlternateRoutes(RidingEvents.RidingCancelled event) {
        // Closes any open dialog and fades the overlapping HUD out. If there is a help count, the
        // crowd HUD is offered again.
        if (overlappingLinesDialog != null) {
            overlappingLinesDialog.dismiss();
            overlappingLinesDialog = null;
        }

        AnimationUtils2.fadeOutToVisibility(overlappingHud, 200, View.GONE);

        if (helpCount > 0) {
            showCrowdHud();
        }
    }

    @OnClick(R.id.overlapping_hud)
    public void onOverlappingHudClick() {
        // Asks the ride to show the overlapping-lines dialog. It does nothing when unbound or
        // without a ride.
        if (rideBinder != null && rideBinder.getRide() != null) {
            rideBinder.getRide().showOverlappingLinesDialog();
        }
    }

    private void showCustomWalkDialog() {
        TransitRide ride = rideBinder != null ? rideBinder.getRide() : null;

        if (ride != null) {
            String stopName = ride.getFirstStopName();

            // Preselects the estimated walk duration divided by 60 and rounded. For example, 420
            // gives 7.
            SchedulesScreen.pendingScrollIndex = Math.round(ride.getEstimatedWalkDuration() / 60);

            int walkDuration = ride.walkDuration;

            AlarmDeltaDialog.showWithMinutes((TransitActivity) getActivity(), null, AlarmDeltaDialog.AlarmDeltaDialogType.CustomWalk, getRoute(),
                    stopName, true, walkDuration, null, new AlarmDeltaDialog.Listener() {
                        @Override
                        public void onResult(DialogInterface dialog, int selection, int walkMinutes) {
                            // Only selection 1 applies the choice. The minutes are multiplied by
                            // 60, so 5 becomes 300.
                            if (selection == 1 && rideBinder != null) {
                                rideBinder.setWalkDuration(walkMinutes * 60);
                            }
                        }
                    });
        }
    }

    private void showAlarmDialog() {
        TransitRide ride = rideBinder != null ? rideBinder.getRide() : null;

        if (ride != null) {
            String stopName = ride.getFirstStopName();

            SchedulesScreen.pendingScrollIndex = 900;

            // An alarm is already set: tapping again clears it
            if (ride.getAlarmOffset() != 0) {
                rideBinder.setAlarmOffset(0);
            } else {
                // With no alarm set, the dialog starts from TransitLib's saved offset. Its type
                // follows the latest reminderType.
                int alarmOffset = TransitLib.getInstance(getContext()).getRidingModeAlarmOffset();
                AlarmDeltaDialog.AlarmDeltaDialogType dialogType = reminderType == SummaryViewModel.ReminderType.BeforeLeaving ?
                        AlarmDeltaDialog.AlarmDeltaDialogType.BeforeLeaving :
                        AlarmDeltaDialog.AlarmDeltaDialogType.BeforeDeparture;

                AlarmDeltaDialog.showWithMinutes((TransitActivity) getActivity(), null, dialogType, getRoute(), stopName, true, alarmOffset, null, new AlarmDeltaDialog.Listener() {
                    @Override
                    public void onResult(DialogInterface dialog, int selection, int alarmMinutes) {
                        // Only selection 1 applies the choice. The minutes are multiplied by 60,
                        // so 10 becomes 600. Cancelling leaves the offset at 0.
                        if (selection == 1 && rideBinder != null) {
                            rideBinder.setAlarmOffset(alarmMinutes * 60);
                        }
                    }
                });
            }
        }
    }

    /**
     * Polylines, vehicle markers and shield markers are always cleared. Only the typed markers
     * depend on the argument: null removes every type, and a name such as "stop" removes just that
     * list and leaves the others on the map.
     */
    private void clearMarkers(String markerType) {
        for (Polyline polyline : routePolylines) {
            polyline.remove();
        }

        if (markerType == null) {
            for (List<Marker> markers : markersByType.values()) {
                for (Marker marker : markers) {
                    marker.remove();
                }
            }

            markersByType.clear();
        } else if (markersByType.get(markerType) != null) {
            for (Marker marker : markersByType.get(markerType)) {
                marker.remove();
            }

            markersByType.remove(markerType);
        }
        if (vehicleMarkerRenderer != null) {
            vehicleMarkerRenderer.clear();
            // Nulled so updateVehicleMarkers creates a fresh manager on the next vehicle update.
            vehicleMarkerRenderer = null;
        }
        routePolylines.clear();

        if (routeOverlayRenderer != null) {
            routeOverlayRenderer.clearMarkers();
        }
    }

    /**
     * Copies each placemark's subtitle, and its image text with markup stripped, onto the first
     * stop marker closer than 5.0 by DistanceUtils. Nothing happens when either array is missing.
     */
    private void updateStopMarkers(PlacemarkViewModel[] placemarks) {
        List<Marker> markers = markersByType.get("stop");

        if (placemarks != null && markers != null) {
            float[] distances = new float[1];
            for (PlacemarkViewModel placemark : placemarks) {
                for (Marker marker : markers) {
                    if (DistanceUtils.distanceBetween(marker.getPosition(), placemark.position, distances) < 5.0F) {
                        marker.setTitle(placemark.subtitle);

                        if (placemark.image != null) {
                            marker.setSnippet(RichTextUtils.stripMarkupTags(placemark.image, getContext()));
                        }

                        break; //Match
                    }
                }
            }
        }
    }

    /**
     * The renderer is created lazily because clearMarkers discards it. Each placemark is cast to
     * VehicleLocation, although the caller checks only the first one.
     */
    private void updateVehicleMarkers(PlacemarkViewModel[] placemarks) {
        if (vehicleMarkerRenderer == null) {
            vehicleMarkerRenderer = new VehicleMarkerManager(getContext(), getMap());
        }

        VehicleLocation[] vehicles = new VehicleLocation[placemarks.length];
        for (int i = 0; i < placemarks.length; i++) {
            vehicles[i] = (VehicleLocation) placemarks[i];
        }

        vehicleMarkerRenderer.updateVehicles(vehicles);
    }

    /**
     * Stops only get titles, and vehicles go to the vehicle renderer. Any other type has its
     * current markers removed from the map, then one small pin per placemark is added to that
     * type's list.
     */
    private void refreshPlacemarkMarkers() {
        for (String markerType : placemarksByType.keySet()) {
            PlacemarkViewModel[] placemarks = placemarksByType.get(markerType);

            if ("stop".equals(markerType)) {
                updateStopMarkers(placemarks);
            } else if ("vehicle-location".equals(markerType)) {
                // Empty arrays and arrays whose first element is not a VehicleLocation are
                // skipped.
                if (placemarks.length > 0 && placemarks[0] instanceof VehicleLocation) {
                    updateVehicleMarkers(placemarks);
                }
            } else {
                List<Marker> markers = markersByType.get(markerType);

                if (markers == null) {
                    markers = new ArrayList<>(placemarks.length);
                }

                for (Marker marker : markers) {
                    marker.remove();
                }

                GoogleMap map = getMap();

                MarkerOptions options = new MarkerOptions();

                for (PlacemarkViewModel placemark : placemarks) {

                    Bitmap bitmap = MapIconRenderer.createSmallPinIcon(getContext(), placemark.label, placemark.color);

                    options.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5F, 0.5F)
                            .title(placemark.subtitle)
                            .snippet(placemark.image)
                            .position(placemark.position)
                            .flat(true);

                    markers.add(map.addMarker(options));
                }

                markersByType.put(markerType, markers);
            }
        }
    }

    /**
     * Clears the stop markers and all polylines first, then rebuilds them for the current zoom. It
     * then reapplies placemarks, so the new stop markers get their titles.
     */
    private void drawRoutePolylines(PolylineViewModel[] polylines) {
        clearMarkers("stop");

        GoogleMap map = getMap();
        View view = getView();

        if (map != null && view != null) {
            Resources resources = view.getResources();
            int whitePathSize = resources.getDimensionPixelSize(R.dimen.white_path_size);
            int colorPathSize = resources.getDimensionPixelSize(R.dimen.color_path_size);
            // The zoom is read from the map rather than the cameraZoom field, so the filter uses
            // the live zoom.
            float cameraZoom = map.getCameraPosition().zoom;

            List<Marker> stopMarkers = new ArrayList<>();

            // Registered before the loop so dot markers from dotted shapes are tracked and cleared
            // as "stop".
            markersByType.put("stop", stopMarkers);

            // Each solid shape takes two consecutive z-indices, with the outline one higher. For
            // example, the first shape gets 1 and 2 and the second gets 3 and 4.
            int id = 1;

            for (PolylineViewModel polylineViewModel : polylines) {
                // Only draw shapes visible at the current zoom
                if (polylineViewModel.shape == null || cameraZoom < polylineViewModel.alpha || cameraZoom > polylineViewModel.borderWidth) {
                    // Shapes outside the alpha to borderWidth range are skipped. For example, with
                    // alpha 12 and borderWidth 18, zoom 11 skips and zoom 15 draws.
                    continue;
                }

                List<LatLng> shape = PolylineDecoder.decode(polylineViewModel.shape);
                PolylineOptions baseOptions;
                PolylineOptions outlineOptions;

                // Branches on the model's color field. Values 2 and 0 both draw a base and outline
                // pair: 2 uses a fixed outline colour and 0 uses outlineColor. Value 1 draws dots,
                // and any other value draws nothing. Widths scale by the model width, so a 6 px
                // white path with width 2 gives 12 px.
                switch (polylineViewModel.color) {
                    default:
                        break;
                    case 2:
                        baseOptions = new PolylineOptions().zIndex(id++);
                        outlineOptions = new PolylineOptions().zIndex(id++);
                        baseOptions.color(polylineViewModel.zIndex);
                        outlineOptions.color(0xFFA7AEB9);
                        baseOptions.addAll(shape);
                        outlineOptions.addAll(shape);
                        baseOptions.width(whitePathSize * polylineViewModel.width);
                        outlineOptions.width(colorPathSize * polylineViewModel.width);

                        routePolylines.add(map.addPolyline(baseOptions));
                        routePolylines.add(map.addPolyline(outlineOptions));
                        break;
                    case 0:
                        baseOptions = new PolylineOptions().zIndex(id++);
                        outlineOptions = new PolylineOptions().zIndex(id++);
                        baseOptions.color(polylineViewModel.zIndex);
                        outlineOptions.color(polylineViewModel.outlineColor);
                        baseOptions.addAll(shape);
                        outlineOptions.addAll(shape);
                        baseOptions.width(whitePathSize * polylineViewModel.width);
                        outlineOptions.width(colorPathSize * polylineViewModel.width);

                        routePolylines.add(map.addPolyline(baseOptions));
                        routePolylines.add(map.addPolyline(outlineOptions));
                        break;
                    case 1:
                        // Dotted shape: one dot marker per point
                        BitmapDescriptor icon = MapIconRenderer.createDotIcon(polylineViewModel.outlineColor, resources, polylineViewModel.width);
                        MarkerOptions options = new MarkerOptions()
                                .icon(icon)
                                .anchor(0.5F, 0.5F)
                                .flat(true);

                        // One reused options object is moved to each decoded point, adding one dot
                        // marker per point.
                        for (LatLng position : shape) {
                            options.position(position);
                            stopMarkers.add(map.addMarker(options));
                        }
                        break;
                }
            }

            // The shield renderer is created lazily and receives every polyline with the current
            // camera, including shapes the zoom filter skipped.
            if (getMap() != null) {
                if (routeOverlayRenderer == null) {
                    routeOverlayRenderer = new ShieldOverlayManager(getMap(), getContext());
                }

                routeOverlayRenderer.updateShields(polylines, getMap().getCameraPosition());
            }

            refreshPlacemarkMarkers();
        }
    }

    /**
     * With a route, the route header and tab strip are shown and the action bar text is blanked. A
     * non-empty branch code is shown but never hidden here. Without a route, both are hidden.
     */
    private void updateRouteHeader(NearbyRoute route, String title, String branchCode) {
        if (route != null) {
            routeNameContainer.setVisibility(View.VISIBLE);
            getTabStrip().setVisibility(View.VISIBLE);

            setService(route);
            setupHeader(false, title);

            if (!NumberFormatUtils.isEmpty(branchCode)) {
                branch.setText(branchCode);
                branch.setVisibility(View.VISIBLE);
            }

            ActionBar actionBar = getActionBarCompat();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
            }
        } else {
            routeNameContainer.setVisibility(View.GONE);
            getTabStrip().setVisibility(View.GONE);
        }
    }

    private void showGoModeOnboarding(HeaderViewModel viewModel) {
        final SharedPreferences preferences = getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        boolean hasSeen = preferences.getBoolean("go_mode_onboarding_shown", false);

        // With location permission and the onboarding already seen, the ride starts at once.
        // Otherwise the dialog shows, unless the activity is finishing.
        if (LocationTracker.checkPermission(getContext(), false) && hasSeen) {
            startRideIfNotStarted();
        } else if (!getActivity().isFinishing()) {
            Bundle arguments = new Bundle();
            // Defaults are black and no crowdsourcing. The header colour replaces black only when
            // there is no route, and the trip plan's flag replaces the crowdsourcing default.
            arguments.putInt("color", 0xFF000000);
            arguments.putInt("help_count", helpCount);
            arguments.putBoolean("has_crowdsourcing", false);

            if (rideBinder != null && rideBinder.getRide() != null && rideBinder.getRide().tripPlan != null) {
                arguments.putBoolean("has_crowdsourcing", rideBinder.getRide().tripPlan.hasCrowdsource);
            }

            if (viewModel.route != null) {
                arguments.putSerializable("route", viewModel.route);
            } else {
                arguments.putInt("color", viewModel.color);
            }

            obdDialog = new GoModeOBDDialog();
            obdDialog.setArguments(arguments);
            obdDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissing marks the onboarding as seen, unmutes speech and starts the ride.
                    // Every dismissal therefore leads to a started ride.
                    preferences.edit().putBoolean("go_mode_onboarding_shown", true).apply();
                    TransitLib.setSpeechMuted(false);
                    startRideIfNotStarted();
                }
            });
            obdDialog.show(getActivity().getSupportFragmentManager(), "go_mode_obd");

            JSONObject statsExtras = rideBinder != null ? rideBinder.createStatsObject() : null;
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_riding_mode, R.string.stats_go_prompt_permissions, statsExtras);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Refreshes first. A "trip" argument creates the ride, including on each reconnect. With
        // no trip and no ride, the screen leaves.
        rideBinder = (RidingModeService.RideBinder) binder;
        rideBinder.refreshRide();

        Bundle arguments = getArguments();

        if (arguments != null && arguments.containsKey("trip")) {
            rideBinder.createRide(arguments);
        } else if (rideBinder.getRide() == null) {
            onRideCompleted(null);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Rebinds while the service still reports running, so a dropped connection is restored.
        rideBinder = null;

        if (RidingModeService.running) {
            Intent intent = new Intent(getContext(), RidingModeService.class);
            getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs on the UI thread, from a tap or from CrowdHideTask. It fades the details out over 80 ms
     * and then collapses the pill.
     */
    private Runnable crowdHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (crowdTimer != null) {
                crowdTimer.cancel();
                crowdTimer = null;
            }

            Animation animation = AnimationUtils2.fadeOut(crowdDetails, 80);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    crowdAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Cleared before collapseCrowdDetails because that method returns early while
                    // crowdAnimating is true.
                    crowdAnimating = false;

                    crowdDetails.setVisibility(View.GONE);

                    collapseCrowdDetails();
                    hideCrowdExtra();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    };

    /**
     * Resizes the pill to fit a changed count. Collapsed width is number + walker + 36dp, for
     * example 40 + 24 + 108 = 172 px at 3x density. Expanded width is number + details − walker +
     * 64dp.
     */
    private void startCrowdAnimation() {
        if (crowdAnimating) {
            return;
        }

        // Measured first so getMeasuredWidth reflects the new count text.
        crowdNumber.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        crowd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int newWidth;

        if (!crowdDetailsExpanded) {
            newWidth = crowdNumber.getMeasuredWidth() + crowdWalker.getWidth() + DimensionUtils.dpToPxInt(36, getContext());
        } else {
            newWidth = crowdNumber.getMeasuredWidth() + crowdDetails.getMeasuredWidth() - crowdWalker.getWidth() + DimensionUtils.dpToPxInt(64, getContext());
        }

        ResizeAnimation resize = new ResizeAnimation(crowd, crowd.getWidth(), newWidth, crowd.getHeight(), crowd.getHeight(), false);
        resize.setDuration(200);
        resize.setListener(new ResizeAnimation.ResizeListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdAnimating = false;
            }

            @Override
            public void onProgress(float interpolatedTime) {

            }
        });

        crowd.setVisibility(View.VISIBLE);
        crowd.startAnimation(resize);

        // When expanded, the background strip behind the pill is resized to match.
        if (crowdDetailsExpanded) {
            animateCrowdExtra(newWidth);
        }
    }

    /**
     * Skipped if already expanded or animating. The walker fades out as the pill grows, the
     * details fade in when it ends, and the auto-hide is then scheduled.
     */
    private void expandCrowdDetails() {
        if (crowdDetailsExpanded || crowdAnimating) {
            return;
        }

        crowdDetails.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int newWidth = crowdNumber.getWidth() + crowdDetails.getMeasuredWidth() - crowdWalker.getWidth() + DimensionUtils.dpToPxInt(64, getContext());

        ResizeAnimation resize = new ResizeAnimation(crowd, crowd.getWidth(), newWidth, crowd.getHeight(), crowd.getHeight(), false);
        resize.setDuration(200);
        resize.setListener(new ResizeAnimation.ResizeListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdAnimating = true;

                AnimationUtils2.fadeOut(crowdWalker, 100);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdDetailsExpanded = true;
                crowdAnimating = false;

                AnimationUtils2.fadeIn(crowdDetails, 200);

                scheduleCrowdHide();
            }

            @Override
            public void onProgress(float interpolatedTime) {

            }
        });

        crowd.startAnimation(resize);

        // Runs the background strip resize alongside the pill resize, toward the same target
        // width.
        animateCrowdExtra(newWidth);
    }


    /**
     * Shrinks the pill to number + 56dp. The walker icon fades back in when the resize ends.
     */
    private void collapseCrowdDetails() {
        if (!crowdDetailsExpanded || crowdAnimating) {
            return;
        }

        ResizeAnimation resize = new ResizeAnimation(crowd, crowd.getWidth(),
                crowdNumber.getWidth() + DimensionUtils.dpToPxInt(56, getContext()),
                crowd.getHeight(), crowd.getHeight(), false);

        resize.setDuration(200);
        resize.setListener(new ResizeAnimation.ResizeListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdDetailsExpanded = false;
                crowdAnimating = false;

                AnimationUtils2.fadeIn(crowdWalker, 100);
            }

            @Override
            public void onProgress(float interpolatedTime) {

            }
        });

        crowd.startAnimation(resize);
    }

    /**
     * The strip ends 36dp wider than the pill target. It is made visible as soon as its animation
     * starts.
     */
    private void animateCrowdExtra(int width) {
        crowd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ResizeAnimation resizeCrowdExtra = new ResizeAnimation(crowdExtra, crowdExtra.getWidth(),
                width + DimensionUtils.dpToPxInt(36, getContext()),
                crowdExtra.getHeight(), crowdExtra.getHeight(), false);

        resizeCrowdExtra.setDuration(200);

        resizeCrowdExtra.setListener(new ResizeAnimation.ResizeListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdAnimating = false;
            }

            @Override
            public void onProgress(float interpolatedTime) {

            }
        });

        crowdExtra.startAnimation(resizeCrowdExtra);

        crowdExtra.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any pending hide with one 6000 ms task. For example, updates at 0 s and 4 s hide at
     * 10 s.
     */
    private void scheduleCrowdHide() {
        if (crowdTimer != null) {
            crowdTimer.cancel();
            crowdTimer = null;
        }

        crowdTimer = new Timer();
        crowdTimer.schedule(new CrowdHideTask(), 6000);
    }

    /**
     * Changes the map's my-location layer only when a map exists and
     * LocationTracker.checkPermission passes.
     */
    private void setMyLocationEnabled(boolean enabled) {
        if (getMap() != null && LocationTracker.checkPermission(getContext(), false)) {
            getMap().setMyLocationEnabled(enabled);
        }
    }

    /**
     * Shrinks the strip to 60dp, then sets it INVISIBLE, so it keeps its layout space rather than
     * collapsing as with GONE.
     */
    private void hideCrowdExtra() {
        int newWidth = DimensionUtils.dpToPxInt(60, getContext());

        ResizeAnimation resizeCrowdExtra = new ResizeAnimation(crowdExtra, crowdExtra.getWidth(),
                newWidth,
                crowdExtra.getHeight(), crowdExtra.getHeight(), false);

        resizeCrowdExtra.setDuration(200);

        resizeCrowdExtra.setListener(new ResizeAnimation.ResizeListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                crowdAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                crowdAnimating = false;

                crowdExtra.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onProgress(float interpolatedTime) {

            }
        });

        crowdExtra.startAnimation(resizeCrowdExtra);

        crowdExtra.setVisibility(View.VISIBLE);
    }

    /**
     * False when unbound or when there is no ride.
     */
    private boolean isRideStarted() {
        if (rideBinder != null) {
            TransitRide ride = rideBinder.getRide();

            if (ride != null) {
                return ride.isStarted;
            }
        }

        return false;
    }

    private void startRideIfNotStarted() {
        if (!isRideStarted()) {
            // Following is enabled before the start, so later BoundsChanged events fit the camera;
            // onMapRegionChanged acts only while following.
            startFollowing();
            rideBinder.startRide();
        }
    }

    // Hides the crowd details on the UI thread once the timer fires
    private class CrowdHideTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread. It does nothing once the screen is detached and
            // getActivity returns null.
            Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(crowdHideRunnable);
            }
        }
    }
}
