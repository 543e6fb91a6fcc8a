/*
 * Shows a NearbyUber entry as a cell whose pager steps through its directions, together with
 * request, learn-more and favorite buttons. createClickListeners builds the three button listeners
 * and stores them in a list, and bind passes the bound item to each of them. That list is filled
 * only by createClickListeners, so the buttons get no item unless it runs before bind. bind also
 * sets the item on the menu-toggle and page listeners, then tints the buttons and refreshes the
 * logo, the request text and the directions pager. Swiping selects a product, saves its id in
 * shared preferences and refreshes the pagination, the accessibility text and the request text.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.DirectionAdapter;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.adapter.animations.CellAnimations;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.ui.PageFadeTransformer;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.UberUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UberCell extends NearbyCellPresenter<NearbyUber, UberCellHolder> {
    /**
     * Keeps the three button listeners so that each bind can hand all of them the new item.
     */
    private List<ClickableCell> clickListeners = new ArrayList<>();
    private NearbyCellPresenter.MenuToggleListener selectionListener = new MenuToggleListener<>();
    private UberPageListener pageListener = new UberPageListener();
    /**
     * Created with the first bound service and reused on every later bind.
     */
    private DirectionAdapter directionAdapter;

    public UberCell(UberCellHolder holder) {
        super(holder);

        // The logo's parent view is passed to the page transformer, just as in the sharing system
        // cell.
        holder.pager.setPageTransformer(false, new PageFadeTransformer((View) holder.uberLogo.getParent()));
    }

    @Override
    protected void updateContentDescription() {
        // The description is built only when there is a current direction, from its headsign (used
        // as the product name) and its minutes; otherwise the previous description stays.
        if(service.getCurrentDirection() != null) {
            String productName = service.getCurrentDirection().getHeadsign();
            String minutes = service.getCurrentDirection().getMinutes();
            
            holder.pager.setContentDescription("Uber, " + holder.getContext().getString(R.string.nearby_accessibility_description, productName, minutes));
        }
    }

    public void bind(NearbyUber service, NearbyService nextService) {
        super.bind(service, nextService);

        for(ClickableCell listener: clickListeners) {
            listener.setItem(service);
        }
        
        selectionListener.setItem(service);
        pageListener.setUber(service);
        
        service.setCurrentDirectionIndex(service.getCurrentDirectionIndex());

        // The learn-more and favorite buttons take the service's text colour.
        tintButtons(service.getTextColor(), holder.whatIsUberButton, holder.routeFavButton);
        updateLogo();
        updateRequestText();
        updateDirections();
        
        // When the Uber app is installed, the button names the current product; otherwise it shows
        // the free-ride text.
        if (UberUtils.isUberInstalled(holder.getContext())) {
            
            if(this.service.getCurrentDirection() != null) {
                holder.routeUberTextView.setText(holder.getContext().getString(R.string.request_uber,
                        this.service.getCurrentDirection().getHeadsign()));
            }
        } else {
            holder.routeUberTextView.setText(R.string.get_a_free_ride);
        }

        SharedPreferences prefs = holder.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        // The request count defaults to 0; at 2 or more, the learn-more button is hidden.
        int requestCount = prefs.getInt("uber_request_count", 0);

        if (requestCount >= 2) {
            holder.whatIsUberButton.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateDirections() {

        if(directionAdapter == null) {
            directionAdapter = new DirectionAdapter<>(service, service.isOpenMenu());
        }
        
        setupPager(false, directionAdapter, selectionListener, pageListener);
        
        // The spinner logic runs only on Ice Cream Sandwich or later. An empty directions list
        // shows a spinning loader; once directions arrive, the loader is stopped and hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressDrawable dataLoader;

            dataLoader = (ProgressDrawable)holder.uberLoading.getDrawable();
            
            if(service.getDirections().size() == 0) {
                if(dataLoader == null) {
                    float strokeWidth = holder.getContext().getResources().getDimension(R.dimen.progress_width);
                    dataLoader = new ProgressDrawable(Color.WHITE, strokeWidth);
                    holder.uberLoading.setImageDrawable(dataLoader);
                }

                dataLoader.start();
                holder.uberLoading.setVisibility(View.VISIBLE);
            } else {
                if(dataLoader != null) {
                    dataLoader.stop();
                }
                holder.uberLoading.setVisibility(View.GONE);
            }
        }
    }

    public void createClickListeners() {

        Bundle b = new Bundle();

        ClickableCell<NearbyUber> routeClick =  new ClickableCell<NearbyUber>() {
            @Override
            public void onClick(View view) {
                // Only the stats label depends on whether the app is installed; requestUber runs
                // in both cases.
                if(UberUtils.isUberInstalled(holder.getContext())) {
                    trackStats(R.string.stats_sharing_request_uber);
                } else {
                    trackStats(R.string.stats_sharing_uber_get_a_free_ride);
                }
                
                requestUber(getItem());
            }
        };

        ClickableCell<NearbyUber> learnMoreClick = new ClickableCell<NearbyUber>() {
            @Override
            public void onClick(View view) {
                trackStats(R.string.stats_service_learn_more);

                String url;
                // The learn-more page gets the user's coordinates appended when a location is
                // known. It opens through a webview-screen event with a null title.
                Placemark placemark = ((TransitActivity) holder.getContext()).getUserLocation();

                if (placemark != null) {
                    url = "https://promo.example/banners/uber?lat=" + placemark.getLatitude() + "&lng=" + placemark.getLongitude();
                } else {
                    url = "http://promo.example/banners/uber";
                }

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("title", null);
                EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
            }
        };

        ClickableCell<NearbyUber> favoriteClick = new ClickableCell<NearbyUber>() {
            @Override
            public void onClick(View view) {
                // Shows the first-time hint, flips the favorite state, animates the icon and logs
                // the event under "uber".
                showFirstTimeHint(AppConstants.UBER_FAVORITE_ALERT, R.string.alert_favorites_uber_message);

                boolean newFavoriteState = !getItem().isFavorite();
                getItem().setFavorite(newFavoriteState);
                CellAnimations.updateFavoriteIcon(holder.favorite, getItem());

                StatsTracker.getInstance(holder.getContext()).trackNearbyFavorite(getItem(), "uber");
            }
        };

        holder.routeUberTextView.setOnClickListener(routeClick);
        holder.whatIsUberButton.setOnClickListener(learnMoreClick);
        holder.routeFavButton.setOnClickListener(favoriteClick);
        
        clickListeners.add(routeClick);
        clickListeners.add(learnMoreClick);
        clickListeners.add(favoriteClick);
    }

    /**
     * An actionType of 0 skips the sharing event, but the service is still recorded with the model
     * stats tracker in every case.
     */
    @Override
    protected void trackStats(int actionType) {

        if(actionType != 0) {
            StatsTracker.getInstance(holder.getContext()).trackEvent(R.string.stats_sharing, actionType, "Uber");
        }
        
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(holder.getContext()).trackService(service);
    }
    
    /**
     * Does nothing without a current direction; otherwise it passes that direction's product id,
     * its headsign and the user's location to UberUtils.openUber.
     */
    private void requestUber(NearbyUber service) {

        if(service.getCurrentDirection() != null) {
            String productId = service.getCurrentDirection().getProductId();
            String productName = service.getCurrentDirection().getHeadsign();

            TransitActivity activity = ((TransitActivity) holder.getContext());

            UberUtils.openUber(activity, productId, productName, activity.getUserLocation(), null);
        }
    }

    private void updateLogo() {

        holder.uberLogo.setImageResource(R.drawable.uber_logo);
        holder.uberLogo.setVisibility(View.VISIBLE);
        holder.uberLogo.setColorFilter(service.getTextColor());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.uberLogo.getLayoutParams();
        // The same -5 dp upward margin as the sharing system logo, converted to pixels and
        // truncated.
        params.topMargin = (int) DimensionUtils.dpToPx(-5.0F, holder.uberLogo.getResources());
        holder.uberLogo.setLayoutParams(params);

        ViewCompat.setImportantForAccessibility(holder.uberLogo, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Besides the text, this also refreshes the loading spinner with the same rules as
     * updateDirections, so a swipe updates both.
     */
    private void updateRequestText() {
        TextView text = holder.routeUberTextView;

        if(UberUtils.isUberInstalled(holder.getContext())) {
            if(this.service.getCurrentDirection() != null) {
                text.setText(holder.getContext().getString(R.string.request_uber,
                        this.service.getCurrentDirection().getHeadsign()));
            }
        } else {
            text.setText(R.string.get_a_free_ride);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressDrawable dataLoader;

            dataLoader = (ProgressDrawable)holder.uberLoading.getDrawable();

            if(service.getDirections().size() == 0) {
                if(dataLoader == null) {
                    float strokeWidth = holder.getContext().getResources().getDimension(R.dimen.progress_width);
                    dataLoader = new ProgressDrawable(Color.WHITE, strokeWidth);
                    holder.uberLoading.setImageDrawable(dataLoader);
                }

                dataLoader.start();
                holder.uberLoading.setVisibility(View.VISIBLE);
            } else {
                if(dataLoader != null) {
                    dataLoader.stop();
                }
                holder.uberLoading.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Handles a swipe to another product page; every step in onPageSelected is skipped until
     * setUber has supplied an item.
     */
    class UberPageListener implements ViewPager.OnPageChangeListener {
        private NearbyUber uber;

        @Override
        public void onPageScrolled(int i, float v, int i1) {}

        @Override
        public void onPageSelected(int position) {
            if(uber != null) {
                uber.setSelectedProductIndex(position);
                // Directions list the ride of the product chosen here first.
                holder.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putString("uber_product", uber.getCurrentDirection().getProductId()).apply();

                // The dot count is the number of directions, with the selected direction
                // highlighted, in the item's text colour.
                holder.paginationDrawable.update(uber.getDirections().size(), uber.getCurrentDirectionIndex(), uber.getTextColor());
                AnimationUtils2.fadeInAndOut(holder.pagination, 1000L);
                updateContentDescription();
                holder.pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                updateRequestText();

                // Each product switch is logged as a sharing event tagged "Uber".
                StatsTracker.getInstance(holder.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_sharing_switch_product, "Uber");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {}

        public void setUber(NearbyUber uber) {
            this.uber = uber;
        }
    }
}
