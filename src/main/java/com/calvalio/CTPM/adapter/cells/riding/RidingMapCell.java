/*
 * Sizes a map cell and the content below it from the height the two share, and moves overlay views
 * to follow the map. The layout is recomputed on each refresh and after each global layout pass.
 * Portrait gives the map a third of the height and pushes the content down by the same amount,
 * while landscape or undefined orientation gives the map two thirds and keeps the content at the
 * top. When the padding changes, the visible overlays are translated before the parent updates its
 * own padding.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.content.res.Configuration;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.SlidingMapCell;

public class RidingMapCell extends SlidingMapCell {

    /**
     * Views moved along with the map edge in updateMapPadding. The array may be null, and then
     * nothing is moved.
     */
    private View[] overlayViews;

    public RidingMapCell(View itemView, View contentView, TransitActivity activity, View[] overlayViews) {
        super(itemView, contentView, activity);
        // Registers this cell for global layout callbacks, so onGlobalLayout runs updateMapLayout
        // after each layout pass.
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        activity.setupTrackingButton((FloatingActionButton) ButterKnife.findById(activity, R.id.current_location_button));
        this.overlayViews = overlayViews;
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();
        updateMapLayout();
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
        updateMapLayout();
    }

    private void updateMapLayout() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        int oldTopMargin = params.topMargin;
        int orientation = activity.getResources().getConfiguration().orientation;
        // The old top margin is added back so the total stays the same whichever split was applied
        // before. With a height of 600 and a margin of 300, the total is 900.
        int totalHeight = contentView.getHeight() + params.topMargin;

        int mapHeight;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE ||
            orientation == Configuration.ORIENTATION_UNDEFINED) {
            // For a total of 900 this gives 600 for the map. Integer division rounds the third
            // down first, so 901 also gives 600.
            mapHeight = (totalHeight / 3) * 2;
            params.topMargin = 0;
        } else {
            // For a total of 900 the map gets 300, and the content starts 300 pixels down,
            // directly under it.
            mapHeight = totalHeight / 3;
            params.topMargin = mapHeight;
        }

        // requestLayout is only called when the height really changes. This method runs from
        // onGlobalLayout, so requesting a layout every time would start another layout pass and
        // call it again without end.
        if (itemView.getLayoutParams().height != mapHeight) {
            itemView.getLayoutParams().height = mapHeight;
            itemView.requestLayout();
        }

        if (params.topMargin != oldTopMargin) contentView.setLayoutParams(params);
    }

    @Override
    public void updateMapPadding() {
        if (overlayViews != null) {
            int height = itemView.getLayoutParams().height;

            float offset = 0;
            if (itemView.getParent() != null) {
                // Subtracts the inherited offset from the map height. While the cell has no
                // parent, the offset stays 0.
                offset = height - this.offset;
            }

            for (View view : overlayViews) {
                // A GONE overlay is skipped; the overlays after it are still moved.
                if (view.getVisibility() == View.GONE) {
                    continue;
                }
                super.translateView(view, offset);
            }
        }

        // The parent update runs only after the overlays have been translated.
        super.updateMapPadding();
    }
}
