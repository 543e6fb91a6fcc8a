/*
 * Feeds a RecyclerView from one flat list of Notification entries and gives each entry one of two
 * row holders, chosen by isTroubleshootingSection. getItemViewType and onCreateViewHolder pick the
 * layout and holder. onBindViewHolder compares each entry's section with the previous entry's, so
 * the holder knows whether to draw a section title. The list is replaced as a whole by
 * setNotifications, and every row is then rebound.
 */
package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.notification.NotificationCellHolder;
import com.calvalio.CTPM.adapter.cells.notification.TroubleshootingCellHolder;
import com.calvalio.CTPM.model.cpp.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification screen's list, in sections: alarms, service alerts, then troubleshooting.
 * Each section starts with a title row; a section with nothing configured holds one empty entry.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types. Troubleshooting entries get their own layout and holder class.
     */
    private static final int TYPE_NOTIFICATION = 0;
    private static final int TYPE_TROUBLESHOOTING = 1;

    /**
     * Sections given to NotificationCellHolder.bind: 0 for alarms, 1 for service alerts.
     */
    private static final int SECTION_ALARMS = 0;
    private static final int SECTION_ALERTS = 1;
    /**
     * Used only in the comparison in onBindViewHolder. Troubleshooting rows go to
     * TroubleshootingCellHolder, so NotificationCellHolder.bind never receives this value.
     */
    private static final int SECTION_TROUBLESHOOTING = 2;

    private final List<Notification> notifications = new ArrayList<>();

    public NotificationAdapter() {
    }

    /**
     * The list must already be in section order.
     */
    public void setNotifications(List<Notification> notifications) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list are not seen until setNotifications is called again.
        this.notifications.clear();
        this.notifications.addAll(notifications);
        // Every row is rebound, so each row's section-title flag is worked out again against its
        // new neighbour.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return notifications.get(position).isTroubleshootingSection() ? TYPE_TROUBLESHOOTING : TYPE_NOTIFICATION;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TROUBLESHOOTING) {
            View view = inflater.inflate(R.layout.cell_troubleshooting, parent, false);
            return new TroubleshootingCellHolder(view);
        }
        View view = inflater.inflate(R.layout.cell_notification, parent, false);
        return new NotificationCellHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Notification notification = notifications.get(position);
        // A row opens a new section when it is the first row or the one before it belongs to another section.
        boolean newSection = position == 0 || sectionOf(notifications.get(position - 1)) != sectionOf(notification);

        // The holder class follows getItemViewType, which uses the same test, so the cast in the
        // else branch holds.
        if (holder instanceof TroubleshootingCellHolder) {
            ((TroubleshootingCellHolder) holder).bind(notification, newSection);
        } else {
            ((NotificationCellHolder) holder).bind(notification, sectionOf(notification), newSection);
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Alarms, and the empty entry standing for them, are in the alarm section; the rest are
     * service alerts.
     */
    private static int sectionOf(Notification notification) {
        if (notification.isTroubleshootingSection()) {
            return SECTION_TROUBLESHOOTING;
        }
        return notification.isAlarmNotification() ? SECTION_ALARMS : SECTION_ALERTS;
    }
}
