/*
 * Binds the header, route images and labels, alert icon, vehicle warning view and tab strip of
 * BaseItinerariesScreen after the parent binding has bound its own views. Each view is looked up
 * by id in the source view, its type is checked, and it is stored in the target's field. unbind()
 * clears these fields after the parent's unbind.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.span.PagerSlidingTabStrip;

public class BaseItinerariesScreen_ViewBinding<T extends BaseItinerariesScreen> extends BaseMapScreen_ViewBinding<T> {
    public BaseItinerariesScreen_ViewBinding(T target, View source) {
        super(target, source);

        target.headerContainer = Utils.findRequiredView(source, R.id.header_container, "field 'headerContainer'");
        target.imageLeft = Utils.findRequiredViewAsType(source, R.id.route_image_left, "field 'imageLeft'", ImageView.class);
        target.shortName = Utils.findRequiredViewAsType(source, R.id.route_number, "field 'shortName'", TextView.class);
        target.imageRight = Utils.findRequiredViewAsType(source, R.id.route_image_right, "field 'imageRight'", ImageView.class);
        target.branch = Utils.findRequiredViewAsType(source, R.id.route_branch, "field 'branch'", TextView.class);
        target.severeAlert = Utils.findRequiredViewAsType(source, R.id.severe_alert, "field 'severeAlert'", ImageView.class);
        target.vehicleWarningView = Utils.findRequiredView(source, R.id.vehicle_warning, "field 'vehicleWarningView'");
        target.tabStrip = Utils.findRequiredViewAsType(source, R.id.tabStrip, "field 'tabStrip'", PagerSlidingTabStrip.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local before the parent's unbind runs, so the fields below are
        // cleared through this reference whatever the parent does to this.target.
        T target = this.target;

        super.unbind();

        target.headerContainer = null;
        target.imageLeft = null;
        target.shortName = null;
        target.imageRight = null;
        target.branch = null;
        target.severeAlert = null;
        target.vehicleWarningView = null;
        target.tabStrip = null;
    }
}
