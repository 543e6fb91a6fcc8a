/*
 * Connects the reservation dialog's two date pickers and the until label to the views with
 * matching ids, each as a required lookup that fails when the view is missing or of another type.
 * unbind clears all three fields and the target, so a second call throws IllegalStateException.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HorizontalDatePicker;

public class CommunautoDateTimeDialog_ViewBinding<T extends CommunautoDateTimeDialog> implements Unbinder {
    protected T target;

    public CommunautoDateTimeDialog_ViewBinding(T target, View source) {
        this.target = target;

        target.startTime = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'startTime'", HorizontalDatePicker.class);
        target.endTime = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'endTime'", HorizontalDatePicker.class);
        target.until = Utils.findRequiredViewAsType(source, R.id.until, "field 'until'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.startTime = null;
        target.endTime = null;
        target.until = null;
        this.target = null;
    }
}
