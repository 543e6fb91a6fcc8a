/*
 * Assigns OptionsCellFrame's three ring image fields and its eight-element icon array from the
 * inflated layout, and clears them on unbind. Every lookup is required, so a missing id or a view
 * that is not an ImageView throws while ButterKnife.bind runs in init, before any animation
 * starts.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class OptionsCellFrame_ViewBinding<T extends OptionsCellFrame> implements Unbinder {
    protected T target;

    public OptionsCellFrame_ViewBinding(T target, View source) {
        this.target = target;

        target.circleBackgroundImage = Utils.findRequiredViewAsType(source, R.id.circle_background_image, "field 'circleBackgroundImage'", ImageView.class);
        target.circleRadarImage = Utils.findRequiredViewAsType(source, R.id.circle_radar_image, "field 'circleRadarImage'", ImageView.class);
        target.circleCounterRadarImage = Utils.findRequiredViewAsType(source, R.id.circle_counter_radar_image, "field 'circleCounterRadarImage'", ImageView.class);
        // Array order follows ids image0 to image7, so imageViews[i] is image i; the index
        // arithmetic in OptionsCellFrame and the low API hiding of the first four icons depend on
        // this order.
        target.imageViews = Utils.arrayOf(
                Utils.findRequiredViewAsType(source, R.id.image0, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image1, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image2, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image3, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image4, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image5, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image6, "field 'imageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.image7, "field 'imageViews'", ImageView.class));
    }

    @Override
    public void unbind() {
        T target = this.target;
        // unbind may run only once; the first call clears target and a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.circleBackgroundImage = null;
        target.circleRadarImage = null;
        target.circleCounterRadarImage = null;
        // Only the array reference is dropped; the icon views themselves are left as they are.
        target.imageViews = null;

        this.target = null;
    }
}
