/*
 * Connects a GoModeOBDDialog to its inflated layout by looking up a fixed set of views by id and
 * storing each in the dialog's field, and sends clicks on one button to the dialog. unbind clears
 * those fields and the click listener, and a second unbind throws.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class GoModeOBDDialog_ViewBinding<T extends GoModeOBDDialog> implements Unbinder {
    protected T target;

    /**
     * Kept only because it is the one view with a listener that unbind has to remove.
     */
    private View howWorksButtonView;

    public GoModeOBDDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // goLogo and routeBulletsContainer are stored as plain View with no cast, so the layout
        // may use any view type for them.
        view = Utils.findRequiredView(source, R.id.go_logo, "field 'goLogo'");
        target.goLogo = view;
        // findRequiredViewAsType looks the view up and casts it in one step, throwing if the id is
        // missing or the view has another type.
        target.subtitleText = Utils.findRequiredViewAsType(source, R.id.subtitle_text, "field 'subtitleText'", TextView.class);
        target.timelineFrame = Utils.findRequiredViewAsType(source, R.id.timeline_frame, "field 'timelineFrame'", FrameLayout.class);
        target.endPointImage = Utils.findRequiredViewAsType(source, R.id.end_point_image, "field 'endPointImage'", ImageView.class);
        target.routeImage = Utils.findRequiredViewAsType(source, R.id.route_image, "field 'routeImage'", ImageView.class);
        target.manImage = Utils.findRequiredViewAsType(source, R.id.man_image, "field 'manImage'", ImageView.class);
        target.userPositionImage = Utils.findRequiredViewAsType(source, R.id.user_position_image, "field 'userPositionImage'", ImageView.class);
        target.userPositionFrame = Utils.findRequiredViewAsType(source, R.id.user_position_frame, "field 'userPositionFrame'", FrameLayout.class);
        // The id keeps its capital E and must match the layout's id exactly.
        target.firstCollisionElement = Utils.findRequiredViewAsType(source, R.id.first_collision_Element, "field 'firstCollisionElement'", ImageView.class);
        target.endLineView = Utils.findRequiredView(source, R.id.end_line_view, "field 'endLineView'");
        // This button is bound both as a field and as a click source, so it is looked up once and
        // then cast and stored.
        view = Utils.findRequiredView(source, R.id.how_works_button, "field 'howWorksButton' and method 'howWorksButtonClick'");
        target.howWorksButton = Utils.castView(view, R.id.how_works_button, "field 'howWorksButton'", Button.class);
        howWorksButtonView = view;
        // The clicked view is not passed on; the dialog's handler takes no arguments.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.howWorksButtonClick();
            }
        });
        // Lookups have no order dependence; each reads only the source view and writes one field.
        target.bubbleText = Utils.findRequiredViewAsType(source, R.id.bubble_text, "field 'bubbleText'", TextView.class);
        target.bubbleFrame = Utils.findRequiredViewAsType(source, R.id.bubble_frame, "field 'bubbleFrame'", FrameLayout.class);
        target.dialogButton = Utils.findRequiredViewAsType(source, R.id.dialog_button, "field 'dialogButton'", Button.class);
        target.crowdCountLinear = Utils.findRequiredViewAsType(source, R.id.crowd_count, "field 'crowdCountLinear'", LinearLayout.class);
        target.crowdNumberText = Utils.findRequiredViewAsType(source, R.id.crowd_number, "field 'crowdNumberText'", TextView.class);
        target.smileOne = Utils.findRequiredViewAsType(source, R.id.smile_one, "field 'smileOne'", ImageView.class);
        target.smileTwo = Utils.findRequiredViewAsType(source, R.id.smile_two, "field 'smileTwo'", ImageView.class);
        target.smileThree = Utils.findRequiredViewAsType(source, R.id.smile_three, "field 'smileThree'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.route_bullets_container, "field 'routeBulletsContainer'");
        target.routeBulletsContainer = view;
        target.newInText = Utils.findRequiredViewAsType(source, R.id.new_in_text, "field 'newInText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Each field set in the constructor is cleared here, so a field added there has to be
        // cleared here as well.
        target.goLogo = null;
        target.subtitleText = null;
        target.timelineFrame = null;
        target.endPointImage = null;
        target.routeImage = null;
        target.manImage = null;
        target.userPositionImage = null;
        target.userPositionFrame = null;
        target.firstCollisionElement = null;
        target.endLineView = null;
        target.howWorksButton = null;
        target.bubbleText = null;
        target.bubbleFrame = null;
        target.dialogButton = null;
        target.crowdCountLinear = null;
        target.crowdNumberText = null;
        target.smileOne = null;
        target.smileTwo = null;
        target.smileThree = null;
        target.routeBulletsContainer = null;
        target.newInText = null;

        // Removing the listener drops the button's reference to the dialog through the anonymous
        // click handler.
        howWorksButtonView.setOnClickListener(null);
        howWorksButtonView = null;

        // A null target marks the binding as cleared, which the check above relies on.
        this.target = null;
    }
}
