/*
 * Looks up the tutorial layout's views and assigns each one to the matching field on the target.
 * unbind nulls those fields and drops the target, so a second unbind throws IllegalStateException.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.InfiniteScroll.HorizontalInfiniteCycleViewPager;

public class TutorialScreen_ViewBinding<T extends TutorialScreen> implements Unbinder {
    /**
     * Null after unbind, which marks the bindings as already cleared.
     */
    protected T target;

    public TutorialScreen_ViewBinding(T target, View view) {
        this.target = target;
        // Each lookup throws if the id is missing or the view is not of the given class, and the
        // field name in the string appears in that error.
        target.tutorialLinear = Utils.findRequiredViewAsType(view, R.id.commute_linear, "field 'tutorialLinear'", LinearLayout.class);
        target.confirmationLinear = Utils.findRequiredViewAsType(view, R.id.confirmation_linear, "field 'confirmationLinear'", LinearLayout.class);
        target.descriptionText = Utils.findRequiredViewAsType(view, R.id.description_text, "field 'descriptionText'", TextView.class);
        target.logoImage = Utils.findRequiredViewAsType(view, R.id.logo_image, "field 'logoImage'", ImageView.class);
        target.pager = Utils.findRequiredViewAsType(view, R.id.pager, "field 'pager'", HorizontalInfiniteCycleViewPager.class);
        target.pagination = Utils.findRequiredViewAsType(view, R.id.pagination, "field 'pagination'", ImageView.class);
        target.actionButton = Utils.findRequiredViewAsType(view, R.id.action_button, "field 'actionButton'", TextView.class);
        target.dismissButton = Utils.findRequiredViewAsType(view, R.id.dismiss_button, "field 'dismissButton'", TextView.class);
        target.confirmationActionButton = Utils.findRequiredViewAsType(view, R.id.confirmation_action_button, "field 'confirmationActionButton'", TextView.class);
        target.confirmationDismissButton = Utils.findRequiredViewAsType(view, R.id.confirmation_dismiss_button, "field 'confirmationDismissButton'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // This guard makes a repeated unbind fail loudly instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.tutorialLinear = null;
        target.confirmationLinear = null;
        target.descriptionText = null;
        target.logoImage = null;
        target.pager = null;
        target.pagination = null;
        target.actionButton = null;
        target.dismissButton = null;
        target.confirmationActionButton = null;
        target.confirmationDismissButton = null;

        // Dropping the target means the binding no longer references the fragment after unbind.
        this.target = null;
    }
}
