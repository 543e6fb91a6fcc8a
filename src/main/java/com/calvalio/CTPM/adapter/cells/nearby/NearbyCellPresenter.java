/*
 * Binds one nearby-service row to its model and drives the row's shared behaviour: the background,
 * the expandable action menu, the direction pager with its pagination hint, and one-time hint
 * dialogs. A subclass such as NearbyRoutePresenter calls bind on every rebind, then setupPager
 * with its own adapter and listeners, and supplies updateContentDescription and trackStats. The
 * menu's open state lives in the service object, not in the view, so a recycled holder shows each
 * row as it was left. setupPager installs the pager adapter and touch handling once per holder and
 * only swaps the service on later binds.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.ServiceConsumer;
import com.calvalio.CTPM.adapter.WeightedListAdapter;
import com.calvalio.CTPM.adapter.animations.CellAnimations;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.conts.AppConstants;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.RouteBackgroundDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.PressStateGestureDetector;

import org.greenrobot.eventbus.EventBus;

public abstract class NearbyCellPresenter<T extends NearbyService, U extends NearbyServiceCellHolder<T>> {

    protected U             holder;
    /**
     * Set by bind and null until the first bind; MenuToggleListener checks for that null.
     */
    public    T             service;
    /**
     * Created on the first setupPager call for a directioned service; every pager touch listener
     * installed later forwards to this one detector.
     */
    protected GestureDetector gestureDetector;

    public NearbyCellPresenter(U holder) {
        this.holder = holder;
    }

    /**
     * Called on each rebind; nextService is the service of the row below, or null for the last
     * row, passed on so the background can match its bottom colour to it.
     */
    public <U extends NearbyService> void bind(T service, U nextService) {
        this.service = service;
        // Written on every bind, since a recycled holder can sit at a different adapter position
        // each time.
        this.service.setPosition(holder.getAdapterPosition());
        // The height is given in sp and converted to pixels for this context; the int cast drops
        // the fraction, so 143.6 px becomes 143.
        float itemMinHeight = DimensionUtils.spToPx(service.getCellHeight(), holder.itemView.getContext());
        holder.itemContent.getLayoutParams().height = (int) itemMinHeight;

        updateBackground(service, nextService);
        // Cancels any animation a previous row left on this holder's pagination view.
        holder.pagination.clearAnimation();
        if (holder.menu != null) {
            // With animate false the saved menu state is restored at once, so scrolling back to an
            // open row does not replay the opening animation.
            setMenuOpen(service.isOpenMenu(), false);
            holder.menu.setBackgroundColor(this.service.getActionRowColor());
        }
        // Not every holder has a favorite view; when it does, its icon follows the service's
        // favourite flag.
        if (holder.favorite != null) {
            CellAnimations.updateFavoriteIcon(holder.favorite, this.service);
        }
    }

    /**
     * Reuses the row's RouteBackgroundDrawable and only creates one when the background is missing
     * or of another type, so rebinding does not allocate a drawable each time.
     */
    private void updateBackground(T service, NearbyService nextService) {
        Drawable background = holder.itemView.getBackground();
        if (background == null || !(background instanceof RouteBackgroundDrawable)) {
            background = new RouteBackgroundDrawable(holder.itemView.getContext());
            ViewCompat.setBackground(holder.itemView, background);
        }
        ((RouteBackgroundDrawable) background).setService(service, nextService);
    }

    /**
     * Stores the flag on the service before animating, so the state survives recycling and the
     * next bind restores it; every caller shown has a non-null service by then.
     */
    public void setMenuOpen(boolean isOpen, boolean animate) {
        service.setOpenMenu(isOpen);
        CellAnimations.toggleMenu(holder.menu, service, holder.pagination, holder.pager, animate);
    }

    /**
     * Resolves the resource to text and hands it to showFirstTimeDialog, so the message appears at
     * most once per preference key.
     */
    protected void showFirstTimeHint(String prefKey, int resId) {
        showFirstTimeDialog(prefKey, holder.itemView.getContext().getString(resId));
    }

    /**
     * Does nothing unless the service is a DirectionedService. When showPaginationHint is true, the
     * pager jumps to the first page and plays the pagination hint.
     */
    protected void setupPager(boolean showPaginationHint, ServiceConsumer<T> directionAdapter, View.OnClickListener menuToggler, ViewPager.OnPageChangeListener listener) {
        // For a service without directions, the pager, dots and description keep whatever the
        // previous row bound to this holder set.
        if (service instanceof NearbyService.DirectionedService) {
            int direction = ((NearbyService.DirectionedService) service).getCurrentDirectionIndex();
            // The page listener is detached while pages are set from code and reattached at the
            // end, so these setCurrentItem calls do not trigger its direction change, reset event
            // and stats tracking.
            holder.pager.setOnPageChangeListener(null);
            // The adapter is null only on this holder's first call; directionAdapter must then be
            // a WeightedListAdapter, or the cast throws.
            if (holder.pager.getAdapter() == null) {// Very first setup.
                holder.pager.setAdapter((WeightedListAdapter) directionAdapter);
                holder.itemView.setOnClickListener(menuToggler);
                gestureDetector = new PressStateGestureDetector(holder.itemView);
                holder.pager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        // Returning false leaves the event unconsumed, so the pager still swipes.
                        return false;
                    }
                });
            } else {// Already set up, only hand the service to the adapter.
                directionAdapter.setService(service);
            }
            holder.pager.setCurrentItem(direction);

            // Hint mode forces the first page; direction is reset too so the dots mark page 0,
            // e.g. dot 1 of 3 for an adapter with three pages.
            if (showPaginationHint) {
                holder.pager.setCurrentItem(0);
                direction = 0;
                holder.pager.startPaginationHint();
                holder.pagination.setVisibility(View.VISIBLE);
                holder.pager.setOnTouchListener(new View.OnTouchListener() {// First touch ends the pagination hint and restores the normal listener.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        holder.pagination.setVisibility(View.GONE);
                        holder.pager.stopPaginationHint();
                        // Swapping in the plain forwarding listener makes this handler run for the
                        // first touch only.
                        holder.pager.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                gestureDetector.onTouchEvent(event);
                                return false;
                            }
                        });
                        EventBus.getDefault().post(new StateEvents.ResetEvent());
                        // The first touch still goes to the detector, so press handling does not
                        // miss it.
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            } else {
                // Without the hint, the stored direction is shown, and any hint left by an earlier
                // row on this holder is hidden and stopped.
                holder.pager.setCurrentItem(((NearbyService.DirectionedService) service).getCurrentDirectionIndex());
                holder.pagination.setVisibility(View.GONE);
                holder.pager.stopPaginationHint();
            }
            holder.pager.setOnPageChangeListener(listener);
            // Dot count comes from the adapter, the selected dot from direction, and the tint from
            // the row's text colour.
            holder.paginationDrawable.update(holder.pager.getAdapter().getCount(), direction, service.getTextColor());
            // Runs last, so the description reads the direction now displayed.
            updateContentDescription();
        }
    }

    /**
     * Applies textColor as a colour filter to each button; with no buttons it does nothing.
     */
    protected void tintButtons(int textColor, ImageButton... buttons) {
        for (ImageButton button : buttons) {
            button.setColorFilter(textColor);
        }
    }

    /**
     * The flag is written as soon as the dialog is shown, not when it is confirmed, so closing it
     * any way still counts; apply() saves asynchronously. The title is the favourite string
     * whatever the key.
     */
    protected void showFirstTimeDialog(String prefKey, String message) {
        SharedPreferences prefs = holder.itemView.getContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(prefKey, false)) {
            DialogBuilders.createAlertBuilder(holder.itemView.getContext(), R.style.DialogStyle)
                .setTitle(R.string.favorite)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
            prefs.edit().putBoolean(prefKey, true).apply();
        }
    }

    /**
     * Called by setupPager after the pager and dots are updated.
     */
    protected abstract void updateContentDescription();

    /**
     * Callers pass 0 when no named event applies, as the menu listener does when it closes.
     */
    protected abstract void trackStats(int id);

    /**
     * An inner class, so onClick acts on the enclosing presenter's service rather than on the item
     * given through setItem; the null check covers clicks before the first bind.
     */
    class MenuToggleListener<T extends NearbyService> extends ClickableCell<T> {
        @Override
        public void onClick(View v) {
            if (service != null) {
                // setMenuOpen flips the stored flag first, so the check below sees the new state:
                // opening tracks the expand event, closing passes 0.
                setMenuOpen(!service.isOpenMenu(), true);
                int id = 0;
                if (service.isOpenMenu()) {
                    id = R.string.stats_nearby_expand_cell;
                }
                trackStats(id);

            }
        }

    }

}
