/*
 * Runs the onboarding step where the user picks home and work places, then previews the commute
 * between them on the map. Tapping a home or work ripple plays a circular reveal and posts an
 * event that opens the address search with a bundle. The chosen place comes back through
 * setArguments, which saves it as a favorite and calls validateTripDistance; once both places
 * exist and are a valid distance apart, the trip plan loader runs. Its TripPlans result is drawn
 * as polylines and markers and fills routeList, then the nearby loader appends more lines and a
 * done row. Later bus events move the camera, animate temporary pins between the ripples and the
 * projected places, and finally leave for the nearby screen; the flags skipLoaderResults,
 * tripPlansShown and doneActionTriggered decide which of these steps still act.
 */
package com.calvalio.CTPM.screen;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.NearbyRoutesAdapter;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.event.CountEvents;
import com.calvalio.CTPM.loader.NearbyRouteLoader;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;
import com.calvalio.CTPM.ui.RippleView;
import com.calvalio.CTPM.ui.TransitLinearLayoutManager;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.PolylineDecoder;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback for two loaders that share one Object result type, so onCreateLoader picks
 * the loader by id and onLoadFinished tells the results apart by their runtime type.
 */
public class CommuteConfigScreen extends BaseMapScreen implements LoaderManager.LoaderCallbacks<Object> {
    /**
     * Loader ids come from resource ids; onCreateLoader builds a TripPlanLoader for this id and a
     * NearbyRouteLoader for any other id.
     */
    public static int tripPlanLoaderId = R.id.loader_trip_plan;
    public static int nearbyLoaderId = R.id.loader_nearby;
    /**
     * Monitor for the body of resetViews; no other method in this class synchronizes on it.
     */
    private final Object lock = new Object[0];
    @BindView(R.id.routes_recycler)
    protected RecyclerView routesRecycler;
    @BindView(R.id.pin_home_frame)
    protected FrameLayout pinHomeFrame;
    @BindView(R.id.pin_home_temp_image)
    protected ImageView pinHomeTempImage;
    @BindView(R.id.pin_work_frame)
    protected FrameLayout pinWorkFrame;
    @BindView(R.id.pin_work_temp_image)
    protected ImageView pinWorkTempImage;
    @BindView(R.id.select_text_frame)
    protected FrameLayout selectTextFrame;
    @BindView(R.id.options_linear)
    protected LinearLayout optionsLinear;
    @BindView(R.id.home_ripple)
    protected RippleView homeRipple;
    @BindView(R.id.home_bubble_frame)
    protected FrameLayout homeBubbleFrame;
    @BindView(R.id.home_icon_image)
    protected ImageView homeIconImage;
    @BindView(R.id.home_pen_frame)
    protected FrameLayout homePenFrame;
    @BindView(R.id.home_address_text)
    protected TextView homeAddressText;
    @BindView(R.id.home_city_text)
    protected TextView homeCityText;
    @BindView(R.id.home_address_linear)
    protected LinearLayout homeAddressLinear;
    @BindView(R.id.work_ripple)
    protected RippleView workRipple;
    @BindView(R.id.work_bubble_frame)
    protected FrameLayout workBubbleFrame;
    @BindView(R.id.work_icon_image)
    protected ImageView workIconImage;
    @BindView(R.id.work_pen_frame)
    protected FrameLayout workPenFrame;
    @BindView(R.id.work_address_text)
    protected TextView workAddressText;
    @BindView(R.id.work_city_text)
    protected TextView workCityText;
    @BindView(R.id.work_address_linear)
    protected LinearLayout workAddressLinear;
    @BindView(R.id.continue_ripple)
    protected RippleView continueRipple;
    @BindView(R.id.container_linear)
    protected LinearLayout containerLinear;
    @BindView(R.id.overmap_frame)
    protected FrameLayout overmapFrame;
    @BindView(R.id.reveal_frame)
    protected FrameLayout revealFrame;
    @BindView(R.id.warning_text)
    protected TextView warningText;
    @BindView(R.id.notify_disruption)
    protected TextView notifyOfDisruption;
    @BindView(R.id.title_text)
    protected TextView titleText;
    @BindView(R.id.description_text)
    protected TextView descriptionText;
    @BindView(R.id.dismiss_button)
    protected TextView dismissButton;
    @BindView(R.id.loading)
    protected ImageView loading;
    @BindView(R.id.select_text_linear)
    protected LinearLayout selectTextLinear;
    /**
     * Overlays drawn by showTripPlanRoutes are kept in these lists so clearMapOverlays can remove
     * them from the map later.
     */
    private List<Polyline> polylines = new ArrayList<>();
    private List<Marker> markers = new ArrayList<>();
    private NearbyRoutesAdapter routeAdapter;
    /**
     * Screen position of the home ripple, refreshed by updateOverlayPositions only while the
     * continue button is visible; on later calls the stored value is reused as the pin animation
     * start.
     */
    int[] homeRippleLocation = new int[2];
    private int[] workRippleLocation = new int[2];
    private Placemark homePlacemark;
    private String pendingFavoriteType;
    private Placemark workPlacemark;
    /**
     * Rows for the adapter: showTripPlanRoutes starts it with a null entry and a commute title
     * row, commute lines follow, then a nearby title with nearby lines, and a final row whose mode
     * is "done_button".
     */
    private List<NearbyRoute> routeList;
    /**
     * Makes the onboarding stat below fire once per screen instance even when its view is created
     * again.
     */
    private boolean firstRun = true;
    /**
     * Filled by showTripPlanRoutes with both places and every decoded leg point; onChangeIndex
     * builds the camera bounds from it, so trip plans must have been drawn first.
     */
    private LatLngBounds.Builder mapBoundsBuilder;
    /**
     * Set by showOptions so loader results arriving while the form is back on screen are dropped
     * and setArguments skips validation; validateTripDistance clears it just before restarting the
     * trip plan loader.
     */
    private boolean skipLoaderResults;
    /**
     * True from drawing trip plans until onChangeIndex; while it is true updateOverlayPositions
     * returns at once, so camera moves in that span start no pin animation.
     */
    private boolean tripPlansShown;
    private int savedOrientation;
    /**
     * Set once the continue ripple completes and only ever set to true; after that resetViews
     * leaves the map translation and padding alone.
     */
    private boolean continueClicked;
    /**
     * Pin positions in screen pixels, written by updateOverlayPositions from the projected places
     * and used by showOptions as the start of the animation back to the ripples.
     */
    private int pinHomeX;
    private int pinHomeY;
    private int pinWorkX;
    private int pinWorkY;
    private View mapView;
    /**
     * After the first CountReset this turns both a second CountReset and any camera move into a
     * post of the nearby screen event.
     */
    private boolean doneActionTriggered;
    /**
     * Height of the select-text panel plus 24dp, applied as a negative bottom padding to the map
     * view by resetViews.
     */
    private int selectTextBottomPadding;
    private TransitLinearLayoutManager mLayoutManager;

