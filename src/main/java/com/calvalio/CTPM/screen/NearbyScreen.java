/*
 * Shows transit services near a searched point as a list under a map, and keeps that list
 * refreshed. Location fixes, camera moves, a stop passed in the arguments, and bus events all
 * funnel into searchAt, which saves the search position and restarts the full nearby loader.
 * onLoadFinished either replaces the list (full result) or merges it (update result), then
 * schedules run on the handler. run decides between another full load and a lighter update load.
 * Two loader ids share one callback, and the static resultLock serializes adapter reads during
 * update creation with adapter writes during result delivery.
 */
package com.calvalio.CTPM.screen;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.NearbyServicesAdapter;
import com.calvalio.CTPM.adapter.cells.nearby.RouteCellHolder;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.dialog.GoModeOBDDialog;
import com.calvalio.CTPM.event.BannerEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.PlacemarkActionMenu;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.loader.NearbyRouteLoader;
import com.calvalio.CTPM.model.ErrorType;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.ui.TransitRecyclerView;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MapDefaults;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.UnsupportedRegionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NearbyScreen extends BaseMapScreen implements Handler.Callback, LoaderManager.LoaderCallbacks<NearbyResult>,
        PlacemarkActionHandler.ActionListener, SharingMapLayer.SharingLayerListener,
        SharingMapLayer.LayersUpdatedListener, Runnable {
    /**
     * Static, so every instance of this screen and its subclasses shares one lock; it guards the
     * adapter while update requests are built and results are applied.
     */
    private static final Object resultLock = new Object();
    private LatLng searchPosition;
    private boolean resumed;
    /**
     * When true, the next location fix starts following and triggers a search; onResume sets it
     * again once the last search is over 20 minutes old.
     */
    private boolean locationPending = true;
    private boolean initialScrollPending = true;
    private long lastSearchTime;
    /**
     * Time in milliseconds when a full result last replaced the adapter contents; run forces a
     * full reload once this is 20 minutes old.
     */
    private long lastUpdateTime = 0;
    private float lastZoom;
    /**
     * Whether adapter position 0 is a header row, which notifyAdapter subtracts before comparing
     * item counts.
     */
    private boolean stopHeaderActive = true;
    private ProgressDialog loadingDialog;
    private Handler handler = new Handler();
    private NearbyServicesAdapter adapter;
    private boolean updatesSuspended;
    @BindView(R.id.nearby_loading)
    protected ImageView loading;
    @BindView(R.id.nearby_loading_container)
    protected View loadingContainer;
    private SharingMapLayer layerManager = null;
    @BindView(R.id.routes_recycler)
    protected TransitRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * When scrolling settles, the visible rows are refreshed with an update load; during
     * scrolling, the loading strip's minimum height follows the scroll offset plus 120 dp so it
     * stays below the rows.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                requestUpdates();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && loadingContainer.getVisibility() == View.VISIBLE) {
                int scrollY = recyclerView.computeVerticalScrollOffset();
                loadingContainer.setMinimumHeight((int) (scrollY + DimensionUtils.dpToPx(120f, getContext())));
            }
        }
    };

    public NearbyScreen() {
        // -1 means no title resource.
        this(-1);
    }

    @SuppressLint("ValidFragment")
    public NearbyScreen(final int titleResId) {
        super(R.layout.screen_nearby, titleResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for TransitLib messages on channel 1, which arrive in handleMessage;
        // onCreateLoader cancels queued channel-1 messages when a full load starts.
        TransitLib.getInstance(getActivity()).registerCallback(1, this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TransitActivity parent = (TransitActivity) getActivity();

        // The dialog is built only when absent; dismissLoadingDialog nulls it, so it is rebuilt
        // each time the view is recreated after a dismissal.
        if (loadingDialog == null) {
            loadingDialog = DialogBuilders.createProgressDialog(getContext(), R.style.DialogStyle);
            loadingDialog.setMessage(getString(R.string.locating));
            loadingDialog.setCancelable(true);
        }

        // The ConnectingLinesScreen variant uses its own toolbar and, when given a "stop"
        // argument, titles itself with the stop name and searches at the stop's position right
        // away.
        if (this instanceof ConnectingLinesScreen) {
            final Toolbar cToolbar = ButterKnife.findById(view, R.id.connecting_toolbar);
            cToolbar.setVisibility(View.VISIBLE);
            parent.setupConnectingToolbar(cToolbar);
            getActionBarCompat().setTitle(R.string.nearby_lines);

            if (getArguments() != null) {
                final Stop stop = (Stop) getArguments().getSerializable("stop");

                if (stop != null) {
                    getActionBarCompat().setSubtitle(stop.getName());
                    searchNear(stop.getPosition());
                }

                // Set whenever arguments exist, even if they hold no stop.
                stopHeaderActive = false;
            }
        } else {
            final Toolbar toolbar = ButterKnife.findById(view, R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            parent.setupToolbar(toolbar);
        }

        // The adapter outlives the view, so rows survive view recreation; only subclasses other
        // than ConnectingLinesScreen get a header row.
        if (adapter == null) {
            stopHeaderActive = !(this instanceof ConnectingLinesScreen);
            adapter = new NearbyServicesAdapter((TransitActivity) getActivity(), true);
            adapter.setHasHeader(!(this instanceof ConnectingLinesScreen));
        }

        if (recyclerView.getAdapter() == null) {
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(null);
        }

        // Removing before adding keeps exactly one copy of the listener when the view is created
        // again on the same RecyclerView.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);

        // Before Lollipop the list is explicitly laid out below the banner view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final RelativeLayout.LayoutParams rLP = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            rLP.addRule(RelativeLayout.BELOW, R.id.banner);
        }
    }

    @Override
    public void onLayerAttached(SharingMapLayer layer) {
        if (layer != null) {
            // Clears any point filter, resumes the layer, and listens to every placemark provider
            // and to layer updates; both callbacks only redraw the adapter. onPause undoes the
            // listener registration.
            layerManager = layer;
            layerManager.setFilterPoints(null);
            layerManager.onResume();

            for (PlacemarkActionMenu placemark : layerManager.getProviders().values()) {
                placemark.addListener(this);
            }

            layerManager.addListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // The "locating" dialog appears 2 seconds after resume, and only when Play Services are
        // available; showLoadingDialog skips it if content already exists.
        if (loadingDialog != null) {
            loadingDialog.dismiss();

            if (TransitActivity.playServicesAvailable) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                }, 2000);
            }
        }

        // 20 * 60 * 1000 ms is 20 minutes; an older search makes the next location fix search
        // again from scratch.
        if (lastSearchTime < System.currentTimeMillis() - (20 * 60 * 1000)) {
            locationPending = true;
        }

        if (searchPosition != null && getMap() != null) {
            // While following, the camera jumps to the last fix at zoom 15; otherwise it returns
            // to the saved search point at the zoom recorded by searchAt.
            if (isFollowing() && getLastLocation() != null) {
                final Location location = getLastLocation();

                if (location != null) {
                    final LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
                    getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
                }
            } else {
                getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(searchPosition, lastZoom));
            }
        }

        if (layerManager != null) {
            onLayerAttached(layerManager);
        }

        // Starts a load right away; run chooses between a full reload and an update.
        run();
    }

    public void searchNear(LatLng position) {
        // Doubling the clock pushes the stamp far ahead, so the 20-minute check in onResume stays
        // false unless searchAt below replaces it with the current time.
        lastSearchTime = System.currentTimeMillis() * 2;
        locationPending = false;
        // An explicit search point overrides following, so later fixes no longer move the search.
        stopFollowing();
        searchAt(position, 15);
    }

    @Override
    public void onPause() {
        if (layerManager != null) {
            layerManager.onPause();

            for (PlacemarkActionMenu placemark : layerManager.getProviders().values()) {
                placemark.removeListener(this);
            }

            layerManager.removeListener(this);
        }

        resumed = false;
        super.onPause();
        // Cancels only a pending run of this screen; other posted runnables stay queued.
        handler.removeCallbacks(this);
        super.updateBanner(true);
    }

    @Override
    public void onLocationChanged(final Location location) {
        final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix after a reset starts following and searches at zoom 15. Later fixes search
        // again only while following and once the position is more than 100 distance units from
        // the last search; they keep the current camera zoom, or 15 without a map.
        if (locationPending) {
            startFollowing();
            locationPending = false;
            searchAt(position, 15);
        } else if (isFollowing() && isFarFrom(position)) {
            final float zoom = getMap() == null ? 15 : getMap().getCameraPosition().zoom;
            searchAt(position, zoom);
        }

        super.onLocationChanged(location);
    }

    public void searchAt(final LatLng position, final float zoom) {
        // Points within 100 units of the last search are ignored, except on ConnectingLinesScreen,
        // which always searches.
        if (!isFarFrom(position) && !(this instanceof ConnectingLinesScreen)) return;
        searchPosition = position;
        lastSearchTime = System.currentTimeMillis();
        lastZoom = zoom;

        final TransitLib lib = TransitLib.getInstance(getActivity());
        // Clearing the foreground flag keeps run from forcing a full reload until TransitLib sets
        // it again.
        lib.setInForeground(false);

        final boolean isFollowing = isFollowing();

        lib.updateLocation(position, isFollowing);
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getActivity()).trackLocation(position, 0f, !isFollowing, false);

        // A pending run would start a competing load, so it is cancelled before the new search.
        handler.removeCallbacks(this);
        boolean nearUser = false;
        final Location loc = getLastLocation();

        if (loc != null) {
            final LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
            // Detail cells are shown only when the search point is within 1500 distance units of
            // the user's last fix.
            nearUser = DistanceUtils.distanceBetween(position, pos) < 1500;
        }

        if (adapter != null) {
            adapter.setShowDetails(nearUser);
        }

        // Any running update loader is dropped so its result cannot overwrite the new search. If
        // the library is not ready, run is retried after 1 second.
        if (getActivity() != null) {
            if (lib.isValid()) {
                getLoaderManager().destroyLoader(getLoaderId(true));
                getLoaderManager().restartLoader(getLoaderId(false), null, this);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }

    @Override
    public Loader<NearbyResult> onCreateLoader(int id, Bundle args) {
        // Both flags come from the bundle: update loads carry "update", and onReloadDataWithArgs
        // can pass "inactive".
        final boolean inactive = args != null && args.getBoolean("inactive", false);
        final boolean update = args != null && args.containsKey("update");
        // A full search may use cached data only when it is not inactive, and the search point is
        // within 50 units of the last fix.
        boolean cached = !inactive && !update && getLastLocation() != null && searchPosition != null;

        if (cached) {
            final float distance = DistanceUtils.distanceBetween(searchPosition, getLastLocation());
            cached = distance <= 50;
        }

        NearbyRouteLoader loader = new NearbyRouteLoader(getActivity(), inactive, cached);

        if (update) {
            // A range of visible rows is sent to the loader. When the first visible row is past 0,
            // both ends shift down one for the header, so rows 3 to 7 become 2 to 6. With no
            // visible rows (last == -1), both values are 0.
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            if (first > 0) {
                first--;
                last--;
            }

            if (last == -1) {
                loader.setUpdateRequestId(0);
                loader.setUpdateSequence(0);
            } else {
                loader.setUpdateRequestId(first);
                loader.setUpdateSequence(last);
            }

            synchronized (resultLock) {
                // Only rows up to the last fully visible position are tracked; a -1 position skips
                // the loop. An index that goes past the adapter during the loop stops tracking
                // quietly.
                int count = Math.min(adapter.getItemCount(), layoutManager.findLastCompletelyVisibleItemPosition());

                try {
                    for (int i = 0; i < count; i++) {
                        final NearbyService service = adapter.getItem(i);
                        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getActivity()).trackService(service);
                        final NearbyService sameService = adapter.getItem(i);
                        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getActivity()).trackService(sameService);
                    }
                } catch (final IndexOutOfBoundsException e) {/**/}

                // Update loads return here without showing the spinner or cancelling library
                // messages.
                return loader;
            }
        }

        if (!inactive) {
            setLoadingVisible(true);
        }

        TransitLib.getInstance(getActivity()).cancelMessages(1);
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<NearbyResult> loader) {/*unused*/}

    @Override
    public void onLoadFinished(Loader<NearbyResult> loader, NearbyResult result) {
        // The spinner and dialog are cleared before the suspension check, so a suspended screen
        // still stops showing progress. Everything else, including rescheduling, is skipped.
        setLoadingVisible(false);
        final TransitLib lib = TransitLib.getInstance(getActivity());
        // The delay picks the next run: 3000 ms by default, 0 after a full result, 1000 while the
        // library is not ready, and -1 (none) when notifyAdapter has already started a reload.
        int delay = 3000;
        dismissLoadingDialog();
        if (updatesSuspended) return;

            synchronized (resultLock) {
                if (result != null) {
                    if (result.getType() == NearbyResult.UPDATE) {
                        if (notifyAdapter(result)) {
                            delay = -1;
                        }
                    } else if (result.getServices() != null && result.getServices().length > 1) {
                        lib.setInForeground(false);
                        boolean scrollToResults;

                        // The jump to the results happens once per pending flag. If the flag was
                        // already used and the list shows at least two rows, the list is left
                        // where the user had it.
                        if (!initialScrollPending && adapter.getItemCount() >= 2) {
                            scrollToResults = false;
                        } else {
                            scrollToResults = initialScrollPending;
                            initialScrollPending = false;
                        }

                        // The delivered flag keeps a result delivered twice from resetting the
                        // list or the update time.
                        if (!result.isDelivered()) {
                            lastUpdateTime = new Date().getTime();
                            adapter.setServices(result.getServices());
                            result.setDelivered(true);
                        }

                        showError(null, null, null);
                        ((TransitActivity) getActivity()).onNearbyResultsLoaded();

                        if (scrollToResults && !(this instanceof ConnectingLinesScreen)) {
                            // The list scrolls so the results start 350 dp from the bottom of the
                            // screen. For example, at 1920 px screen height and 3 px per dp, it
                            // scrolls by 1920 - 1050 = 870 px.
                            int listOffset = (int) DimensionUtils.dpToPx(350f, getResources());
                            int scrollBy = getResources().getDisplayMetrics().heightPixels - listOffset;
                            recyclerView.scrollToPosition(0);
                            recyclerView.smoothScrollBy(0, scrollBy);
                        } else if (result.isContainsInactives()) {
                            int scrollBy = (int) DimensionUtils.dpToPx(100f, getResources());
                            recyclerView.smoothScrollBy(0, scrollBy);
                        }

                        requestUpdates();
                        delay = 0;
                    } else {
                        // Error priority: the loader's own error first; then, if the library is
                        // ready, no lines in a supported region versus an unsupported region;
                        // otherwise no banner and a retry after 1 second.
                        if (result.getError() != null) {
                            showError(result.getError(), null, null);
                        } else if (lib.isValid()) {
                            if (lib.isInSupportedRegion()) {
                                showError(ErrorType.NO_NEARBY_LINES, null, null);
                            } else {
                                showError(ErrorType.REGION_UNSUPPORTED, null, null);
                            }
                        } else {
                            delay = 1000;
                        }

                        adapter.clearItems();
                    }
                }
            }

            if (delay >= 0) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, delay);
            }

            // The onboarding route is the first NearbyRoute in the results, or null if there is
            // none.
            if (result != null && result.hasCrowdsource() && result.getServices() != null) {
                NearbyRoute onboardingRoute = null;
                for (final NearbyService service : result.getServices()) {
                    if (service instanceof NearbyRoute) {
                        onboardingRoute = (NearbyRoute) service;
                        break;
                    }
                }
                showCrowdsourcingOnboarding(onboardingRoute);
            }
    }

    /**
     * Applies an update result to the adapter; returns true when a full reload was started instead.
     */
    private boolean notifyAdapter(NearbyResult result) {
        // An undelivered result is consumed while resumed. Otherwise, if the list already has
        // rows, a fresh run starts and true tells onLoadFinished not to schedule its own.
        boolean reloaded = false;

        if (resumed && result.getServices() != null && !result.isDelivered()) {
            result.setDelivered(true);
        } else if (adapter.getItemCount() > 0) {
            reloaded = true;
            run();
        }

        if (result.getServices() == null) {
            return reloaded;
        }

        // A single null entry means the list should be emptied; a single non-null entry leaves the
        // list unchanged.
        if (result.getServices().length == 1) {
            if (result.getServices()[0] == null) {
                adapter.clearItems();
            }
        } else {
            // Equal counts are merged in place. With a header, 6 adapter rows against 5 services
            // merge, while 7 rows against 5 services replace the list.
            if (adapter.getItemCount() - (stopHeaderActive ? 1 : 0) == result.getServices().length) {
                adapter.mergeServices(result.getServices());
            } else {
                adapter.setServices(result.getServices());
            }
        }

        return reloaded;
    }

    public void setUpdatesSuspended(boolean suspended) {
        updatesSuspended = suspended;
        // Suspending empties the list; resuming does not reload it by itself.
        if (adapter != null && suspended) adapter.clearItems();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Only a whole NearbyService array replaces the list; a single NearbyService object or a
        // null object is ignored. Returning true marks the message as handled.
        if (isVisible() && msg != null && msg.obj != null && !(msg.obj instanceof NearbyService)) {
            adapter.setServices((NearbyService[]) msg.obj);
        }

        return true;
    }

    @Override
    public void run() {
        if (getActivity() == null || !isVisible()) return;
        final TransitLib lib = TransitLib.getInstance(getActivity());

        // A full reload runs when the list is empty, the last full result is over 20 minutes old,
        // or TransitLib reports being in the foreground. Otherwise only visible rows are updated.
        if ((adapter.getItemCount() == 0) || (new Date().getTime() - lastUpdateTime > 20 * 60 * 1000) || lib.isInForeground()) {
            if (lib.isValid()) {
                getLoaderManager().destroyLoader(getLoaderId(true));
                getLoaderManager().restartLoader(getLoaderId(false), null, this);
            } else {
                handler.postDelayed(this, 1000);
            }
        } else {
            requestUpdates();
        }

        if (layerManager != null) {
            layerManager.refreshLayers();
        }
    }

    private void requestUpdates() {
        final Bundle b = new Bundle();
        b.putBoolean("update", true);
        // The update loader uses the second id, so it can be restarted without disturbing the full
        // search loader.
        getLoaderManager().restartLoader(getLoaderId(true), b, this);
    }

    public List<NearbyService> getVisibleServices() {
        List<NearbyService> result;

        // Only route cells contribute items. Any failure while reading the attached holders yields
        // an empty list instead.
        try {
            result = new ArrayList<>();
            List<RecyclerView.ViewHolder> attached = adapter.getAttachedHolders();

            for (RecyclerView.ViewHolder holder : attached) {
                if (holder instanceof RouteCellHolder) {
                    result.add(((RouteCellHolder) holder).item);
                }
            }
        } catch (final Exception e) {
            result = Collections.emptyList();
        }

        return result;
    }

    public void resetScrollPending() {
        initialScrollPending = true;
    }

    private boolean isFarFrom(final LatLng position) {
        // A missing search position counts as far, so the first search is never skipped.
        return searchPosition == null || DistanceUtils.distanceBetween(position, searchPosition) > 100;
    }

    public void showError(final ErrorType type, String titleStr, String messageStr) {
        if (!isVisible()) return;
        View.OnClickListener listener = null;

        // Errors are shown only when zoomed in to at least the default zoom, or when there is no
        // map. A null type or a zoomed-out map hides the banner and shows notifications again.
        if (type != null && (getMap() == null || !(getMap().getCameraPosition().zoom < MapDefaults.defaultZoom))) {
            int title = type.getTitleId();
            int message = type.getMessageId();

            // Text passed in by the caller wins; an id of -1 means the type has no text.
            if (title != -1 && titleStr == null) {
                titleStr = getString(title);
            }

            if (message != -1 && messageStr == null) {
                messageStr = getString(message);
            }

            switch (type) {
                case NO_INTERNET:
                    // The retry click hides the banner and restarts the full loader after dropping
                    // any update loader. TIMEOUT below uses the same retry.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateBanner(false);
                            getLoaderManager().destroyLoader(getLoaderId(true));
                            getLoaderManager().restartLoader(getLoaderId(false), null, NearbyScreen.this);
                        }
                    };
                    break;
                case NO_OFFLINE_DATA_ERROR:
                    messageStr = getString(message, getString(R.string.app_name));
                    break;
                case REGION_UNSUPPORTED:
                    // The statistic is recorded only when the banner is not already up, so
                    // repeated errors are not counted twice.
                    if (!isBannerShowing()) {
                        StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_unsupported_region, R.string.stats_unsupported_region_banner_shown);
                    }

                    if (TransitLib.getInstance(getActivity()).isFlagship()) {
                        listener = new UnsupportedRegionHandler(((TransitActivity) getActivity()));
                    } else {
                        // Without the flagship handler, the banner shows only the title and is not
                        // clickable.
                        messageStr = null;
                    }

                    ((TransitActivity) getActivity()).setNotificationsVisible(false);
                    break;
                case TIMEOUT:
                    messageStr = getString(message, getString(R.string.app_name));
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateBanner(false);
                            getLoaderManager().destroyLoader(getLoaderId(true));
                            getLoaderManager().restartLoader(getLoaderId(false), null, NearbyScreen.this);
                        }
                    };
                    break;
            }

            showErrorBanner(titleStr, messageStr, listener);
        } else {
            updateBanner(false);
            ((TransitActivity) getActivity()).setNotificationsVisible(true);
        }
    }

    public int getLoaderId(final boolean update) {
        // The full search uses R.id.loader_nearby, and updates use that id plus 1.
        return R.id.loader_nearby + (update ? 1 : 0);
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && getActivity() != null && isVisible()) {
            // The dialog opens only when neither rows nor a banner are showing.
            if (!hasContent()) {
                loadingDialog.show();

                // After 10 s with no origin placemark and no content, the activity is sent a
                // denied result for the location permission request. The dialog is dismissed
                // either way.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && getActivity() != null) {
                            // nothing found in time: report the location permission request as denied
                            if (getOriginPlacemark() == null && !hasContent()) {
                                getActivity().onRequestPermissionsResult(LocationTracker.PERMISSION_REQUEST_CODE, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
                            }
                        }

                        dismissLoadingDialog();
                    }
                }, 10000);
            } else {
                dismissLoadingDialog();
            }
        }
    }

    private boolean hasContent() {
        // Content means list rows or a visible banner.
        return adapter.getItemCount() != 0 || (getBannerView() != null && getBannerView().isShowing());
    }

    public void dismissLoadingDialog() {
        try {
            // Dismissal errors are swallowed. The field is nulled in every case, so this dialog is
            // never shown again on the current view.
            if (loadingDialog != null && loadingDialog.isShowing() && loadingDialog.getWindow() != null) {
                loadingDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            // ignore errors
        }

        loadingDialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustLastScroll(final StateEvents.IndexChanged event) {
        recyclerView.smoothScrollToPosition(event.index);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadDataWithArgs(final BundleEvents.BundleReceived event) {
        // The bundle reaches onCreateLoader, where its "inactive" and "update" keys decide the
        // kind of load.
        handler.removeCallbacks(this);
        getLoaderManager().destroyLoader(getLoaderId(true));
        getLoaderManager().restartLoader(getLoaderId(false), event.bundle, this);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraPosition(final CameraEvents.CameraMoved event) {
        final CameraPosition position = event.position;
        // Every camera move becomes a search at the new target, subject to the 100-unit rule in
        // searchAt.
        searchAt(position.target, position.zoom);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerChanged(final BannerEvents.BannerList event) {
        boolean indefiniteLoading = false;
        final Banner[] banners = event.banners;

        // Any REGION_IN_FLAGSHIP banner suspends updates and clears the list; a banner list
        // without one lifts the suspension.
        if (banners.length > 0) {
            for (final Banner banner : banners) {
                if (banner.type == Banner.Type.REGION_IN_FLAGSHIP) {
                    indefiniteLoading = true;
                    break;
                }
            }
        }

        setUpdatesSuspended(indefiniteLoading);
    }

    @Override
    public void onPlacemarksLoaded(final MapLayer layer, final Object filter) {
        // unused
    }

    @Override
    public void onActionResult(MapLayer mapLayer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus status) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLayersUpdated() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCameraMoveStarted(final CameraEvents.MapTypeChanged event) {
        super.onCameraMoveStarted(event);

        // 1: the camera was moved by a user gesture
        if (event.reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            getLoaderManager().destroyLoader(getLoaderId(true));
            handler.removeCallbacks(this);
            setLoadingVisible(true);
        }
    }

    @Override
    public void startFollowing() {
        super.startFollowing();
        setLoadingVisible(true);
    }

    private void setLoadingVisible(final boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressDrawable drawable = (ProgressDrawable) loading.getDrawable();

            // The spinner appears only when the list has more than two rows, and it hides itself
            // after 5 seconds. Each show posts another hide, so earlier hide callbacks can also
            // clear a later show.
            if (visible && adapter != null && adapter.getItemCount() > 2) {
                if (drawable == null) {
                    float pWidth = getContext().getResources().getDimension(R.dimen.progress_width);
                    drawable = new ProgressDrawable(Color.WHITE, pWidth);
                    float pSize = getContext().getResources().getDimension(R.dimen.progress_size);
                    drawable.setBounds(0, 0, (int) pSize, (int) pSize);
                    loading.setImageDrawable(drawable);
                }

                drawable.start();
                loadingContainer.setVisibility(View.VISIBLE);
                loadingContainer.setMinimumHeight((int) (recyclerView.computeVerticalScrollOffset() + DimensionUtils.dpToPx(120f, getContext())));
                loadingContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                    }
                }, 5000);
            } else {
                if (drawable != null) {
                    drawable.stop();
                }

                loadingContainer.setVisibility(View.GONE);
            }
        } else {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showCrowdsourcingOnboarding(final NearbyRoute onboardingRoute) {
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);
        // The preference is set before the other checks, so only a call that finds it unset can
        // show the dialog. The dialog also needs an attached view and a launch count above 1.
        final boolean seen = sharedPreferences.getBoolean("new_in_go_shown", false);
        sharedPreferences.edit().putBoolean("new_in_go_shown", true).apply();

        if (!seen && getView() != null && TransitLib.getLaunchCount() > 1) {
            // Posting to the view delays the dialog until the current layout pass has finished.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_nearby, R.string.stats_go_enter_crowdsourcing_onboarding);
                    final Bundle args = new Bundle();
                    args.putInt("color", ContextCompat.getColor(getContext(), R.color.primary));
                    args.putSerializable("route", onboardingRoute);
                    args.putBoolean("new_in_go", true);
                    args.putBoolean("near_new_york", isNearNewYork());

                    final GoModeOBDDialog goOBD = new GoModeOBDDialog();
                    goOBD.setArguments(args);
                    goOBD.show(getActivity().getSupportFragmentManager(), "new_in_go");
                    goOBD.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_nearby, R.string.stats_go_exit_crowdsourcing_onboarding);
                        }
                    });
                }
            });
        }
    }

    private boolean isNearNewYork() {
        final Location lastLocation = getLastLocation();
        final LatLng newYork = new LatLng(40.6976701, -74.2598656);
        // The check is true only with a known last fix within 100000 distance units of the fixed
        // point; without a fix it is false.
        return lastLocation != null && DistanceUtils.distanceBetween(newYork, lastLocation) < 100000;
    }
}
