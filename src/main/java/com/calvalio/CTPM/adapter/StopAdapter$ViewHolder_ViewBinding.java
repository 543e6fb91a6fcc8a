/*
 * Wires a StopAdapter row's views into its holder when ButterKnife.bind runs from the holder
 * constructor, and checks each lookup for presence and type. The only state is the target
 * reference, which is kept until unbind clears both the holder fields and itself.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

/**
 * Binds the marker, name, time and GO button of a stop row; unbind clears them and can run only
 * once.
 */
public class StopAdapter$ViewHolder_ViewBinding<T extends StopAdapter.ViewHolder> implements Unbinder {
    protected T target;

    public StopAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each view must be present and an instance of the given class, or construction throws and
        // the row cannot be built.
        target.marker = Utils.findRequiredViewAsType(source, R.id.stop_marker, "field 'marker'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.stop_name, "field 'name'", TextView.class);
        target.time = Utils.findRequiredViewAsType(source, R.id.stop_time, "field 'time'", TextView.class);
        target.go = Utils.findRequiredViewAsType(source, R.id.stop_go, "field 'go'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.marker = null;
        target.name = null;
        target.time = null;
        target.go = null;

        this.target = null;
    }
}
