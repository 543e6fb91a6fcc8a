/*
 * Assigns NotificationCellHolder's view fields by id from a source view and clears them again on
 * unbind. Title, item, empty, tap, route image and route text views are required lookups, while
 * headsign, subscription and stop name are optional and can be null, which is why the holder tests
 * them before use. notificationClearView comes from plain findViewById, so it can be null as well.
 * unbind works once per instance; a second call throws IllegalStateException.
 */
package com.calvalio.CTPM.adapter.cells.notification;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.SectionTitle;

public class NotificationCellHolder_ViewBinding<T extends NotificationCellHolder> implements Unbinder {
    protected T target;


    public NotificationCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.titleSection = Utils.findRequiredViewAsType(source, R.id.title_section, "field 'titleSection'", SectionTitle.class);
        target.notificationItem = Utils.findRequiredView(source, R.id.notification_item, "field 'notificationItem'");
        target.emptyText = Utils.findRequiredViewAsType(source, R.id.notification_empty, "field 'emptyText'", TextView.class);
        target.tapText = Utils.findRequiredViewAsType(source, R.id.notification_tap, "field 'tapText'", TextView.class);
        target.leftImage = Utils.findRequiredViewAsType(source, R.id.route_image_left, "field 'leftImage'", ImageView.class);
        target.rightImage = Utils.findRequiredViewAsType(source, R.id.route_image_right, "field 'rightImage'", ImageView.class);
        target.shortNameText = Utils.findRequiredViewAsType(source, R.id.route_number, "field 'shortNameText'", TextView.class);
        target.branchText = Utils.findRequiredViewAsType(source, R.id.route_branch, "field 'branchText'", TextView.class);
        // Optional lookups return null when the layout lacks the id instead of failing, so these
        // three fields may stay null.
        target.headsignText = Utils.findOptionalViewAsType(source, R.id.notification_headsign, "field 'headsignText'", TextView.class);
        target.subscriptionText = Utils.findOptionalViewAsType(source, R.id.notification_subscription, "field 'subscriptionText'", TextView.class);
        // Direct findViewById, with no type check and no requirement that the view exists.
        target.notificationClearView = source.findViewById(R.id.notification_clear);
        target.stopName = Utils.findOptionalViewAsType(source, R.id.notificat_stop_name, "field 'stopName'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The stored target doubles as the bound-state flag: null means unbind already ran.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        target.titleSection = null;
        target.notificationItem = null;
        target.emptyText = null;
        target.tapText = null;
        target.leftImage = null;
        target.rightImage = null;
        target.shortNameText = null;
        target.branchText = null;
        target.headsignText = null;
        target.subscriptionText = null;
        target.notificationClearView = null;
        target.stopName = null;
        // Dropping the target reference makes any later unbind call hit the check above.
        this.target = null;
    }
}
