/*
 * Presents a nearby route row: bindRoute runs the shared bind, then hands the route to every
 * long-lived listener and updates button visibility and tint, the alert badge, the direction pager
 * and the route labels. The button listeners, menu toggle and page listener are created once per
 * presenter and only given a new item on each bind, so setupButtonListeners is meant to run once
 * before binding; each further call attaches and stores another set. Swiping the pager changes the
 * route's current direction and refreshes the dots, branch label and accessibility text. Button
 * clicks post EventBus events that open other screens or select the route, and record stats.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.DirectionAdapter;
import com.calvalio.CTPM.adapter.animations.CellAnimations;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.TextBadgeDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.RouteAlertDialogs;
import com.calvalio.CTPM.util.RouteCellStyler;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NearbyRoutePresenter extends NearbyCellPresenter<NearbyRoute, RouteCellHolder> {

    /**
     * Filled by setupButtonListeners; bindRoute points each entry at the current route.
     */
    private List<ClickableCell<NearbyRoute>>                  clickListeners   = new ArrayList<>();
    /**
     * Created from this presenter, so its clicks act on this presenter's service.
     */
    private NearbyCellPresenter<NearbyRoute, RouteCellHolder>.MenuToggleListener<NearbyRoute> menuToggleListener = new MenuToggleListener<>();
    /**
     * Built on the first bind from that route and its menu flag, then reused; later routes reach
     * it through setupPager's setService call.
     */
    private DirectionAdapter<NearbyRoute>                     directionAdapter;
    /**
     * One instance is passed to setupPager on every bind; bindRoute replaces its route.
     */
    private DirectionPageListener                             directionListener = new DirectionPageListener();

    public NearbyRoutePresenter(RouteCellHolder holder) {
        super(holder);
    }

    /**
     * showPaginationHint is passed on to setupPager, so it selects the first page and shows the
     * pagination hint.
     */
    public void bindRoute(NearbyRoute route, NearbyService nextService, boolean showGoButton, boolean showPaginationHint) {
        // Runs first so service is set before updateAlertButton, the pager and the labels read it.
        super.bind(route, nextService);
        for (ClickableCell<NearbyRoute> listener : clickListeners) {
            listener.setItem(route);
        }
        menuToggleListener.setItem(route);
        directionListener.setRoute(route);
        if (showGoButton) {
            holder.routeGoButton.setVisibility(View.VISIBLE);
        } else {
            holder.routeGoButton.setVisibility(View.GONE);
        }
        updateAlertButton();

        updateDirectionPager(showPaginationHint);

        // Each button is tinted with the route's text colour, the go button included even while
        // hidden.
        tintButtons(route.getTextColor(), holder.routeAlertButton, holder.routeScheduleButton, holder.routeMapButton,
            holder.routeFavButton, holder.routeGoButton);

        RouteCellStyler.setRouteLabels(holder.shortName, holder.branch, route);
        RouteCellStyler.setRouteImages(holder.imageLeft, holder.imageRight, holder.shortName, route, null);
    }

    private void updateAlertButton() {
        // The solid marker shows only for warning alerts without downtime alerts: if warning and
        // downtime are both true, it is hidden.
        boolean solidAlert = service.isWarningAlerts() && !service.isDowntimeAlerts();

        // The alert button's image must be a TextBadgeDrawable, or the cast throws.
        TextBadgeDrawable drawable = (TextBadgeDrawable) holder.routeAlertButton.getDrawable();

        drawable.setColors(service.getTextColor(), service.getActionRowColor());
        // A count of 3 shows "3"; zero or less clears the badge text.
        if (service.getAlertsCount() > 0) {
            drawable.setText(service.getAlertsCount() + "");
        } else {
            drawable.setText(null);
        }

        // The badge is still updated when the button is hidden because the route does not support
        // alerts.
        holder.routeAlertButton.setVisibility(service.isSupportAlerts() ? View.VISIBLE : View.GONE);
        holder.severeAlert.setVisibility(solidAlert ? View.VISIBLE : View.GONE);
        holder.severeAlert.setColorFilter(service.getTextColor());
    }

    private void updateDirectionPager(boolean showPaginationHint) {
        if (directionAdapter == null) {
            directionAdapter = new DirectionAdapter<>(service, service.isOpenMenu());
        }
        setupPager(showPaginationHint, directionAdapter, menuToggleListener, directionListener);
    }

    @Override
    protected void updateContentDescription() {
        // Without a current direction nothing is set, and the pager keeps its previous
        // description.
        if (service.getCurrentDirection() != null) {
            String contentDescription = service.getNavigationName() + " " + service.getLongName() + ", ";
            String directionName = service.getCurrentDirection().getHeadsign();
            String realTime = service.getCurrentDirection().getMinutes();
            String at_stop = "";
            // The stop phrase is added only when the direction has a stop; otherwise it stays
            // empty.
            if (service.getCurrentDirection().getStop() != null) {
                at_stop = holder.getContext().getString(R.string.at_stop, service.getCurrentDirection().getStop().getName());
            }

            // Result: navigation name, long name and a comma, then the formatted headsign and
            // minutes, then the optional stop phrase.
            contentDescription += holder.getContext().getString(R.string.nearby_accessibility_description, directionName, realTime) + at_stop;

            holder.pager.setContentDescription(contentDescription);
        }
    }

    public void setupButtonListeners() {
        // One Bundle is shared by the alerts, map and schedule listeners; each click overwrites
        // its "service" entry before posting it.
        final Bundle args = new Bundle();
        ClickableCell<NearbyRoute> alertsListener = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                args.putSerializable("service", getItem());
                // Routes that support live data open the topics screen, others the alert screen;
                // both carry the same bundle.
                if (getItem().isSupportLive()) {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, args));
                } else {
                    EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_alert, args));
                }
                trackStats(R.string.stats_nearby_service_alerts_view);
            }
        };

        ClickableCell<NearbyRoute> favoriteListener = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                // Prompts only when the route is about to become a favourite: a subscribe dialog
                // if it supports alerts and its subscription type is NEVER, otherwise the one-time
                // favourites hint.
                if (!getItem().isFavorite()) {
                    boolean hasFetchedAlerts = getItem().isSupportAlerts();

                    if (hasFetchedAlerts && ServiceAlertLoader.getSubscriptionType(getItem()) == NearbyRoute.AlertSubscriptionType.NEVER) {
                        showAlertSubscribeDialog();
                    } else {
                        showFirstTimeHint(AppConstants.FAVORITES_HINT_SHOWN, R.string.alert_favorites_message);
                    }
                }
                // The flag is toggled after the prompt, so adding and removing share the icon
                // update and tracking below.
                boolean isFavorite = !getItem().isFavorite();
                getItem().setFavorite(isFavorite);
                CellAnimations.updateFavoriteIcon(holder.favorite, getItem());
                StatsTracker.getInstance(holder.getContext()).trackNearbyFavorite(getItem(), getItem().getMode());
                // 0 records the service only, with no named event.
                trackStats(0);
            }
        };

        ClickableCell<NearbyRoute> mapListener = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                args.putSerializable("service", getItem());
                EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_map, args));
                trackStats(R.string.stats_nearby_map_view);
            }
        };

        ClickableCell<NearbyRoute> scheduleListener = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                args.putSerializable("service", getItem());
                EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_schedule, args));
                trackStats(R.string.stats_nearby_schedule_view);
            }
        };

        ClickableCell<NearbyRoute> goListener = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                // Selecting a route to ride records no stats.
                EventBus.getDefault().post(new RidingEvents.RouteSelection(getItem()));
            }
        };

        holder.routeAlertButton.setOnClickListener(alertsListener);
        holder.routeFavButton.setOnClickListener(favoriteListener);
        holder.routeMapButton.setOnClickListener(mapListener);
        holder.routeScheduleButton.setOnClickListener(scheduleListener);
        holder.routeGoButton.setOnClickListener(goListener);

        // Kept so bindRoute can give each listener the row's current route.
        clickListeners.add(alertsListener);
        clickListeners.add(favoriteListener);
        clickListeners.add(mapListener);
        clickListeners.add(scheduleListener);
        clickListeners.add(goListener);
    }

    @Override
    protected void trackStats(int id) {
        // Zero skips the event, but the service is still recorded; the second tracker is a
        // different class with the same simple name, hence the full name.
        if (id != 0) {
            StatsTracker.getInstance(holder.getContext()).trackEvent(R.string.stats_nearby, id);
        }
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(holder.getContext()).trackService(service);
    }

    private void showAlertSubscribeDialog() {
        // Uses the presenter's service, which bindRoute has set to the same route the listener
        // holds.
        RouteAlertDialogs.showSubscriptionDialog(holder.getContext(), service, null, R.string.ask_service_alert, R.menu.alert_subscribe_or_not);

    }

    /**
     * setupPager attaches this only after it has set pages from code, so it reacts to later page
     * changes such as swipes.
     */
    private class DirectionPageListener implements ViewPager.OnPageChangeListener {
        private NearbyRoute route;

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // route is null until the first bindRoute; selections before then are ignored.
            if (route != null) {
                EventBus.getDefault().post(new StateEvents.ResetEvent());
                // The direction changes before the dots are redrawn, so they read the new index
                // and count.
                route.changeDirection(position);
                holder.paginationDrawable.update(route.getDirections().size(), route.getCurrentDirectionIndex(), route.getTextColor());
                // With the menu closed, the dots fade in and out over 1000 ms to show the change;
                // with it open, they are left as they are.
                if (!route.isOpenMenu()) {
                    AnimationUtils2.fadeInAndOut(holder.pagination, 1000L);
                }
                updateContentDescription();
                // The focus event makes accessibility services announce the new description.
                holder.pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                // A null first argument refreshes the branch label without touching the short
                // name.
                RouteCellStyler.setRouteLabels(null, holder.branch, route);
                StatsTracker.getInstance(holder.getContext()).trackEvent(R.string.stats_nearby,
                    R.string.stats_nearby_switch_direction);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        public void setRoute(NearbyRoute route) {
            this.route = route;
        }
    }
}
