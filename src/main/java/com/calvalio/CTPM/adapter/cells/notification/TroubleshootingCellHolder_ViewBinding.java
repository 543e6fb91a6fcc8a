/*
 * Assigns TroubleshootingCellHolder's four view fields by id from a source view and clears them on
 * unbind. All four lookups are required, so a layout missing any of the ids fails at construction.
 * unbind works once per instance; a second call throws IllegalStateException.
 */
package com.calvalio.CTPM.adapter.cells.notification;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.SectionTitle;

public class TroubleshootingCellHolder_ViewBinding<T extends TroubleshootingCellHolder> implements Unbinder {
    protected T target;


    public TroubleshootingCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.titleSection = Utils.findRequiredViewAsType(source, R.id.title_section, "field 'titleSection'", SectionTitle.class);
        target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
        // Looked up as a plain View because the holder only tints it and sets a click listener on
        // it.
        target.testNotificationView = Utils.findRequiredView(source, R.id.test_notification, "field 'testNotificationView'");
        target.emptyText = Utils.findRequiredViewAsType(source, R.id.notification_empty, "field 'emptyText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means the bindings were already cleared.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        target.titleSection = null;
        target.titleText = null;
        target.testNotificationView = null;
        target.emptyText = null;
        this.target = null;
    }
}