    public CommuteConfigScreen() {
        super(R.layout.screen_commute_config);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        this.homeBubbleFrame.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.commute_config_bubble), PorterDuff.Mode.SRC_ATOP);
        this.workBubbleFrame.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.commute_config_bubble), PorterDuff.Mode.SRC_ATOP);
        // The map view belongs to the activity layout, so it is looked up on the activity rather
        // than inside this screen's view.
        this.mapView = ButterKnife.findById(getActivity(), R.id.map);
        ViewCompat.setAlpha(this.homeIconImage, .6f);
        ViewCompat.setAlpha(this.workIconImage, .6f);
        // The layout manager and adapter are created only when the recycler has no adapter yet;
        // onChangeIndex later relies on mLayoutManager and routeAdapter being set here.
        if (this.routesRecycler.getAdapter() == null) {
            this.mLayoutManager = new TransitLinearLayoutManager(super.getContext());
            this.mLayoutManager.setSmoothScrollbarEnabled(true);
            this.routesRecycler.setHasFixedSize(true);
            this.routesRecycler.setLayoutManager(mLayoutManager);
            this.routesRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
            this.routeAdapter = new NearbyRoutesAdapter((TransitActivity) getActivity(), getContext(), selectTextFrame, routesRecycler);
            this.routesRecycler.setAdapter(this.routeAdapter);
        }
        this.pinHomeTempImage.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_ATOP);
        this.pinWorkTempImage.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // Cleared before tracking so a second onViewCreated on the same instance does not record
        // the event again.
        if (this.firstRun) {
            this.firstRun = false;
            StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_onboarding, R.string.stats_enter_favorites_onboarding);
        }
    }

    /**
     * Refreshes the adapter's spacer row, resets the map view's offset while continue has not been
     * pressed, and removes all drawn overlays; the synchronized block keeps these steps together
     * for callers holding the same lock.
     */
    public void resetViews() {
        synchronized (this.lock) {
            if (this.routeAdapter != null) {
                this.routeAdapter.updateSpaceCell();
            }
            if (!this.continueClicked && this.mapView != null) {
                ViewCompat.setTranslationY(this.mapView, 0f);
                // Example: a 300 px panel plus 24dp at density 2 (48 px) gives 348, applied below
                // as a bottom padding of -348. getHeight is 0 before the panel has been laid out,
                // so only the 24dp part would apply then.
                this.selectTextBottomPadding = this.selectTextLinear.getHeight() + DimensionUtils.dpToPxInt(24, getContext());
                this.mapView.setPadding(0, 0, 0, -this.selectTextBottomPadding);
            }
            this.clearMapOverlays();
        }
    }

    /**
     * Moves the camera to a zero-size bounds at the last known location with no padding, then
     * clears the overlays even when the map or location is missing, so new trip plans are drawn on
     * an empty map.
     */
    private void centerOnHome() {
        if (super.getMap() != null && super.getLastLocation() != null) {
            LatLng tmpLoc = new LatLng(super.getLastLocation().getLatitude(), super.getLastLocation().getLongitude());
            LatLngBounds bounds2 = new LatLngBounds(tmpLoc, tmpLoc);
            this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds2, 0));
            this.getMap().setPadding(0, 0, 0, 0);
        }
        this.clearMapOverlays();
    }

    @Override
    public int getStatusBarColor() {
        return ContextCompat.getColor(getContext(), R.color.commute_config_background_accent);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.savedOrientation = this.getActivity().getRequestedOrientation();
        // Rotation is locked while this screen is visible because the pin animations use absolute
        // screen positions; onStop() restores the saved orientation.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Posted so the bubbles are measured after layout. The home bubble scales in when home is
        // not set; the work bubble scales in only when home is set and work is not, so the user is
        // prompted for one place at a time.
        this.homeBubbleFrame.post(new Runnable() {
            @Override
            public void run() {
                if (homePlacemark == null) {
                    homePenFrame.setVisibility(View.VISIBLE);
                    scaleInView(homeBubbleFrame, false);
                } else {
                    ViewCompat.setAlpha(homeIconImage, 1f);
                    homePenFrame.setVisibility(View.INVISIBLE);
                }
                if (workPlacemark == null) {
                    workPenFrame.setVisibility(View.VISIBLE);
                    if (homePlacemark != null) {
                        scaleInView(workBubbleFrame, true);
                    }
                } else {
                    ViewCompat.setAlpha(workIconImage, 1f);
                    workPenFrame.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns off the location layer and gestures and applies a blank style while this screen is
        // shown; onDestroy restores all three.
        if (super.getMap() != null) {
            super.getMap().setMyLocationEnabled(false);
            super.getMap().getUiSettings().setAllGesturesEnabled(false);
            super.getMap().setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_blank));
        }
        // A non-null type means the search screen was opened from here, so the reveal is played in
        // reverse to shrink the overlay back over the returning screen, and the type is cleared so
        // this happens once.
        if (this.pendingFavoriteType != null) {
            revealFromRipple(pendingFavoriteType, true);
            this.pendingFavoriteType = null;
        }
    }

    @Override
    public void onStop() {
        // Restores the orientation saved in onStart before the base class stops.
        this.getActivity().setRequestedOrientation(savedOrientation);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Undoes the map settings made in onResume and applies the normal style.
        if (this.getMap() != null) {
            this.getMap().setMyLocationEnabled(true);
            this.getMap().getUiSettings().setAllGesturesEnabled(true);
            this.getMap().setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style));
        }
        // resetViews may set a negative bottom padding, so the translation and padding are zeroed
        // again afterwards for whatever screen uses the map next.
        resetViews();
        if (this.mapView != null) {
            ViewCompat.setTranslationY(this.mapView, 0f);
            this.mapView.setPadding(0, 0, 0, 0);
        }
        super.onDestroy();
    }

    /**
     * When the options panel of the route list is visible, the form is restored through
     * showOptions and true is returned; in every other state this returns false.
     */
    @Override
    public boolean isRootScreen() {
        boolean result = false;
        if (this.optionsLinear.getVisibility() == View.VISIBLE) {
            this.showOptions();
            result = true;
        }
        return result;
    }

    private void setupListeners() {
        // The continue ripple disables itself so it cannot start a second load;
        // validateTripDistance re-enables it when it shows a warning, and updateOverlayPositions
        // re-enables it when it hides the button.
        this.continueRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                continueClicked = true;
                continueRipple.setEnabled(false);
                validateTripDistance();
            }
        });
        this.homeRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                revealFromRipple("home", false);
            }
        });
        this.workRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                revealFromRipple("work", false);
            }
        });
        this.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing is handed to the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Animates revealFrame as a circle from the centre of the tapped ripple's top edge. The radius
     * runs from 0 to the larger screen side, or back when reverse is set; on a 1080 x 1920 screen
     * that is 0 to 1920 px over 400 ms. A forward reveal opens the search screen at its end, a
     * reverse one hides the frame. On platforms older than Lollipop no animation plays and
     * openSearchScreen is called at once.
     */
    private void revealFromRipple(final String type, final boolean reverse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View revealView = "home".equals(type) ? this.homeRipple : this.workRipple;
            int[] point = new int[2];
            revealView.getLocationOnScreen(point);
            // Start point is the horizontal centre and the top edge of the ripple in screen
            // coordinates.
            int startX = point[0] + revealView.getWidth() / 2;
            int startY = point[1];

            this.revealFrame.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int startRadius = 0;
            int endRadius = Math.max(DimensionUtils.getScreenWidth(getActivity()), DimensionUtils.getScreenHeight(getActivity()));
            if (reverse) {
                startRadius = endRadius;
                endRadius = 0;
            }
            Animator animator = ViewAnimationUtils.createCircularReveal(this.revealFrame, startX, startY, startRadius, endRadius);
            animator.setInterpolator(new EaseInterpolator(EaseConst.QUAD_IN));
            animator.setDuration(400);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    revealFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!reverse) {
                        openSearchScreen(type);
                    } else {
                        revealFrame.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.start();
        } else {
            this.openSearchScreen(type);
        }
    }

    /**
     * Bundles the type under "type" and, if one is already saved, the current place under
     * "placemark", then posts an event asking for the address search layout.
     */
    private void openSearchScreen(String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        if ("home".equals(type)) {
            if (this.homePlacemark != null) {
                bundle.putSerializable("placemark", this.homePlacemark);
            }
        } else {
            if (this.workPlacemark != null) {
                bundle.putSerializable("placemark", this.workPlacemark);
            }
        }
        // Remembered so that onResume() can play the reverse reveal on return.
        this.pendingFavoriteType = type;
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_commute_search_address, bundle));
    }

    /**
     * Brings back the home and work form: drawn overlays are removed, and after layout the header
     * views fade in while the options and select panels fade out. Each pin animates from its last
     * projected position back to its ripple; this reverses what updateOverlayPositions does.
     */
    private void showOptions() {
        this.clearMapOverlays();
        this.homeAddressLinear.setVisibility(View.VISIBLE);
        this.workAddressLinear.setVisibility(View.VISIBLE);
        this.continueRipple.setVisibility(View.VISIBLE);
        this.continueRipple.post(new Runnable() {
            @Override
            public void run() {
                // From here on, loader results and setArguments validation are ignored until
                // validateTripDistance runs again from the continue button.
                skipLoaderResults = true;
                int[] point = new int[2];
                homeRipple.getLocationOnScreen(point);
                int tempHomeX = point[0];
                int tempHomeY = point[1];
                point = new int[2];
                workRipple.getLocationOnScreen(point);
                int tempWorkX = point[0];
                int tempWorkY = point[1];
                continueRipple.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Targets are raised by half the continue button height; a measured height of 120
                // px lifts each pin target by 60 px.
                tempHomeY -= continueRipple.getMeasuredHeight() / 2;
                tempWorkY -= continueRipple.getMeasuredHeight() / 2;
                setLoadingVisible(false);
                dismissButton.setVisibility(View.VISIBLE);
                animateView(titleText, 400);
                titleText.setVisibility(View.VISIBLE);
                animateView(descriptionText, 400);
                descriptionText.setVisibility(View.VISIBLE);
                animateView(containerLinear, 500);
                containerLinear.setVisibility(View.VISIBLE);
                animateView(overmapFrame, 600);
                fadeView(optionsLinear, View.INVISIBLE, 400);
                fadeView(selectTextFrame, View.INVISIBLE, 400);
                animatePinsBack(pinHomeFrame, pinHomeTempImage, pinHomeX, tempHomeX, pinHomeY, tempHomeY);
                animatePinsBack(pinWorkFrame, pinWorkTempImage, pinWorkX, tempWorkX, pinWorkY, tempWorkY);
            }
        });
    }

    /**
     * Receives the result of the address search. A place already saved for the same type is
     * removed from TransitLib by its id before the new one is saved, keeping one favorite per
     * type. A bundle of type "home" or "work" must hold a non-null "placemark", as its fields are
     * read right after. With a null bundle only the validation step below runs.
     */
    @Override
    public void setArguments(Bundle bundle) {
        if (bundle != null) {

            Context context = super.getContext();
            if ("home".equals(bundle.getString("type"))) {
                if (this.homePlacemark != null) {
                    TransitLib.getInstance(context).removePlacemark(this.homePlacemark.getId());
                    String locationName = TransitLib.getInstance(context).getLocationTypeName(Placemark.FavoriteType.HOME.ordinal());
                    StatsTracker.getInstance(context).trackEvent(R.string.stats_search, R.string.favorite_remove, locationName);

                }
                this.homePlacemark = (Placemark) bundle.getSerializable("placemark");
                this.saveFavorite(this.homePlacemark, Placemark.FavoriteType.HOME);
                if (this.homeBubbleFrame.getVisibility() == View.VISIBLE) {
                    this.fadeView(this.homeBubbleFrame, View.INVISIBLE, 400);
                }
                // With a non-empty address the rows show address and locality; otherwise they show
                // the name and a subtitle built from the place's position.
                if (!NumberFormatUtils.isEmpty(this.homePlacemark.getAddress())) {
                    this.homeAddressText.setText(this.homePlacemark.getAddress());
                    this.homeCityText.setText(this.homePlacemark.getLocality());
                } else {
                    this.homeAddressText.setText(this.homePlacemark.getName());
                    this.homeCityText.setText(this.homePlacemark.getSubtitle(this.homePlacemark.getLatLng()));
                }
                this.homeAddressLinear.setVisibility(View.VISIBLE);
            } else if ("work".equals(bundle.getString("type"))) {
                if (this.workPlacemark != null) {
                    TransitLib.getInstance(context).removePlacemark(this.workPlacemark.getId());
                    String locationName = TransitLib.getInstance(context).getLocationTypeName(Placemark.FavoriteType.WORK.ordinal());
                    StatsTracker.getInstance(context).trackEvent(R.string.stats_search, R.string.favorite_remove, locationName);

                }
                this.workPlacemark = (Placemark) bundle.getSerializable("placemark");
                this.saveFavorite(this.workPlacemark, Placemark.FavoriteType.WORK);
                if (this.workBubbleFrame.getVisibility() == View.VISIBLE) {
                    this.fadeView(this.workBubbleFrame, View.INVISIBLE, 400);
                }
                if (!NumberFormatUtils.isEmpty(this.workPlacemark.getAddress())) {
                    this.workAddressText.setText(this.workPlacemark.getAddress());
                    this.workCityText.setText(this.workPlacemark.getLocality());
                } else {
                    this.workAddressText.setText(this.workPlacemark.getName());
                    this.workCityText.setText(this.workPlacemark.getSubtitle(this.workPlacemark.getLatLng()));
                }
                this.workAddressLinear.setVisibility(View.VISIBLE);
            }
            // Emptied so the same result is not applied twice if these arguments are handed back
            // again.
            bundle.clear();
        }
        // Validation is skipped while the options form was restored by showOptions.
        if (!this.skipLoaderResults) {
            this.validateTripDistance();
        }
    }

    /**
     * Does nothing until both places are set. In the units DistanceUtils returns, a distance above
     * 50 and below 100000 hides any warning and starts the trip plan loader with the spinner; 30
     * gives the not-available message and 150000 the unsupported message, and each warning fades
     * in and re-enables continue.
     */
    private void validateTripDistance() {
        if (this.homePlacemark != null && this.workPlacemark != null) {
            double distance = DistanceUtils.distanceBetween(this.homePlacemark.getLatLng(), this.workPlacemark.getLatLng());
            if (distance > 50) {
                if (distance < 100000) {
                    if (this.warningText.getVisibility() == View.VISIBLE) {
                        this.fadeView(this.warningText, View.INVISIBLE, 100);
                    }
                    this.skipLoaderResults = false;
                    // restartLoader makes onCreateLoader build a new TripPlanLoader, which takes
                    // the current home and work places.
                    super.getLoaderManager().restartLoader(tripPlanLoaderId, null, this);
                    this.setLoadingVisible(true);
                    return;
                } else {
                    this.warningText.setText(R.string.alert_directions_unsupported_split_graph_trip_message);
                }
            } else {
                this.warningText.setText(R.string.alert_directions_not_available_message);
            }
            this.animateView(this.warningText, 300);
            this.continueRipple.setEnabled(true);
        }
    }

    private void fadeView(View view, int visibility, int duration) {
        AnimationUtils2.fadeOutToVisibility(view, duration, visibility);
    }

    private void animateView(View view, int duration) {
        AnimationUtils2.fadeIn(view, duration);
    }

    /**
     * Grows the view from 0 to full size about its bottom-left corner, or bottom-right when
     * fromRight is set, over 600 ms with a back-out ease, while alpha fades in over 400 ms. The
     * view is made visible as the animation starts.
     */
    private void scaleInView(final View view, boolean fromRight) {
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int height = view.getMeasuredHeight();
        int pivotX = fromRight ? view.getMeasuredWidth() : 0;
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, pivotX, height);
        scale.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));
        scale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));
        scale.setDuration(600);
        alpha.setDuration(400);
        // false keeps each child animation's own interpolator instead of sharing one across the
        // set.
        AnimationSet animSet = new AnimationSet(false);
        animSet.addAnimation(scale);
        animSet.addAnimation(alpha);
        view.startAnimation(animSet);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Loader<Object> loader;
        if (id == tripPlanLoaderId) {
            // The double cast through the raw Loader type lets both loaders, which produce
            // different result types, be returned as Loader<Object>.
            loader = (Loader<Object>) (Loader) new TripPlanLoader(getContext(), homePlacemark, workPlacemark);
        } else {
            loader = (Loader<Object>) (Loader) new NearbyRouteLoader(super.getActivity(), false, true);
        }
        return loader;
    }

    /**
     * Results are dropped while skipLoaderResults is set. A TripPlans result redraws the commute,
     * any other non-null result is treated as a NearbyResult, and null only appends the done row;
     * the last two append to routeList, which showTripPlanRoutes creates before it starts the
     * nearby loader.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (!this.skipLoaderResults) {
            if (data instanceof TripPlans) {
                this.resetViews();
                // tripPlansShown is set before centerOnHome moves the camera, so
                // updateOverlayPositions does nothing during this step.
                tripPlansShown = true;
                this.centerOnHome();
                this.showTripPlanRoutes((TripPlans) data);
            } else if (data != null) {
                this.addNearbyRoutes((NearbyResult) data);
            } else {
                NearbyRoute buttonRoute = new NearbyRoute();
                buttonRoute.setMode("done_button");
                this.routeList.add(buttonRoute);
                routeAdapter.setRoutes(this.routeList);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Adds a nearby title and up to five nearby lines only when there is more than one service,
     * and always ends with a done row before handing the list to the adapter. Services that are
     * not NearbyRoute instances are skipped, and lines already listed as commute lines are not
     * added again.
     */
    private void addNearbyRoutes(NearbyResult nearbyResult) {
        if (nearbyResult.getServices() != null && nearbyResult.getServices().length > 1) {

            NearbyRoute titleRoute = new NearbyRoute();
            titleRoute.setMode("title");
            titleRoute.setShortName(getString(R.string.nearby_lines));
            this.routeList.add(titleRoute);
            // At most five nearby routes are listed after the title
            int maxRoutes = this.routeList.size() + 5;
            for (NearbyService service : nearbyResult.getServices()) {
                // Example: a list of size 4 (null, title, two commute lines) grows to 5 with the
                // nearby title, so maxRoutes is 10. Since size grows only on real additions,
                // duplicates do not use up any of the five slots.
                if (this.routeList.size() >= maxRoutes) {
                    break;
                }
                if (service != null && service instanceof NearbyRoute) {
                    this.addRouteIfAbsent((NearbyRoute) service);
                }
            }
        }
        NearbyRoute buttonRoute = new NearbyRoute();
        buttonRoute.setMode("done_button");
        this.routeList.add(buttonRoute);
        routeAdapter.setRoutes(this.routeList);
    }

    /**
     * For every leg of every plan, the encoded shape is decoded and each point is added to the
     * camera bounds together with both places. Two polylines are drawn on top of each other: the
     * upper one is wider and uses the gloss color. Transit legs also get a dot marker at each end
     * and put their line into routeList. After all legs are drawn the nearby loader is started.
     */
    private void showTripPlanRoutes(TripPlans tripPlans) {
        if (tripPlans != null && tripPlans.tripPlans.length > 0) {
            int thickness = this.getResources().getDimensionPixelSize(R.dimen.color_polyline_size);
            this.mapBoundsBuilder = LatLngBounds.builder();
            this.mapBoundsBuilder.include(this.homePlacemark.getLatLng());
            this.mapBoundsBuilder.include(this.workPlacemark.getLatLng());


            // Each trip plan result starts a new list, so rows from an earlier result are not
            // kept; the null entry at index 0 is skipped by addRouteIfAbsent.
            this.routeList = new ArrayList<>();
            this.routeList.add(null);
            NearbyRoute titleRoute = new NearbyRoute();
            titleRoute.setMode("title");
            titleRoute.setShortName(getString(R.string.commute_lines));
            this.routeList.add(titleRoute);
            for (int i = 0; i < tripPlans.tripPlans.length; i++) {
                TripPlan tripPlan = tripPlans.tripPlans[i];
                for (int j = 0; j < tripPlan.legs.length; j++) {
                    Leg leg = tripPlan.legs[j];
                    List<LatLng> latLngList = PolylineDecoder.decode(leg.shape);
                    for (LatLng latLng : latLngList) {
                        this.mapBoundsBuilder.include(latLng);
                    }
                    // Both lines of a leg share z-index j, so later legs draw above earlier ones.
                    PolylineOptions lineBottomOptions = new PolylineOptions().zIndex(j);
                    PolylineOptions lineTopOptions = new PolylineOptions().zIndex(j);
                    int color;
                    float multiplier;
                    if (leg.service != null) {
                        // The leg's service must be a NearbyRoute for this cast to succeed.
                        this.addRouteIfAbsent((NearbyRoute) leg.service);
                        multiplier = 1f;
                        color = leg.service.getColor();
                        lineTopOptions.color(leg.service.getTopGlossColor());
                        BitmapDescriptor twoToneDot = MapIconRenderer.createTwoToneDotIcon(leg.service.getColor(), ContextCompat.getColor(getContext(), R.color.commute_config_background), lineTopOptions.getColor(), DimensionUtils.dpToPxInt(1, getContext()), this.getResources(), 0.8f);
                        // The same options object is moved and added twice, making one marker at
                        // the first decoded point and one at the last, so a transit leg's shape
                        // must decode to at least one point.
                        MarkerOptions startDotOptions = new MarkerOptions().icon(twoToneDot).anchor(0.35f, 0.35f).flat(true);
                        startDotOptions.position(latLngList.get(0));
                        Marker startMarker = this.getMap().addMarker(startDotOptions);
                        this.markers.add(startMarker);
                        startDotOptions.position(latLngList.get(latLngList.size() - 1));
                        Marker endMarker = this.getMap().addMarker(startDotOptions);
                        this.markers.add(endMarker);
                    } else {
                        // Walking legs are drawn thinner in a translucent grey
                        multiplier = .6f;
                        color = 0x4D788A91;
                        lineTopOptions.color(0x4D788A91);
                    }
                    lineTopOptions.addAll(latLngList);
                    // With a 10 px thickness, a transit leg gets a 13 px top line over a 10 px
                    // bottom line, and a walking leg 9 px over 6 px.
                    lineTopOptions.width(thickness * (multiplier + .3f));
                    lineBottomOptions.color(color);
                    lineBottomOptions.addAll(latLngList);
                    lineBottomOptions.width(thickness * multiplier);
                    polylines.add(this.getMap().addPolyline(lineTopOptions));
                    polylines.add(this.getMap().addPolyline(lineBottomOptions));
                }
            }
            // Nearby lines are requested only after trip plans are drawn, which gives
            // onLoadFinished an existing routeList to append to.
            super.getLoaderManager().restartLoader(nearbyLoaderId, null, this);
        }
    }

    /**
     * Linear scan that appends the route unless a row from index 1 on has the same global route
     * id; index 0 is skipped because it may hold the null entry.
     */
    private void addRouteIfAbsent(NearbyRoute route) {
        boolean missing = true;
        for (int i = 0; i < this.routeList.size(); i++) {
            if (route == null || i == 0) {
                continue;
            }
            if (route.getGlobalRouteID() == this.routeList.get(i).getGlobalRouteID()) {
                missing = false;
                break;
            }
        }
        if (missing) {
            this.routeList.add(route);
        }
    }

    /**
     * Moves a pin frame from its ripple position to its projected map position over 800 ms, and
     * fillAfter keeps it there once done. The pin image shrinks to 0.8 about its bottom centre,
     * and both ripples hide as the move begins. Both pin frames are made visible on each call,
     * whichever frame is passed.
     */
    private void animatePinsToTarget(View frame, final View pin, int currentX, int destX, int currentY, int destY) {
        this.pinHomeFrame.setVisibility(View.VISIBLE);
        this.pinWorkFrame.setVisibility(View.VISIBLE);

        TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, currentX, Animation.ABSOLUTE, destX, Animation.ABSOLUTE, currentY, Animation.ABSOLUTE, destY);
        final ScaleAnimation scale = new ScaleAnimation(1, .8f, 1, .8f, pin.getWidth() / 2, pin.getHeight());
        scale.setDuration(800);
        scale.setFillAfter(true);
        translate.setDuration(800);
        translate.setFillAfter(true);
        translate.setInterpolator(new EaseInterpolator(EaseConst.QUAD_OUT));
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pin.startAnimation(scale);
                homeRipple.setVisibility(View.INVISIBLE);
                workRipple.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        frame.setAnimation(translate);
    }

    /**
     * Mirror of animatePinsToTarget: the pin grows from 0.8 back to full size while its frame
     * moves to the ripple. At the end the ripples reappear and both temporary pin frames hide.
     */
    private void animatePinsBack(View frame, final View pin, int currentX, int destX, int currentY, int destY) {
        TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, currentX, Animation.ABSOLUTE, destX, Animation.ABSOLUTE, currentY, Animation.ABSOLUTE, destY);
        final ScaleAnimation scale = new ScaleAnimation(.8f, 1, .8f, 1, pin.getWidth() / 2, pin.getHeight());
        scale.setDuration(800);
        scale.setFillAfter(true);
        translate.setDuration(800);
        translate.setFillAfter(true);
        translate.setInterpolator(new EaseInterpolator(EaseConst.QUAD_OUT));
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pin.startAnimation(scale);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                homeRipple.setVisibility(View.VISIBLE);
                workRipple.setVisibility(View.VISIBLE);
                pinHomeFrame.setVisibility(View.INVISIBLE);
                pinWorkFrame.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        frame.setAnimation(translate);
    }

    /**
     * Each overlay is removed from the map before the lists are emptied; with empty lists nothing
     * happens.
     */
    private void clearMapOverlays() {
        for (Polyline polyline : this.polylines) {
            polyline.remove();
        }
        for (Marker marker : this.markers) {
            marker.remove();
        }
        this.polylines.clear();
        this.markers.clear();
    }

    /**
     * The progress drawable is created once and then reused, so an existing drawable on the image
     * view must be a ProgressDrawable; below Ice Cream Sandwich only the visibility changes.
     */
    private void setLoadingVisible(boolean visible) {
        ProgressDrawable drawable;
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                drawable = (ProgressDrawable) this.loading.getDrawable();
                if (drawable == null) {
                    float width = this.getContext().getResources().getDimension(R.dimen.progress_width);
                    drawable = new ProgressDrawable(Color.WHITE, width);
                    this.loading.setImageDrawable(drawable);
                }
                drawable.start();
                this.loading.setVisibility(View.VISIBLE);
            } else {
                this.loading.setVisibility(View.VISIBLE);
            }
        } else {
            this.loading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fits the camera to the commute bounds inside the map area left above the route list, then
     * fades out the address rows and any warning. The space below the map is one route cell, one
     * done cell, the adapter's total height and half the select panel. Example: 120 + 150 + 600 +
     * 400 / 2 = 1070 px, so a 1920 px screen leaves 850 px; a count of 200 gives 100 px padding.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeIndex(CountEvents.CountUpdated updated) {
        // Starts from the top of the list with the home pin image back at full scale.
        this.mLayoutManager.scrollToPosition(0);
        ViewCompat.setScaleX(this.pinHomeTempImage, 1f);
        ViewCompat.setScaleY(this.pinHomeTempImage, 1f);

        LayoutInflater inflater = LayoutInflater.from(super.getContext());
        // These cells are inflated with no parent only to measure their heights; they are never
        // added to a layout.
        View cellRoute = inflater.inflate(R.layout.cell_route, null, false);
        cellRoute.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int cellHeight = cellRoute.getMeasuredHeight();
        View cellDone = inflater.inflate(R.layout.cell_route_done, null, false);
        cellDone.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int cellDoneHeight = cellDone.getMeasuredHeight();
        int top = cellDoneHeight + (this.routeAdapter.getTotalHeight() + (this.selectTextLinear.getHeight() / 2)) + cellHeight;
        // The height argument of newLatLngBounds: the screen height minus the stacked list
        // height, so the fitted bounds only use the map area left above the route list.
        int mapHeight = DimensionUtils.getScreenHeight(this.getActivity()) - top;
        int mapWidth = DimensionUtils.getScreenWidth(this.getActivity());
        int padding = updated.count / 2;

        this.fadeView(this.homeAddressLinear, View.INVISIBLE, 200);
        this.fadeView(this.workAddressLinear, View.INVISIBLE, 200);
        if (this.warningText.getVisibility() == View.VISIBLE) {
            this.fadeView(this.warningText, View.INVISIBLE, 200);
        }
        // Cleared before the camera moves so updateOverlayPositions acts on the next camera
        // callback.
        this.tripPlansShown = false;
        this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(this.mapBoundsBuilder.build(), mapWidth, mapHeight, padding));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMapTranslated(CameraEvents.ZoomChanged zoomChanged) {
        this.updateOverlayPositions();
    }

    /**
     * After the done action any camera move leads straight to the nearby screen; before it, each
     * move re-runs the pin animation.
     */
    @Override
    public void onCameraPosition(CameraEvents.CameraMoved cameraMoved) {
        super.onCameraPosition(cameraMoved);
        if (this.doneActionTriggered) {
            EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
        } else {
            this.updateOverlayPositions();
        }
    }

    /**
     * Computes, for each place, a start at its ripple raised by 24dp and a target at its projected
     * map point. The pin is centred horizontally and its bottom sits on the point, shifted by the
     * map view's translation. Both pins animate there while the header views fade out and the
     * options and select panels show. Both places and the map must be present.
     */
    public void updateOverlayPositions() {
        if (!this.tripPlansShown) {
            int offset = DimensionUtils.dpToPxInt(24, this.getContext());
            if (this.continueRipple.getVisibility() == View.VISIBLE) {
                homeRippleLocation = new int[2];
                this.homeRipple.getLocationOnScreen(homeRippleLocation);
                workRippleLocation = new int[2];
                this.workRipple.getLocationOnScreen(workRippleLocation);
            }

            Point projHomePins = this.getMap().getProjection().toScreenLocation(this.homePlacemark.getLatLng());
            int tempHomeX = homeRippleLocation[0];
            int tempHomeY = homeRippleLocation[1] - offset;
            int tempPinHomeX = projHomePins.x - this.homeRipple.getWidth() / 2;
            // Example: a projection of (500, 800) with a 100 x 120 ripple and a map translation of
            // -50 gives a target of (450, 630); a ripple at (200, 1500) with a 48 px offset gives
            // a start of (200, 1452).
            int tempPinHomeY = projHomePins.y - this.homeRipple.getHeight() + (int) ViewCompat.getTranslationY(this.mapView);

            Point projWorkPins = this.getMap().getProjection().toScreenLocation(this.workPlacemark.getLatLng());
            int tempWorkX = workRippleLocation[0];
            int tempWorkY = workRippleLocation[1] - offset;
            int tempPinWorkX = projWorkPins.x - this.workRipple.getWidth() / 2;
            int tempPinWorkY = projWorkPins.y - this.homeRipple.getHeight() + (int) ViewCompat.getTranslationY(this.mapView);

            this.pinHomeX = tempPinHomeX;
            this.pinHomeY = tempPinHomeY;
            this.pinWorkX = tempPinWorkX;
            this.pinWorkY = tempPinWorkY;

            // Hiding continue marks the pins as moved, so later calls reuse the stored ripple
            // positions; the button is re-enabled for when showOptions shows it again.
            if (this.continueRipple.getVisibility() == View.VISIBLE) {
                this.continueRipple.setEnabled(true);
                this.continueRipple.setVisibility(View.INVISIBLE);
            }

            this.animatePinsToTarget(this.pinHomeFrame, this.pinHomeTempImage, tempHomeX, tempPinHomeX, tempHomeY, tempPinHomeY);
            this.animatePinsToTarget(this.pinWorkFrame, this.pinWorkTempImage, tempWorkX, tempPinWorkX, tempWorkY, tempPinWorkY);

            this.setLoadingVisible(false);
            this.dismissButton.setVisibility(View.INVISIBLE);
            this.fadeView(this.titleText, View.INVISIBLE, 400);
            this.fadeView(this.descriptionText, View.INVISIBLE, 400);
            this.fadeView(this.containerLinear, View.INVISIBLE, 500);
            this.fadeView(this.overmapFrame, View.INVISIBLE, 600);
            this.optionsLinear.setVisibility(View.VISIBLE);
            this.animateView(this.selectTextFrame, 400);
        }
    }

    /**
     * On the first CountReset the camera is centred on the last location and the overlays are
     * cleared; once the flag is set, onCameraPosition posts the nearby screen event for that move.
     * Without a map or location the event is posted at once, and any later CountReset posts it
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoneAction(CountEvents.CountReset reset) {
        if (this.doneActionTriggered) {
            EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
        } else {
            this.doneActionTriggered = true;
            //Center map on user location
            if (super.getMap() != null && super.getLastLocation() != null) {
                LatLng tmpLoc = new LatLng(super.getLastLocation().getLatitude(), super.getLastLocation().getLongitude());
                LatLngBounds bounds2 = new LatLngBounds(tmpLoc, tmpLoc);
                this.getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(bounds2, 0));
                this.getMap().setPadding(0, 0, 0, 0);
            } else {
                EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
            }
            //Clear overlays
            this.clearMapOverlays();
            StatsTracker.getInstance(this.getContext()).trackEvent(R.string.stats_onboarding, R.string.stats_start_using_transit);
        }
    }

    /**
     * Marks the place with its favorite type and localized name, stores it through TransitLib and
     * keeps the returned id, which setArguments later uses to remove it when the place is
     * replaced. Types other than HOME and WORK keep their existing name.
     */
    private void saveFavorite(Placemark placemark, Placemark.FavoriteType type) {
        placemark.setFavoriteType(type);
        switch (type) {
            case HOME:
                placemark.setFavoriteName(getString(R.string.home));
                break;
            case WORK:
                placemark.setFavoriteName(getString(R.string.work));
                break;
        }
        Context context = super.getContext();
        placemark.setId(TransitLib.getInstance(context).selectPlacemark(placemark));
        String locationName = TransitLib.getInstance(context).getLocationTypeName(type.ordinal());
        StatsTracker.getInstance(context).trackEvent(R.string.stats_search, R.string.stats_save_location, locationName);

    }
}
