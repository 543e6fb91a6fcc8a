/*
 * Connects AddressView's view fields and click handlers to the inflated layout, and undoes that in
 * unbind. The constructor looks up each required id under the source view, casts it, stores it in
 * the target, and attaches debouncing click listeners that call onNextClick or onNoThanksClick.
 * unbind clears the same fields and listeners and may run only once.
 */
package com.calvalio.CTPM.ui.eightd;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class AddressView_ViewBinding<T extends AddressView> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can detach the listener after the target's field has been cleared.
     */
    private View nextButtonView;

    private View noThanksButtonView;

    public AddressView_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.title = Utils.findRequiredViewAsType(source, R.id.shipping_title, "field 'title'", TextView.class);
        target.copyAddress = Utils.findRequiredViewAsType(source, R.id.copy_shipping, "field 'copyAddress'", SwitchCompat.class);
        // findRequiredView throws when the id is absent, and its message names both the field and
        // the method.
        view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'onNextClick'");
        target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", TextView.class);
        nextButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextClick();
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
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds the target null and throws, so callers must unbind at most once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.copyAddress = null;
        target.nextButton = null;
        target.noThanksButton = null;

        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
        noThanksButtonView.setOnClickListener(null);
        noThanksButtonView = null;

        this.target = null;
    }
}
