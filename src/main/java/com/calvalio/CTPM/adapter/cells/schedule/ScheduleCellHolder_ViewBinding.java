/*
 * Assigns the six views of a ScheduleCellHolder row to its protected fields by id, casting each
 * one to its declared type, and clears them on unbind. Each lookup is required, and a missing or
 * mistyped view fails with the quoted field name in the error. unbind can run only once, because
 * it nulls the target.
 */
package com.calvalio.CTPM.adapter.cells.schedule;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RealTimeSymbol;

public class ScheduleCellHolder_ViewBinding<T extends ScheduleCellHolder> implements Unbinder {
    protected T target;

    public ScheduleCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.textView = Utils.findRequiredViewAsType(source, R.id.schedule_time, "field 'textView'", TextView.class);
        target.timeScheduled = Utils.findRequiredViewAsType(source, R.id.schedule_time_scheduled, "field 'timeScheduled'",
                                                            TextView.class);
        target.headsign = Utils.findRequiredViewAsType(source, R.id.schedule_headsign, "field 'headsign'", TextView.class);
        // The realtime marker is cast to the app's RealTimeSymbol view, so the layout must use
        // that class for this id.
        target.indicator = Utils.findRequiredViewAsType(source, R.id.schedule_realtime, "field 'indicator'",
                                                        RealTimeSymbol.class);
        target.action = Utils.findRequiredViewAsType(source, R.id.schedule_action, "field 'action'", ImageView.class);
        target.alarmDelta = Utils.findRequiredViewAsType(source, R.id.schedule_alarm_delta, "field 'alarmDelta'",
                                                         TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, and calling it again is rejected.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.textView = null;
        target.timeScheduled = null;
        target.headsign = null;
        target.indicator = null;
        target.action = null;
        target.alarmDelta = null;

        // Clearing the target last lets the check above detect a repeated unbind.
        this.target = null;
    }
}
