/*
 * Renders the troubleshooting row: an optional header, an explanatory message and a button that
 * sends a test notification. Tapping the button first fetches a push token asynchronously, and
 * only when the callback delivers it does NotificationLoader request a test notification for this
 * app's package and that token.
 */
package com.calvalio.CTPM.adapter.cells.notification;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.loader.NotificationLoader;
import com.calvalio.CTPM.model.cpp.Notification;
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.util.AlertPackageResolver;
import com.calvalio.CTPM.util.MapIconRenderer;

public class TroubleshootingCellHolder extends RecyclerView.ViewHolder {
	@BindView(R.id.title_section) protected SectionTitle titleSection;
	@BindView(R.id.title) protected TextView titleText;
	@BindView(R.id.test_notification) protected View testNotificationView;
	@BindView(R.id.notification_empty) protected TextView emptyText;
	private Context context;

	public TroubleshootingCellHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
		context = itemView.getContext();
	}

	public void bind(Notification notification, boolean nextGrouping) {
		if (titleSection != null) {
			if (getAdapterPosition() == 0 || nextGrouping) {
				titleSection.setVisibility(View.VISIBLE);
				// The header text goes into the separate titleText view rather than through
				// SectionTitle, and is upper-cased like the other section headers.
				titleText.setText(context.getString(R.string.troubleshooting).toUpperCase());
			} else titleSection.setVisibility(View.GONE);
		}

		// Only troubleshooting notifications get the message and the click listener; for any other
		// notification these views keep their previous state.
		if (notification.isTroubleshootingSection()) {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(context.getString(R.string.troubleshooting_message));

			MapIconRenderer.tintBackground(testNotificationView, R.color.main_text_color);

			testNotificationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Two-step flow: the test request is made inside the token callback, so
					// nothing is sent until a token arrives.
					AlertPackageResolver.fetchPushToken(true, context, new AlertPackageResolver.PickerCallback() {
						@Override
						public void onTokenReceived(String alertPackage) {
							NotificationLoader.testNotifications(context.getPackageName(), alertPackage);
						}
					});
				}
			});
		}
	}
}
