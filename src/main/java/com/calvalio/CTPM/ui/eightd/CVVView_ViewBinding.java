/*
 * Wires CVVView's title, continue button and code input to the inflated layout, with a debouncing
 * click listener on the continue button that calls onContinueClick. unbind clears the fields and
 * that listener, and throws if it is called again after clearing.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class CVVView_ViewBinding<T extends CVVView> implements Unbinder {
    protected T target;

    /**
     * Kept separately so unbind can remove the listener after the target's field is nulled.
     */
    private View continueView;

    public CVVView_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        view = Utils.findRequiredView(source, R.id.review_order, "field 'cvvContinue' and method 'onContinueClick'");
        target.cvvContinue = Utils.castView(view, R.id.review_order, "field 'cvvContinue'", TextView.class);
        continueView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onContinueClick();
            }
        });
        // A missing input id throws here, just like the views looked up before it.
        target.cvvText = Utils.findRequiredViewAsType(source, R.id.gift_code_text, "field 'cvvText'", EditText.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.cvvContinue = null;
        target.cvvText = null;

        continueView.setOnClickListener(null);
        continueView = null;

        this.target = null;
    }
}
