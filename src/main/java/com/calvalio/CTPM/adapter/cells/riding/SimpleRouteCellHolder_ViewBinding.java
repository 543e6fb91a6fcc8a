/*
 * Looks up each view of a SimpleRouteCellHolder row by id and assigns it to the holder's matching
 * field, then clears those fields again on unbind. The constructor binds all five views at once,
 * and an error is raised if any one is missing or of the wrong type. unbind may be called only
 * once per instance.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SimpleRouteCellHolder_ViewBinding<T extends SimpleRouteCellHolder> implements Unbinder {
    protected T target;

    /**
     * Every lookup is required. The quoted field name is used in the error message raised when an
     * id cannot be found or cast.
     */
    public SimpleRouteCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.imageLeft = Utils.findRequiredViewAsType(source, R.id.image_left, "field 'imageLeft'", ImageView.class);
        target.shortName = Utils.findRequiredViewAsType(source, R.id.short_name, "field 'shortName'", TextView.class);
        target.imageRight = Utils.findRequiredViewAsType(source, R.id.image_right, "field 'imageRight'", ImageView.class);
        target.branch = Utils.findRequiredViewAsType(source, R.id.branch, "field 'branch'", TextView.class);
        target.headsign = Utils.findRequiredViewAsType(source, R.id.headsign, "field 'headsign'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second call throws, because target is set to null at the end of the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.imageLeft = null;
        target.shortName = null;
        target.imageRight = null;
        target.branch = null;
        target.headsign = null;

        // Dropping the reference also marks this binding as already cleared.
        this.target = null;
    }
}
