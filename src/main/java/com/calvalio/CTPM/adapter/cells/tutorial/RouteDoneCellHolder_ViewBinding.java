/*
 * Binds the one required ripple view into the holder's field and clears it on unbind; a second
 * unbind throws because the target is dropped after the first.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RippleView;

public class RouteDoneCellHolder_ViewBinding<T extends RouteDoneCellHolder> implements Unbinder {
    protected T target;

    public RouteDoneCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.doneRipple = Utils.findRequiredViewAsType(source, R.id.done_ripple, "field 'doneRipple'", RippleView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.doneRipple = null;

        this.target = null;
    }
}
