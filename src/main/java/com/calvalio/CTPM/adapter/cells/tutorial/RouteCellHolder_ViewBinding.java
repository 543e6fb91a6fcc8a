/*
 * Fills the eight view fields of RouteCellHolder by id from the row view, and clears them again on
 * unbind. Each lookup is required and typed, so a missing id or a view of another class fails when
 * this object is created instead of leaving a null field. After unbind, all eight fields are null.
 * A second unbind throws IllegalStateException, because the target reference was dropped by the
 * first.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RippleView;

public class RouteCellHolder_ViewBinding<T extends RouteCellHolder> implements Unbinder {
    protected T target;

    public RouteCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.routeNumber = Utils.findRequiredViewAsType(source, R.id.route_number, "field 'routeNumber'", TextView.class);
        target.routeBranch = Utils.findRequiredViewAsType(source, R.id.route_branch, "field 'routeBranch'", TextView.class);
        target.routeFavButton = Utils.findRequiredViewAsType(source, R.id.route_fav_button, "field 'routeFavButton'", ImageView.class);
        target.routeScheduleButton = Utils.findRequiredViewAsType(source, R.id.route_schedule_button, "field 'routeScheduleButton'", ImageView.class);
        target.routeFavRipple = Utils.findRequiredViewAsType(source, R.id.route_fav_ripple, "field 'routeFavRipple'", RippleView.class);
        target.routeScheduleRipple = Utils.findRequiredViewAsType(source, R.id.route_schedule_ripple, "field 'routeScheduleRipple'", RippleView.class);
        target.routeImageLeft = Utils.findRequiredViewAsType(source, R.id.route_image_left, "field 'routeImageLeft'", ImageView.class);
        target.coloredLinear = Utils.findRequiredViewAsType(source, R.id.colored_linear, "field 'coloredLinear'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.routeNumber = null;
        target.routeBranch = null;
        target.routeFavButton = null;
        target.routeScheduleButton = null;
        target.routeFavRipple = null;
        target.routeScheduleRipple = null;
        target.routeImageLeft = null;
        target.coloredLinear = null;

        this.target = null;
    }
}
