/*
 * Assigns the eleven view fields of GoModeCellFrame from its inflated layout and clears them on
 * unbind. Every lookup is required, so a missing id, or a typed field whose view has a different
 * class, throws while ButterKnife.bind runs in init; once the fields are set, applyColors and
 * showStep can use them.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class GoModeCellFrame_ViewBinding<T extends GoModeCellFrame> implements Unbinder {
    protected T target;

    public GoModeCellFrame_ViewBinding(T target, View source) {
        this.target = target;

        target.endPointImage = Utils.findRequiredViewAsType(source, R.id.end_point_image, "field 'endPointImage'", ImageView.class);
        target.routeImage = Utils.findRequiredViewAsType(source, R.id.route_image, "field 'routeImage'", ImageView.class);
        target.manImage = Utils.findRequiredViewAsType(source, R.id.man_image, "field 'manImage'", ImageView.class);
        target.userPositionFrame = Utils.findRequiredViewAsType(source, R.id.user_position_frame, "field 'userPositionFrame'", FrameLayout.class);
        target.userPositionImage = Utils.findRequiredViewAsType(source, R.id.user_position_image, "field 'userPositionImage'", ImageView.class);
        target.bubbleFrame = Utils.findRequiredViewAsType(source, R.id.bubble_frame, "field 'bubbleFrame'", FrameLayout.class);
        // The two line views are declared as plain View, so these lookups check only that the id
        // exists.
        target.walkLineView = Utils.findRequiredView(source, R.id.walk_line_view, "field 'walkLineView'");
        target.endLineView = Utils.findRequiredView(source, R.id.end_line_view, "field 'endLineView'");
        target.bubbleText = Utils.findRequiredViewAsType(source, R.id.bubble_text, "field 'bubbleText'", TextView.class);
        target.bubbleGoFrame = Utils.findRequiredViewAsType(source, R.id.bubble_go_frame, "field 'bubbleGoFrame'", FrameLayout.class);
        target.bubbleGoImage = Utils.findRequiredViewAsType(source, R.id.bubble_go_image, "field 'bubbleGoImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // unbind may run only once; the first call clears target and a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // After this every view field is null, so any GoModeCellFrame method that touches them
        // would fail.
        target.endPointImage = null;
        target.routeImage = null;
        target.manImage = null;
        target.userPositionFrame = null;
        target.userPositionImage = null;
        target.bubbleFrame = null;
        target.walkLineView = null;
        target.endLineView = null;
        target.bubbleText = null;
        target.bubbleGoFrame = null;
        target.bubbleGoImage = null;

        this.target = null;
    }
}
