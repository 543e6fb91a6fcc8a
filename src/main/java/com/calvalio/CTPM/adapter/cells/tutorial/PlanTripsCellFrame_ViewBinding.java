/*
 * Connects PlanTripsCellFrame's ten fields to views found by id inside the source view, and
 * disconnects them again. Each lookup is required, so an absent id or a view of the wrong class
 * fails here at once. Without this, a null would surface later in initViews or during the row
 * animation. unbind clears every field and drops the target.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanTripsCellFrame_ViewBinding<T extends PlanTripsCellFrame> implements Unbinder {
    protected T target;

    public PlanTripsCellFrame_ViewBinding(T target, View source) {
        this.target = target;

        target.firstTimelineLinear = Utils.findRequiredViewAsType(source, R.id.first_timeline_linear, "field 'firstTimelineLinear'", LinearLayout.class);
        target.secondTimelineLinear = Utils.findRequiredViewAsType(source, R.id.second_timeline_linear, "field 'secondTimelineLinear'", LinearLayout.class);
        target.thirdTimelineLinear = Utils.findRequiredViewAsType(source, R.id.third_timeline_linear, "field 'thirdTimelineLinear'", LinearLayout.class);
        target.leaveFirstText = Utils.findRequiredViewAsType(source, R.id.leave_first_text, "field 'leaveFirstText'", TextView.class);
        target.leaveSecondText = Utils.findRequiredViewAsType(source, R.id.leave_second_text, "field 'leaveSecondText'", TextView.class);
        target.leaveThirdText = Utils.findRequiredViewAsType(source, R.id.leave_third_text, "field 'leaveThirdText'", TextView.class);
        target.timeFirstText = Utils.findRequiredViewAsType(source, R.id.time_first_text, "field 'timeFirstText'", TextView.class);
        target.timeSecondText = Utils.findRequiredViewAsType(source, R.id.time_second_text, "field 'timeSecondText'", TextView.class);
        target.timeThirdText = Utils.findRequiredViewAsType(source, R.id.time_third_text, "field 'timeThirdText'", TextView.class);
        // Four separate lookups are packed into one array in this order, so lines[0] is line_1 and
        // lines[3] is line_4.
        target.lines = Utils.arrayOf(
                Utils.findRequiredView(source, R.id.line_1, "field 'lines'"),
                Utils.findRequiredView(source, R.id.line_2, "field 'lines'"),
                Utils.findRequiredView(source, R.id.line_3, "field 'lines'"),
                Utils.findRequiredView(source, R.id.line_4, "field 'lines'")
        );
    }

    @Override
    public void unbind() {
        T target = this.target;
        // target is set to null at the end of the first unbind, so a second call reaches this
        // check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.firstTimelineLinear = null;
        target.secondTimelineLinear = null;
        target.thirdTimelineLinear = null;
        target.leaveFirstText = null;
        target.leaveSecondText = null;
        target.leaveThirdText = null;
        target.timeFirstText = null;
        target.timeSecondText = null;
        target.timeThirdText = null;
        target.lines = null;

        // Dropping the target here keeps this object from holding on to the frame after unbinding.
        this.target = null;
    }
}
