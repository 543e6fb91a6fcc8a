/*
 * Assigns each of LegRidingCellHolder's fourteen view fields by id from a source view and clears
 * them on unbind. Every lookup is required, so a layout missing any id fails at construction
 * rather than leaving a null field. unbind works once per instance; a second call throws
 * IllegalStateException.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class LegRidingCellHolder_ViewBinding<T extends LegRidingCellHolder> implements Unbinder {
    protected T target;


    public LegRidingCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.image = Utils.findRequiredViewAsType(source, R.id.leg_image, "field 'image'", ImageView.class);
        target.header = Utils.findRequiredViewAsType(source, R.id.leg_header, "field 'header'", TextView.class);
        target.route = Utils.findRequiredViewAsType(source, R.id.leg_start_route, "field 'route'", TextView.class);
        target.startHint = Utils.findRequiredViewAsType(source, R.id.leg_start_hint, "field 'startHint'", TextView.class);
        target.startTitle = Utils.findRequiredViewAsType(source, R.id.leg_start_title, "field 'startTitle'", TextView.class);
        target.startDetail = Utils.findRequiredViewAsType(source, R.id.leg_start_detail, "field 'startDetail'", TextView.class);
        target.next = Utils.findRequiredViewAsType(source, R.id.leg_next, "field 'next'", TextView.class);
        // last and separator are fetched as plain Views because the holder only changes their
        // visibility, background tint or layout params.
        target.last = Utils.findRequiredView(source, R.id.leg_last, "field 'last'");
        target.alerts = Utils.findRequiredViewAsType(source, R.id.leg_alerts, "field 'alerts'", ImageButton.class);
        target.details = Utils.findRequiredViewAsType(source, R.id.leg_details, "field 'details'", TextView.class);
        target.endHint = Utils.findRequiredViewAsType(source, R.id.leg_end_hint, "field 'endHint'", TextView.class);
        target.endTitle = Utils.findRequiredViewAsType(source, R.id.leg_end_title, "field 'endTitle'", TextView.class);
        target.endDetail = Utils.findRequiredViewAsType(source, R.id.leg_end_detail, "field 'endDetail'", TextView.class);
        target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call throws.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        target.image = null;
        target.header = null;
        target.route = null;
        target.startHint = null;
        target.startTitle = null;
        target.startDetail = null;
        target.next = null;
        target.last = null;
        target.alerts = null;
        target.details = null;
        target.endHint = null;
        target.endTitle = null;
        target.endDetail = null;
        target.separator = null;
        this.target = null;
    }
}
