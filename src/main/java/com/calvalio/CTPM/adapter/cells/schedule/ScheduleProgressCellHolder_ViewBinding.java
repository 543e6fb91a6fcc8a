/*
 * Assigns the loading image view of a ScheduleProgressCellHolder by id, and nulls it again on
 * unbind.
 */
package com.calvalio.CTPM.adapter.cells.schedule;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class ScheduleProgressCellHolder_ViewBinding<T extends ScheduleProgressCellHolder> implements Unbinder {
    protected T target;

    public ScheduleProgressCellHolder_ViewBinding(T target, View view) {
        this.target = target;

        target.loadingImage = Utils.findRequiredViewAsType(view, R.id.loading_image, "field 'loadingImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.loadingImage = null;

        this.target = null;
    }
}
