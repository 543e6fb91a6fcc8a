/*
 * Binds the one required title text view into the holder's field and clears it on unbind; a second
 * unbind throws because the target is dropped after the first.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class RouteTitleCellHolder_ViewBinding<T extends RouteTitleCellHolder> implements Unbinder {
    protected T target;

    public RouteTitleCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.titleText = null;

        this.target = null;
    }
}
