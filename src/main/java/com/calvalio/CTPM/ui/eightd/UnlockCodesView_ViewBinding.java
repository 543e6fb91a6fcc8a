/*
 * Connects UnlockCodesView's annotated fields to views found in a given view hierarchy, and
 * attaches its two click handlers. The constructor does all the binding, and unbind() undoes it
 * exactly once. Each lookup requires the view to exist, and typed lookups also check the view's
 * class.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.pbsc.UnlockCodesPager;

public class UnlockCodesView_ViewBinding<T extends UnlockCodesView> implements Unbinder {
    protected T target;
    /**
     * Kept so unbind() can remove the click listeners it attached.
     */
    private View doneButtonView;
    private View howToUnlockButtonView;

    public UnlockCodesView_ViewBinding(final T target, View source) {
        this.target = target;
        target.unlockCodesPager = Utils.findRequiredViewAsType(source, R.id.unlock_code_pager, "field 'unlockCodesPager'", UnlockCodesPager.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.unlock_title, "field 'title'", TextView.class);
        target.unlockExpire = Utils.findRequiredViewAsType(source, R.id.unlock_expire, "field 'unlockExpire'", TextView.class);
        target.pagination = Utils.findRequiredViewAsType(source, R.id.unlock_code_pagination, "field 'pagination'", ImageView.class);
        // Each button is looked up once as a plain View, then cast. The same view gets both the
        // field and the listener.
        doneButtonView = Utils.findRequiredView(source, R.id.got_it_button, "field 'doneButton' and method 'onDoneClick'");
        target.doneButton = Utils.castView(doneButtonView, R.id.got_it_button, "field 'doneButton'", TextView.class);
        // The debouncing listener drops rapid repeat clicks before they reach onDoneClick.
        doneButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDoneClick();
            }
        });
        howToUnlockButtonView = Utils.findRequiredView(source, R.id.how_to_unlock_button, "field 'howToUnlockButton' and method 'onHowToUnlockClick'");
        target.howToUnlockButton = Utils.castView(howToUnlockButtonView, R.id.how_to_unlock_button, "field 'howToUnlockButton'", TextView.class);
        howToUnlockButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onHowToUnlockClick();
            }
        });
        target.unlockCodeDisclaimer = Utils.findRequiredViewAsType(source, R.id.unlock_code_disclaimer, "field 'unlockCodeDisclaimer'", TextView.class);
    }

    /**
     * Allowed only once, because target is nulled at the end and a second call throws. It nulls
     * the view fields, then detaches the button listeners.
     */
    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.unlockCodesPager = null;
        target.title = null;
        target.unlockExpire = null;
        target.pagination = null;
        target.doneButton = null;
        target.howToUnlockButton = null;
        target.unlockCodeDisclaimer = null;

        doneButtonView.setOnClickListener(null);
        doneButtonView = null;
        howToUnlockButtonView.setOnClickListener(null);
        howToUnlockButtonView = null;

        this.target = null;
    }
}
