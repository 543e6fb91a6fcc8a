/*
 * Base screen for a single transit service. It shows a coloured header with the service's icon and
 * labels, an alert button, and a tab strip of directions over a map. onViewCreated reads the
 * service, stop and all-routes flag from the fragment arguments, and a subclass then calls
 * setupHeader to fill the header and the tabs from that service. Selecting a tab switches a
 * route's direction and cancels marker animations. animateMarker slides map markers using one
 * Handler per marker, and those handlers are also cancelled in onStop.
 */
package com.calvalio.CTPM.screen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.ui.span.PagerSlidingTabStrip;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.RouteCellStyler;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseItinerariesScreen extends BaseMapScreen implements PagerSlidingTabStrip.OnTabSelectedListener {
    @BindView(R.id.header_container) protected View headerContainer;
    @BindView(R.id.route_image_left) protected ImageView imageLeft;
    @BindView(R.id.route_number) protected TextView shortName;
    @BindView(R.id.route_image_right) protected ImageView imageRight;
    @BindView(R.id.route_branch) protected TextView branch;
    @BindView(R.id.severe_alert) protected ImageView severeAlert;
    @BindView(R.id.vehicle_warning) protected View vehicleWarningView;
    @BindView(R.id.tabStrip) protected PagerSlidingTabStrip tabStrip;
    /**
     * The service whose header and directions are shown; setupHeader and updateTabs need it to be
     * non-null before they run.
     */
    private NearbyService service;
    /**
     * Stop passed in the arguments; when present the tab strip shows a single tab for that stop
     * instead of one per direction.
     */
    private Stop stop;
    private boolean allRoute;
    /**
     * Keyed by marker so that a new animation for the same marker can cancel that marker's pending
     * frames before starting.
     */
    private Map<com.google.android.gms.maps.model.Marker, Handler> markerHandlers = new HashMap<>();

    public BaseItinerariesScreen(int layout) {
        super(layout);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shortName.setTypeface(FontUtility.getTypeface(view.getContext()));
        branch.setTypeface(FontUtility.getTypeface(view.getContext()));

        Bundle args = super.getArguments();
        if (args != null) {
            // The toolbar tint is skipped when the text colour is -1, so the toolbar keeps its
            // default icon colours in that case.
            if (args.containsKey("service")) {
                this.service = (NearbyService) args.getSerializable("service");
                if (this.service != null && this.service.getTextColor() != -1) {
                    super.tintToolbarIcons(ButterKnife.findById(view, R.id.toolbar), this.service.getTextColor());
                }
            }

            // The stop is reset to null when the key is absent, so a recreated view never keeps a
            // stop from earlier arguments.
            if (args.containsKey("stop")) {
                this.stop = (Stop) args.getSerializable("stop");
            } else {
                this.stop = null;
            }

            this.allRoute = args.getBoolean("allRoute", false);
        }

        // Set margin of route icon.
        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageLeft.getLayoutParams();
        // The layout params object is changed in place, so the zero margin takes effect at the
        // next layout pass without calling setLayoutParams.
        imageParams.leftMargin = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Puts the map container back at vertical offset 0 on every resume. Before Honeycomb there
        // is no setTranslationY, so a zero-length TranslateAnimation with fillAfter holds the view
        // at offset 0 instead.
        final View mapContainer = super.getActivity().findViewById(R.id.map);
        if (mapContainer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mapContainer.setTranslationY(0);
            } else {
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
                anim.setDuration(0);
                anim.setFillAfter(true);
                mapContainer.startAnimation(anim);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing every pending callback stops animation frames from moving markers after the
        // screen stops; clearing the map makes later animations create fresh handlers.
        for (Handler handler : this.markerHandlers.values()) {
            handler.removeCallbacksAndMessages(null);
        }
        this.markerHandlers.clear();
    }

    @Override
    public int getStatusBarColor() {
        // Uses the service's action row colour when a service is set, otherwise the parent's
        // status bar colour.
        return service != null ? this.service.getActionRowColor() : super.getStatusBarColor();
    }

    public void setupHeader(boolean hasMarkerLabel) {
        setupHeader(hasMarkerLabel, null);
    }

    public void setupHeader(final boolean hasMarkerLabel, final String directionName) {
        // Left-aligns the route name container when its natural width is wider than the screen
        // width minus 170 dp. For example, at density 2.0 on a 1080 px wide screen the limit is
        // 1080 - 340 = 740 px. Any wider text is moved to the left edge with a 40 dp margin,
        // otherwise the layout's own gravity is kept.
        final Loader.OnLoadCompleteListener<Bitmap> onBitmapLoadListener = new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                final android.support.v4.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    View textCont = headerContainer.findViewById(R.id.route_name_container);
                    // WRAP_CONTENT for both arguments gives the natural width of the text.
                    textCont.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int maxWidth = (int) (activity.getWindowManager().getDefaultDisplay().getWidth() - 170 * getResources().getDisplayMetrics().density);
                    if (textCont.getMeasuredWidth() > maxWidth) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textCont.getLayoutParams();
                        params.gravity = Gravity.LEFT;
                        params.leftMargin = (int) DimensionUtils.dpToPx(40.0f, getResources());
                    }
                }
            }
        };

        // Routes get their labels and images from RouteCellStyler. Uber and other simple items
        // show only a logo tinted with the text colour, and their number, branch and right image
        // are hidden.
        if (service instanceof NearbyRoute) {
            RouteCellStyler.setRouteLabels(shortName, branch, (NearbyRoute) service);
            RouteCellStyler.setRouteImages(imageLeft, imageRight, shortName, (NearbyRoute) service, onBitmapLoadListener);
        } else if (service instanceof NearbyUber) {
            imageLeft.setImageResource(R.drawable.uber_logo);
            imageLeft.setColorFilter(((NearbyUber) service).getTextColor(), PorterDuff.Mode.SRC_ATOP);
            shortName.setVisibility(View.GONE);
            imageRight.setVisibility(View.GONE);
            branch.setVisibility(View.GONE);
        } else if (service instanceof NearbySimpleItems) {
            RouteImageUtility.loadImageInto(getContext(), ((NearbySimpleItems) service).getLogoImageName(), RouteImageUtility.RouteImageType.PUSH_ICON, imageLeft);
            imageLeft.setColorFilter(((NearbySimpleItems) service).getTextColor(), PorterDuff.Mode.SRC_ATOP);
            shortName.setVisibility(View.GONE);
            imageRight.setVisibility(View.GONE);
            branch.setVisibility(View.GONE);
        }
        // Runs the width check once straight away with null arguments; the listener itself ignores
        // both parameters.
        onBitmapLoadListener.onLoadComplete(null, null);

        // Dereferences the service without a null check, so a service must already be set when
        // setupHeader is called.
        headerContainer.setBackgroundColor(service.getColor());

        final boolean shouldShowAlert = service.shouldShowAlertIcon();
        severeAlert.setVisibility(shouldShowAlert ? View.VISIBLE : View.GONE);
        severeAlert.setColorFilter(service.getTextColor());
        severeAlert.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The click hands the service and the all-routes flag to another screen by posting
                // a layout id on the EventBus. A route that supports live data opens screen_topics
                // and any other route opens screen_alert. Every non-route service opens
                // screen_topics.
                final Bundle bundle = new Bundle();
                bundle.putSerializable("service", service);
                bundle.putBoolean("fromAllRoute", allRoute);

                if (service instanceof NearbyRoute) {
                    if (((NearbyRoute) service).isSupportLive()) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, bundle));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_alert, bundle));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, bundle));
                }
            }

        });

        // Tabs are built last, after the header colours and labels are in place.
        updateTabs(hasMarkerLabel, directionName);
    }

    public void setShortName(int stringId) {
        shortName.setText(stringId);
        // setTextAppearance also applies the style's text colour, so white is set after it. The
        // name container is then left-aligned and vertically centred with a 40 dp margin.
        shortName.setTextAppearance(super.getActivity(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        shortName.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerContainer.findViewById(R.id.route_name_container).getLayoutParams();
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        params.leftMargin = (int) DimensionUtils.dpToPx(40.0f, super.getResources());
    }

    @Override
    public void onTabSelected(int toPosition) {
        if (service instanceof NearbyRoute) {
            ((NearbyRoute) service).changeDirection(toPosition);
            // The changed service is written back into the fragment arguments, so a recreated
            // fragment reads the chosen direction in onViewCreated.
            super.getArguments().putSerializable("service", service);
            // Passing null for the short name updates only the branch label for the new direction.
            RouteCellStyler.setRouteLabels(null, branch, (NearbyRoute) service);

            // Cancel all running marker animations.
            for (Handler handler : this.markerHandlers.values()) {
                handler.removeCallbacksAndMessages(null);
            }
            this.markerHandlers.clear();
        }
    }

    private void updateTabs(boolean hasMarkerLabel, String directionName) {
        // Services without directions get no tab strip at all.
        if (!(service instanceof NearbyService.DirectionedService)) {
            tabStrip.setVisibility(View.GONE);
        } else {
            final NearbyService.DirectionedService direction = (NearbyService.DirectionedService) service;

            // The strip is styled from the service's colours and emptied before tabs are added, so
            // calling setupHeader again does not duplicate tabs.
            tabStrip.setBackgroundResource(0);
            tabStrip.setIndicatorColor(service.getActionRowColor());
            tabStrip.setTextColor(service.getTextColor());
            tabStrip.setDividerColor(service.getTopGlossColor());
            tabStrip.setUnderlineColor(service.getActionRowColor());
            tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium));
            tabStrip.removeAllTabs();

            // Tab selection callbacks reach onTabSelected only when the caller asked for marker
            // labels.
            if (hasMarkerLabel) {
                tabStrip.setOnPageChangeListener(this);
            }

            String directionTitle;
            SpannableString spannableDirectionTitle;

            // Riding mode shows one tab for the given direction name, or for the current
            // direction's headsign when the name is empty, styled bold and large along its whole
            // length.
            if (this instanceof RidingModeScreen) {
                if (!NumberFormatUtils.isEmpty(directionName)) {
                    directionTitle = directionName;
                } else {
                    directionTitle = direction.getCurrentDirection().getHeadsign();
                }
                spannableDirectionTitle = new SpannableString(directionTitle);
                spannableDirectionTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, directionTitle.length(), 0);
                spannableDirectionTitle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.content_big)), 0, directionTitle.length(), 0);
                tabStrip.addTab(spannableDirectionTitle);
                tabStrip.setCurrentItem(0); // has only 1 tab.
            } else {
                Stop stop = this.stop;
                if (stop == null) {
                    // Without a stop there is one tab per direction. Bold and the large size cover
                    // only the headsign, so a stop name on the second line stays plain. For
                    // example, a headsign "North" with stop "Elm" becomes "North\nElm" with both
                    // spans over characters 0 to 5. ItineraryScreen never adds the stop line.
                    for (RouteDirection routeDirection : direction.getDirections()) {
                        String html = routeDirection.getHeadsign();
                        if (!(this instanceof ItineraryScreen) && routeDirection.getStop() != null) {
                            html += "\n" + routeDirection.getStop().getName();
                        }
                        spannableDirectionTitle = new SpannableString(html);

                        spannableDirectionTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, routeDirection.getHeadsign().length(), 0);
                        spannableDirectionTitle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.content_big)), 0,
                                routeDirection.getHeadsign().length(), 0);
                        tabStrip.addTab(spannableDirectionTitle);
                    }
                } else {
                    // With a stop there is a single tab: the direction name, or the current
                    // headsign, with the stop's name on a second line except in ItineraryScreen.
                    if (!NumberFormatUtils.isEmpty(directionName)) {
                        directionTitle = directionName;
                    } else {
                        directionTitle = direction.getCurrentDirection().getHeadsign();
                    }

                    String finalHtml = directionTitle;
                    if (!(this instanceof ItineraryScreen)) {
                        finalHtml = directionTitle + "\n" + stop.getName();
                    }

                    spannableDirectionTitle = new SpannableString(finalHtml);
                    spannableDirectionTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, directionTitle.length(), 0);
                    spannableDirectionTitle.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.content_big)), 0,
                            directionTitle.length(), 0);
                    tabStrip.addTab(spannableDirectionTitle);
                }
                // Selects the tab at the current direction's index, which lines up with the
                // per-direction tabs built in the loop above.
                tabStrip.setCurrentItem(direction.getCurrentDirectionIndex());
            }
        }
    }

    /**
     * Moves the marker in a straight line from its current position to the target over about 1000
     * ms, redrawing every 16 ms. For example, 500 ms after the start t is 0.5 and the marker sits
     * at the midpoint. When the loop ends the marker is hidden if hideMarker is set. Null
     * arguments are ignored.
     */
    protected void animateMarker(final com.google.android.gms.maps.model.Marker marker, final LatLng target, final boolean hideMarker) {
        if (marker == null || target == null) return;

        final Handler handler;
        // Reusing the marker's handler and removing its callbacks stops any earlier animation of
        // the same marker, so two loops never fight over its position.
        if (this.markerHandlers.containsKey(marker)) {
            handler = this.markerHandlers.get(marker);
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler();
            this.markerHandlers.put(marker, handler);
        }

        final long start = SystemClock.uptimeMillis();
        final LatLng startLat = marker.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        // A marker with no current position cannot be interpolated, so it jumps straight to the
        // target.
        if (startLat != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;

                    float t = interpolator.getInterpolation((float) elapsed / 1000);
                    double lng = t * target.longitude + (1 - t) * startLat.longitude;
                    double lat = t * target.latitude + (1 - t) * startLat.latitude;
                    marker.setPosition(new LatLng(lat, lng));

                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else if (hideMarker) {
                        marker.setVisible(false);
                    }
                }
            });
        } else {
            marker.setPosition(target);
        }
    }

    public PagerSlidingTabStrip getTabStrip() {
        return tabStrip;
    }

    public View getVehicleWarningView() {
        return vehicleWarningView;
    }

    public NearbyService getService() {
        return service;
    }

    public void setService(NearbyService service) {
        // Status bar colour and toolbar tint are updated only when the view exists; before that,
        // onViewCreated and getStatusBarColor pick up the new service. The status bar colour can
        // only be set from Lollipop on.
        this.service = service;
        if (super.getView() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.getActivity().getWindow().setStatusBarColor(getStatusBarColor());
            }
            if (null != this.service && this.service.getTextColor() != -1) {
                super.tintToolbarIcons(ButterKnife.findById(super.getView(), R.id.toolbar), this.service.getTextColor());
            }
        }
    }

    public NearbyRoute getRoute() {
        // Returns null for any service that is not a route.
        return getService() instanceof NearbyRoute ? (NearbyRoute) getService() : null;
    }

    public Stop getStop2() {
        return this.stop;
    }

    public boolean isAllRoute() {
        return this.allRoute;
    }
}
