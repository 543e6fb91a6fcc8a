/*
 * Binds ConfirmationView's six text views to the inflated layout, and routes clicks on the unlock
 * and no-thanks buttons to onUnlockClick and onNoThanksClick through debouncing listeners. unbind
 * nulls all six fields, detaches both listeners and drops the target. It throws
 * IllegalStateException if the bindings were already cleared.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class ConfirmationView_ViewBinding<T extends ConfirmationView> implements Unbinder {
    protected T target;

    /**
     * Separate references to the two clickable views let unbind remove their listeners even after
     * the target's fields are nulled.
     */
    private View unlockButtonView;

    private View noThanksButtonView;

    public ConfirmationView_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.title = Utils.findRequiredViewAsType(source, R.id.confirmation_title, "field 'title'", TextView.class);
        // The description names both the field and the method, so a missing id yields an error
        // from findRequiredView that points at both.
        view = Utils.findRequiredView(source, R.id.unlock_button, "field 'unlockButton' and method 'onUnlockClick'");
        target.unlockButton = Utils.castView(view, R.id.unlock_button, "field 'unlockButton'", TextView.class);
        unlockButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUnlockClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.no_thanks_button, "field 'noThanksButton' and method 'onNoThanksClick'");
        target.noThanksButton = Utils.castView(view, R.id.no_thanks_button, "field 'noThanksButton'", TextView.class);
        noThanksButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNoThanksClick();
            }
        });
        // These three views get no click listener, so only their fields are set.
        target.planExpires = Utils.findRequiredViewAsType(source, R.id.plan_expires, "field 'planExpires'", TextView.class);
        target.currentPlan = Utils.findRequiredViewAsType(source, R.id.current_plan, "field 'currentPlan'", TextView.class);
        target.unlockStation = Utils.findRequiredViewAsType(source, R.id.unlock_station, "field 'unlockStation'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.unlockButton = null;
        target.noThanksButton = null;
        target.planExpires = null;
        target.currentPlan = null;
        target.unlockStation = null;

        // Detaching the listeners drops the references they hold to the target.
        unlockButtonView.setOnClickListener(null);
        unlockButtonView = null;
        noThanksButtonView.setOnClickListener(null);
        noThanksButtonView = null;

        this.target = null;
    }
}
