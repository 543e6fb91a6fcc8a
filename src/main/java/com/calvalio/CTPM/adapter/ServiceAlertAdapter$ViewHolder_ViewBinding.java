/*
 * Fills a ServiceAlertAdapter.ViewHolder's view fields from an inflated row by id when the holder
 * binds itself, and later empties them. The only state is the target reference, which is held from
 * construction until unbind.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

/**
 * Binds the severity bar, the text and the period of an alert row; unbind clears them and can run
 * only once.
 */
public class ServiceAlertAdapter$ViewHolder_ViewBinding<T extends ServiceAlertAdapter.ViewHolder> implements Unbinder {
    protected T target;

    public ServiceAlertAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredView throws when the id is absent from source, so a layout without
        // alert_severity fails while the row is being built rather than on first use.
        target.severity = Utils.findRequiredView(source, R.id.alert_severity, "field 'severity'");
        target.content = Utils.findRequiredViewAsType(source, R.id.alert_content, "field 'content'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.alert_date, "field 'date'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.severity = null;
        target.content = null;
        target.date = null;

        // Dropping the target is what the null check above uses to detect a second unbind.
        this.target = null;
    }
}
