/*
 * Connects a RidingModeExitDialog to its inflated layout by storing four views in the dialog's
 * fields; unbind clears them and a second call throws.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class RidingModeExitDialog_ViewBinding<T extends RidingModeExitDialog> implements Unbinder {
    protected T target;

    public RidingModeExitDialog_ViewBinding(final T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type; there are no
        // listeners to attach here.
        target.mood = Utils.findRequiredViewAsType(source, R.id.mood, "field 'mood'", ImageView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
        target.ribbonText = Utils.findRequiredViewAsType(source, R.id.ribbon_text, "field 'ribbonText'", TextView.class);
        target.redText = Utils.findRequiredViewAsType(source, R.id.red_text, "field 'redText'", TextView.class);
    }

    @Override
    public void unbind() {
        // A null target means unbind already ran.
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mood = null;
        target.subtitle = null;
        target.ribbonText = null;
        target.redText = null;

        this.target = null;
    }
}
