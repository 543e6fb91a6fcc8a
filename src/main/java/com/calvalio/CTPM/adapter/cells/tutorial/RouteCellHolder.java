/*
 * Shows one route row: its number or short name, long name, colours, an optional left image, a
 * favourite toggle and an alert subscription button. bindRoute stores the context and route that
 * both click listeners and the update methods read, so it must run before a tap is handled. A null
 * route changes nothing, and the holder keeps whatever it showed before. Toggling favourite flips
 * the flag on the route, records it with StatsTracker and refreshes the buttons. The schedule
 * button opens a subscription dialog whose change callback refreshes its icon, and that button is
 * shown only while the route is a favourite.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.ui.RippleView;
import com.calvalio.CTPM.ui.drawables.RouteBackgroundDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.RouteAlertDialogs;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.StatsTracker;

public class RouteCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.route_number)
    protected TextView routeNumber;
    @BindView(R.id.route_branch)
    protected TextView routeBranch;
    @BindView(R.id.route_fav_button)
    protected ImageView routeFavButton;
    @BindView(R.id.route_schedule_button)
    protected ImageView routeScheduleButton;
    @BindView(R.id.route_fav_ripple)
    protected RippleView routeFavRipple;
    @BindView(R.id.route_schedule_ripple)
    protected RippleView routeScheduleRipple;
    @BindView(R.id.route_image_left)
    protected ImageView routeImageLeft;
    @BindView(R.id.colored_linear)
    protected LinearLayout coloredLinear;

    /**
     * Both fields stay null until the first bindRoute with a non-null route; the listeners read
     * them at tap time.
     */
    private Context context;
    private NearbyRoute route;

    /**
     * This runs on every bind. Because the listeners read the route and context fields when
     * tapped, they always act on the route bound last.
     */
    public void initListeners() {
        routeFavRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView r) {
                // The flag is flipped on the bound route object before tracking, so the tracker
                // receives the route with its new value.
                route.setFavorite(!route.isFavorite());
                StatsTracker.getInstance(itemView.getContext()).trackNearbyFavorite(route, route.getMode());
                updateFavoriteState();
            }
        });
        routeScheduleRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView r) {
                RouteAlertDialogs.showSubscriptionDialog(context, route, new TransitLib.SubscriptionListener() {
                    @Override
                    public void onSubscriptionChanged(int id, boolean enabled) {
                        updateScheduleButton();
                    }
                }, R.string.ask_service_alert, R.menu.alert_update);
            }
        });
    }

    /**
     * The typeface is applied here and again on every bind.
     */
    public RouteCellHolder(final View cell) {
        super(cell);
        ButterKnife.bind(this, cell);
        routeNumber.setTypeface(FontUtility.getTypeface(cell.getContext()));
    }

    public void bindRoute(Context context, NearbyRoute route) {
        if (route != null) {
            this.context = context;
            this.route = route;
            initListeners();

            RouteBackgroundDrawable background;

            // A recycled row reuses its drawable. Only a row without one gets a new drawable, with
            // 3 dp corners and a 1 dp border in a fixed colour. In either case setService then
            // points it at the current route.
            if (coloredLinear.getBackground() instanceof RouteBackgroundDrawable) {
                background = (RouteBackgroundDrawable) coloredLinear.getBackground();
            } else {
                background = new RouteBackgroundDrawable(context);
                background.setCornerRadius(DimensionUtils.dpToPx(3.0F, context));
                background.setBorder(0xFF353632, (int) DimensionUtils.dpToPx(1.0F, context));
                ViewCompat.setBackground(coloredLinear, background);
            }
            background.setService(route);

            // The global route id is shown first. bindRouteImage replaces it with the short name
            // when that name is non-empty; an empty short name leaves the id digits in place.
            routeNumber.setText(String.valueOf(route.getGlobalRouteID()));
            routeNumber.setTypeface(FontUtility.getTypeface(this.context));
            routeBranch.setText(route.getLongName());
            routeNumber.setTextColor(route.getTextColor());
            routeBranch.setTextColor(route.getTextColor());

            updateFavoriteState();
            updateScheduleButton();
            bindRouteImage(routeImageLeft, routeNumber, route);
        }
    }

    /**
     * Both states tint the icon with the route's text colour. A favourite is fully opaque and
     * shows the schedule ripple; otherwise alpha is 0.5 and the ripple is GONE, so it takes no
     * space.
     */
    private void updateFavoriteState() {
        if (route.isFavorite()) {
            routeFavButton.invalidate();
            routeFavButton.setColorFilter(route.getTextColor());
            ViewCompat.setAlpha(routeFavButton, 1f);

            routeScheduleRipple.setVisibility(View.VISIBLE);
        } else {
            routeFavButton.invalidate();
            routeFavButton.setColorFilter(route.getTextColor());
            ViewCompat.setAlpha(routeFavButton, 0.5f);

            routeScheduleRipple.setVisibility(View.GONE);
        }
    }

    private void updateScheduleButton() {
        // The subscription type is read in a posted runnable, so it happens after the current work
        // on the UI thread, such as the dialog callback, has returned. ALL_TIME and COMMUTE_HOURS
        // give full opacity and any other type gives half. equals is called on the returned value,
        // so it must not be null.
        routeScheduleButton.post(new Runnable() {
            @Override
            public void run() {
                NearbyRoute.AlertSubscriptionType monitoringType = ServiceAlertLoader.getSubscriptionType(route);
                if (monitoringType.equals(NearbyRoute.AlertSubscriptionType.ALL_TIME) || monitoringType.equals(NearbyRoute.AlertSubscriptionType.COMMUTE_HOURS)) {
                    routeScheduleButton.invalidate();
                    routeScheduleButton.setColorFilter(route.getTextColor());
                    ViewCompat.setAlpha(routeScheduleButton, 1f);
                } else {
                    routeScheduleButton.invalidate();
                    routeScheduleButton.setColorFilter(route.getTextColor());
                    ViewCompat.setAlpha(routeScheduleButton, 0.5f);
                }
            }
        });
    }

    /**
     * The previous bitmap is cleared before loading, so a recycled row does not show the last
     * route's image while the new one arrives. A route with no left image hides the view with
     * GONE.
     */
    private void bindRouteImage(final ImageView imageView, final TextView routeNumber, final NearbyRoute route) {
        if (route.getImageLeft() != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.VISIBLE);
            imageView.setColorFilter(route.getTextColor());

            RouteImageUtility.loadNearbyRouteImage(imageView.getContext(), route,
                    imageView, routeNumber, true, null);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // A non-empty short name takes the place of the id set in bindRoute; getShortName must not
        // return null here.
        if (route.getShortName().length() > 0) {
            routeNumber.setText(route.getShortName());
        }

        // The image and the number are both excluded from accessibility services.
        ViewCompat.setImportantForAccessibility(imageView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewCompat.setImportantForAccessibility(routeNumber, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
