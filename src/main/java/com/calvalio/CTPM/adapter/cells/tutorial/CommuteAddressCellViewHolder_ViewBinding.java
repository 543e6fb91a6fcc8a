/*
 * Assigns CommuteAddressCellViewHolder's two label fields from the row view and clears them on
 * unbind. Each lookup is required, so a missing id or a view that is not a TextView throws while
 * the holder is being bound.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class CommuteAddressCellViewHolder_ViewBinding<T extends CommuteAddressCellViewHolder> implements Unbinder {
    protected T target;

    public CommuteAddressCellViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.addressLabel = Utils.findRequiredViewAsType(source, R.id.address_label, "field 'addressLabel'", TextView.class);
        target.areaLabel = Utils.findRequiredViewAsType(source, R.id.area_label, "field 'areaLabel'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.addressLabel = null;
        target.areaLabel = null;

        this.target = null;
    }
}
