/*
 * Shows one NearbySimpleItems entry as a cell with a tinted system logo, a swipeable pager of
 * placemarks, a row of action buttons and a loading spinner. createClickListeners must run before
 * bind, because bind calls setItem on the click and menu-toggle listeners that it creates. bind
 * hands the item to those listeners and the page listener, then refreshes the logo, the action
 * row, the pager and the loading state in that order. The action row is rebuilt from the current
 * placemark's cell info, reusing cached buttons, and swiping to another page rebuilds it for the
 * new placemark. Whether an action shows, and what a click on it does, depend on the map layer
 * that the owning TransitActivity returns for the item's sharing system id and on that layer's
 * PlacemarkActionMenu provider.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.PlacemarkAdapter;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.adapter.animations.CellAnimations;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.layer.PlacemarkActionMenu;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCellInfo;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.ui.MorphTextView;
import com.calvalio.CTPM.ui.PageFadeTransformer;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.ui.drawables.TextBadgeDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.PressStateGestureDetector;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SharingSystemCell extends NearbyCellPresenter<NearbySimpleItems, SharingSystemCellHolder> {
    /**
     * Created on the first setUpPlacemarkPager call and kept across binds; later binds only pass
     * it the new service.
     */
    private PlacemarkAdapter placemarkAdapter;
    /**
     * Mirrors the children of holder.menu in order, so a later bind can reuse a button when the
     * action at the same position is of the same kind (text or icon).
     */
    private List<View> menuViews = new ArrayList<>();
    private MenuToggleListener<NearbySimpleItems> selectionListener;
    private ClickableCell<NearbySimpleItems> clickListener;
    /**
     * A single listener for the life of the cell; bind replaces the items it acts on.
     */
    private PlacemarkPageListener pageListener = new PlacemarkPageListener();
    /**
     * One badge drawable shared by any "action-live" button; updateMenu recolours it and resets
     * its text on every rebuild.
     */
    private TextBadgeDrawable liveIcon;
    private TransitActivity activity;
    
    public SharingSystemCell(SharingSystemCellHolder holder) {
        super(holder);
        
        // The cell depends on being hosted by TransitActivity, which supplies the map layer used
        // for action visibility and clicks.
        this.activity = (TransitActivity) holder.getContext();
        holder.pager.setPageTransformer(false, new PageFadeTransformer((View) holder.systemLogo.getParent()));

        // The logo is kept out of accessibility focus, so screen readers skip it.
        ViewCompat.setImportantForAccessibility(holder.systemLogo, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        
        liveIcon = new TextBadgeDrawable(holder.getContext(), R.drawable.route_action_live);
    }
    
    private void setUpPlacemarkPager() {
        
        // On the first call this creates the adapter, routes header clicks to the menu toggle and
        // feeds pager touches to a press-state detector on the header. Because onTouch returns
        // false, the pager still receives the touch and can swipe.
        if(placemarkAdapter == null) {
            placemarkAdapter = new PlacemarkAdapter(service, service.isOpenMenu());

            holder.header.setOnClickListener(selectionListener);
            holder.pager.setAdapter(placemarkAdapter);

            gestureDetector = new PressStateGestureDetector(holder.header);
            holder.pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        } else {
            placemarkAdapter.setService(service);
        }

        // The page listener is removed while the saved index is restored. Otherwise setCurrentItem
        // could fire onPageSelected, which writes the index back and rebuilds the menu in the
        // middle of binding. The listener is attached again after the refresh.
        holder.pager.setOnPageChangeListener(null);
        holder.pager.setCurrentItem(service.getCurrentPlacemarkIndex());
        holder.pager.refreshPages();
        holder.pager.setOnPageChangeListener(pageListener);
        // The pagination dots show the adapter's page count and the restored page, in the
        // service's text colour.
        holder.paginationDrawable.update(placemarkAdapter.getCount(), holder.pager.getCurrentItem(), service.getTextColor());
    }
    
    public <U extends NearbyService> void bind(NearbySimpleItems service, U nextService) {
        super.bind(service, nextService);
        
        // The listeners must receive the new item before the views refresh, because clicks and
        // swipes act on whatever item they hold.
        clickListener.setItem(service);
        selectionListener.setItem(service);
        pageListener.setItems(service);
        
        updateSystemLogo();
        updateMenu();
        setUpPlacemarkPager();
        updateLoading();
    }
    
    private void updateMenu() {
        
        // Layouts without a menu container skip the action row entirely.
        if(holder.menu == null) return;
        
        MapLayerCellInfo cellInfo;
        MapLayerPlacemark placemark = service.getCurrentPlacemark();
        
        // When there is no current placemark, a new MapLayerCellInfo is used so that the loop
        // still has a cell info to read its actions from.
        if(placemark != null) {
            cellInfo = placemark.getCellInfo();
        } else {
            cellInfo = new MapLayerCellInfo();
        }
        
        // If the container's children no longer match the cache, both are cleared so that cache
        // positions and child positions line up again.
        if(holder.menu.getChildCount() != menuViews.size()) {
            menuViews.clear();
            holder.menu.removeAllViews();
        }

        // Only visible actions advance viewIndex, so hidden actions leave no gap. For example,
        // actions [help, hidden, favorite] produce buttons at positions 0 and 1.
        int viewIndex = 0;
        
        for(int i = 0; i < cellInfo.getActions().size(); i ++) {
            MapLayerAction action = cellInfo.getActions().get(i);
            
            // An action with an empty icon name becomes a text button; any other action becomes an
            // icon button.
            boolean isText = NumberFormatUtils.isEmpty(action.getIcon());
            
            if(!isActionVisible(service, action)) {
                continue;
            }
            
            View viewWrapper;
            
            // A cached view is reused only when its kind matches: a MorphTextView for text
            // actions, anything else for icon actions.
            if(menuViews.size() > viewIndex && (menuViews.get(viewIndex) instanceof MorphTextView) == isText) {
                viewWrapper = menuViews.get(viewIndex);
            } else {
                int resource = isText ? R.layout.action_button_text : R.layout.action_button_icon;
                
                // The button is inflated unattached and placed at this position, replacing a
                // cached view of the other kind if there is one.
                viewWrapper = LayoutInflater.from(holder.getContext()).inflate(resource, holder.menu, false);
                if(menuViews.size() > viewIndex) {
                    holder.menu.removeViewAt(viewIndex);
                    menuViews.set(viewIndex, viewWrapper);
                } else {
                    menuViews.add(viewWrapper);
                }
                holder.menu.addView(viewWrapper, viewIndex);
            }

            viewIndex++;

            if(isText) {
                MorphTextView title = (MorphTextView) viewWrapper;
                title.setText(action.getTitle());
            } else {
                ImageButton iconButton = (ImageButton) viewWrapper;
                // For an icon name other than these three, the switch sets no image, so a reused
                // button keeps the image it already had.
                switch(action.getIcon()) {
                    case "action-help":
                        iconButton.setImageResource(R.drawable.route_action_question);
                        break;
                    case "action-live":
                        liveIcon.setColors(service.getTextColor(), service.getActionRowColor());

                        // The badge shows the topic count only when it is positive; otherwise its
                        // text is cleared.
                        if(service.getTopicCount() > 0) {
                            liveIcon.setText(String.valueOf(service.getTopicCount()));
                        } else {
                            liveIcon.setText(null);
                        }
                        
                        iconButton.setImageDrawable(liveIcon);
                        break;
                    case "action-favorite":
                        iconButton.setImageResource(R.drawable.route_action_favorite);
                        break;
                }
                
                // Every icon button is tinted with the text colour, the live badge included.
                iconButton.setColorFilter(service.getTextColor());
            }
            
            viewWrapper.setOnClickListener(clickListener);
            // The action id is stored as a tag so that the single shared clickListener can tell
            // which action was pressed.
            viewWrapper.setTag(R.id.tag_id, action.getId());
        }

        // Views past the last one used, left from a bind with more actions, are removed.
        while(menuViews.size() > viewIndex) {
            holder.menu.removeView(menuViews.remove(menuViews.size() - 1));
        }
    }
    
    /**
     * "favorite" and "show-alerts" are always visible. Any other action shows only if the activity
     * has a map layer, the layer for this sharing system exists, its service id maps to a provider
     * menu, and that menu can handle the action locally. If any of these is missing, the action is
     * hidden.
     */
    private boolean isActionVisible(NearbySimpleItems service, MapLayerAction action) {
        if(!"favorite".equals(action.getId()) &&
           !"show-alerts".equals(action.getId())) {
            
            if(activity.getMapLayer() != null) {
                MapLayer layer = activity.getMapLayer().getLayerById(service.getSharingSystemId());
                
                if(layer != null) {
                    PlacemarkActionMenu menu = (PlacemarkActionMenu) activity.getMapLayer().getProviders().get(layer.getServiceId());

                    if(menu != null) {
                        boolean result = menu.canHandleLocally(action, activity, service.getCurrentPlacemark(), layer);
                       
                        if("-pbsc-unlock".equals(action.getId()) ||
                           "-pbsc-purchase".equals(action.getId()) ||
                           "-pbsc-purchase-or-sign-in".equals(action.getId())) {

                            // PBSC unlock and purchase actions exclude each other depending on the layer's state
                            if(result) {
                                // result must be true to reach this line. With an unlocked layer,
                                // "-pbsc-unlock" gives true == true and is shown, while both
                                // purchase ids give true == false and are hidden. With a locked
                                // layer the outcome is the reverse. The provider is cast to
                                // PbscAccessService here.
                                return ((PbscAccessService)menu).isUnlocked(layer) == "-pbsc-unlock".equals(action.getId());
                            }
                        }

                        return result;
                    }
                }
            }

            return false;
        } 

        return true;
    }

    @Override
    protected void updateContentDescription() {
        
    }

    @Override
    protected void trackStats(int actionType) {
      
    }

    /**
     * Creates the listener shared by every action button, which tells actions apart by their tag,
     * and the header's menu-toggle listener.
     */
    public void createClickListeners() {
        this.clickListener = new ClickableCell<NearbySimpleItems>() {
            @Override
            public void onClick(View view) {
                String actionId = (String) view.getTag(R.id.tag_id);

                MapLayer mapLayer = null;

                if(activity.getMapLayer() != null) {
                    mapLayer = activity.getMapLayer().getLayerById(getItem().getSharingSystemId());
                }
                
                // The page on screen is saved as the current placemark before acting, so the
                // action targets the placemark the user sees.
                getItem().setCurrentPlacemarkIndex(holder.pager.getCurrentItem());

                if(!NumberFormatUtils.isEmpty(actionId)) {
                    // Favorite shows the first-time dialog, flips the stored state, animates the
                    // icon and logs the event with the layer name, or "" when there is no layer.
                    if("favorite".equals(actionId)) {
                        showFavoritesAlert(getItem());

                        boolean newFavoriteState = !getItem().isFavorite();
                        getItem().setFavorite(newFavoriteState);
                        CellAnimations.updateFavoriteIcon(holder.favorite, getItem());

                        StatsTracker.getInstance(holder.getContext()).trackNearbyFavorite(getItem(), mapLayer == null ? "" : mapLayer.getName());
                    } else if ("show-alerts".equals(actionId)) {
                        // show-alerts posts an event for the topics screen, passing the whole item
                        // as a serializable "service" extra.
                        Bundle extras = new Bundle();
                        extras.putSerializable("service", getItem());
                        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, extras));
                    } else {
                        // Any other id is matched against the current placemark's actions by id
                        // and passed to the layer's provider menu. Nothing happens if the layer,
                        // placemark, provider or matching action is missing.
                        if(mapLayer != null) {
                            MapLayerPlacemark placemark = getItem().getCurrentPlacemark();
                            PlacemarkActionMenu menu = (PlacemarkActionMenu) activity.getMapLayer().getProviders().get(mapLayer.getServiceId());
                            MapLayerAction targetAction = null;
                            
                            if(placemark != null) {
                                for(int i = 0; i < placemark.getCellInfo().getActions().size(); i ++) {
                                    MapLayerAction action = placemark.getCellInfo().getActions().get(i);

                                    if(actionId.equals(action.getId())) {
                                        targetAction = action;
                                        break;
                                    }
                                }
                                
                                if(menu != null && targetAction != null) {
                                    menu.performAction(targetAction, mapLayer, placemark, null);
                                }
                            }
                        }
                    }
                }
            }
        };
        
        this.selectionListener = new MenuToggleListener<>();
    }

    private void updateSystemLogo() {

        holder.systemLogo.setVisibility(View.VISIBLE);
        holder.systemLogo.setColorFilter(service.getTextColor());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.systemLogo.getLayoutParams();
        // A -5 dp top margin, converted to pixels and truncated to int, pulls the logo upward.
        params.topMargin = (int) DimensionUtils.dpToPx(-5.0F, holder.systemLogo.getResources());
        holder.systemLogo.setLayoutParams(params);

        // The logo image is loaded by name from the service as a push-icon image.
        RouteImageUtility.loadImageInto(holder.systemLogo.getContext(), service.getLogoImageName(), RouteImageUtility.RouteImageType.PUSH_ICON, holder.systemLogo);

    }
    
    /**
     * The message names the sharing system's layer when one is found; otherwise a generic message
     * is used. The base class shows the dialog under the SHARING_SYSTEM_FAVORITE_ALERT key.
     */
    private void showFavoritesAlert(NearbySimpleItems service) {
        String message = null;
        
        if(activity.getMapLayer() != null) {
            MapLayer layer = activity.getMapLayer().getLayerById(service.getSharingSystemId());
            
            if(layer != null) {
                message = holder.getContext().getString(R.string.alert_favorites_with_sharing_system_name_message, layer.getName());
            }
        }
        
        if(message == null) {
            message = holder.getContext().getString(R.string.alert_favorites_sharing_system_message);
        }
        
        super.showFirstTimeDialog(AppConstants.SHARING_SYSTEM_FAVORITE_ALERT, message);
    }
    
    /**
     * While data is stale, the spinner takes the pager's place; once the data is fresh, the
     * spinner is stopped and hidden and the pager returns. The spinner drawable is created once
     * and then kept on the image view for reuse.
     */
    private void updateLoading() {
        ProgressDrawable dataLoader;

        dataLoader = (ProgressDrawable)holder.dataLoading.getDrawable();
        
        if(service.isStaleData()) {
            if(dataLoader == null) {
                float strokeWidth = holder.getContext().getResources().getDimension(R.dimen.progress_width);
                dataLoader = new ProgressDrawable(Color.WHITE, strokeWidth);
                holder.dataLoading.setImageDrawable(dataLoader);
            }
            
            dataLoader.start();
            
            holder.dataLoading.setVisibility(View.VISIBLE);
            holder.pager.setVisibility(View.GONE);
        } else {
            if(dataLoader != null) {
                dataLoader.stop();
            }
            
            holder.dataLoading.setVisibility(View.GONE);
            holder.pager.setVisibility(View.VISIBLE);
        }

    }
    
    /**
     * On each swipe this records the new placemark index, rebuilds the action row for that
     * placemark, updates the dots and flashes the pagination for 1000 ms. It then sends a focus
     * event so accessibility services announce the change.
     */
    class PlacemarkPageListener implements ViewPager.OnPageChangeListener {
        private NearbySimpleItems items;

        @Override
        public void onPageScrolled(int i, float v, int i1) {}

        @Override
        public void onPageSelected(int position) {
            items.setCurrentPlacemarkIndex(position);
            updateMenu();
            
            // Here the dot count comes from the placemark list size, while setUpPlacemarkPager
            // uses the adapter's count.
            holder.paginationDrawable.update(items.getPlacemarks().size(), items.getCurrentPlacemarkIndex(), items.getTextColor());
            AnimationUtils2.fadeInAndOut(holder.pagination, 1000L);
            holder.pager.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }

        @Override
        public void onPageScrollStateChanged(int i) {}

        public void setItems(NearbySimpleItems items) {
            this.items = items;
        }
    }
}
