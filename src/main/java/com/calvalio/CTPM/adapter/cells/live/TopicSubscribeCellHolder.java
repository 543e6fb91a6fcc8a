/*
 * Shows a route's push-alert subscription through one button in a list row and lets the user
 * change it. loadAlertStatus reads the stored subscription for a NearbyRoute and styles the
 * button, or collapses the row for any other service. A click opens a subscription dialog that
 * reports back through onSubscriptionChanged, which restyles the button on the UI thread. The
 * service given at construction is shared by all three paths.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.ServiceAlertAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyRoute.AlertSubscriptionType;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.IconButton;
import com.calvalio.CTPM.util.RouteAlertDialogs;

public class TopicSubscribeCellHolder extends RecyclerView.ViewHolder implements TransitLib.SubscriptionListener {

    @BindView(R.id.alert_push_button)
    IconButton subscribeButton;
    private NearbyService service;

    public TopicSubscribeCellHolder(View itemView, NearbyService service) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.service = service;
    }

    public void loadAlertStatus() {
        if (service != null && service instanceof NearbyRoute) {
            updateSubscriptionUi(ServiceAlertLoader.getSubscriptionType((NearbyRoute) service));
        } else {
            // Setting zero height as well as GONE keeps the collapsed row from taking any space in
            // the list.
            itemView.getLayoutParams().height = 0;
            itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSubscriptionChanged(final int which, final boolean success) {
        // Posting to the button runs the update on its UI thread, whatever thread the subscription
        // result arrives on.
        subscribeButton.post(new Runnable() {
            @Override
            public void run() {
                // Only a live TransitActivity host is updated; a finishing one gets neither a
                // toast nor a restyle.
                if (itemView.getContext() instanceof TransitActivity) {
                    TransitActivity transitActivity = (TransitActivity) itemView.getContext();
                    if (transitActivity != null && !transitActivity.isFinishing()) {
                        // which is an index into AlertSubscriptionType. A failure, or an index
                        // past the last constant, shows an error toast and leaves the button as it
                        // was.
                        if (!success || which >= AlertSubscriptionType.values().length) {
                            Toast.makeText(transitActivity, R.string.push_notifications_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        updateSubscriptionUi(AlertSubscriptionType.values()[which]);
                        // Redraws the options menu so it reflects the new subscription.
                        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(transitActivity);
                    }
                }
            }
        });
    }

    private void updateSubscriptionUi(AlertSubscriptionType alertSub) {
        // 0 marks a colour that was not chosen. While a colour stays 0 its setters below are
        // skipped, and that includes a real colour whose int value is 0.
        int primaryColor = 0;
        int textColor = 0;
        Context context = itemView.getContext();

        switch (alertSub) {
            case ALL_TIME:
                primaryColor = service.getPathColor();
                subscribeButton.setFormattedTitle(R.string.at_all_times);
                subscribeButton.setFormattedSubtitle(R.string.tap_to_change_notification_settings);
                textColor = primaryColor;
                break;
            case COMMUTE_HOURS:
                primaryColor = service.getPathColor();
                subscribeButton.setFormattedTitle(R.string.commute_hours_only);
                subscribeButton.setFormattedSubtitle(R.string.receiving_between, ServiceAlertAdapter.getActiveHoursText(context));
                textColor = primaryColor;
                break;
            case NEVER:
                primaryColor = ContextCompat.getColor(context, R.color.main_text_color);
                textColor = ContextCompat.getColor(context, R.color.secondary_text_color);
                subscribeButton.setFormattedTitle(R.string.not_receiving_notifications);
                subscribeButton.setFormattedSubtitle(R.string.tap_to_change_notification_settings);
                break;
        }
        if (primaryColor != 0) {
            subscribeButton.setColor(primaryColor);
            subscribeButton.setTitleTextColor(primaryColor);
        }
        if (textColor != 0) {
            subscribeButton.setSubtitleTextColor(textColor);
        }
    }

    /**
     * The cast assumes a NearbyRoute; loadAlertStatus collapses the row for other services. Any
     * subscription other than NEVER opens the update menu, NEVER opens the subscribe menu, and
     * this holder receives the result.
     */
    @OnClick(R.id.alert_push_button)
    public void onSubscribeClick() {
        NearbyRoute route = (NearbyRoute) service;
        int menuId = ServiceAlertLoader.getSubscriptionType(route) != AlertSubscriptionType.NEVER ? R.menu.alert_update : R.menu.alert_subscribe;
        RouteAlertDialogs.showSubscriptionDialog(itemView.getContext(), route, this, R.string.receive_notifications_for_reports, menuId);
    }
}
