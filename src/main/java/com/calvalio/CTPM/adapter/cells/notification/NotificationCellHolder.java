/*
 * Renders one row of a sectioned notification list. bind maps the section number to a title, an
 * empty message and an inline icon, then shows either an empty-state prompt or a route cell styled
 * from the notification's route. A section header appears only at adapter position 0 or when the
 * caller passes nextGrouping. The bound notification is kept in a field, and the row's click
 * listener, attached only once a notification with a route has been bound, posts it on the default
 * EventBus.
 */
package com.calvalio.CTPM.adapter.cells.notification;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.NotificationEvents;
import com.calvalio.CTPM.model.cpp.Notification;
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.ui.drawables.RouteBackgroundDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.RouteCellStyler;

import org.greenrobot.eventbus.EventBus;

public class NotificationCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	@BindView(R.id.title_section) protected SectionTitle titleSection;
	@BindView(R.id.route_image_left) protected ImageView leftImage;
	@BindView(R.id.route_image_right) protected ImageView rightImage;
	@BindView(R.id.route_number) protected TextView shortNameText;
	@BindView(R.id.route_branch) protected TextView branchText;
	@BindView(R.id.notification_item) protected View notificationItem;
	@BindView(R.id.notification_empty) protected TextView emptyText;
	@BindView(R.id.notification_tap) protected TextView tapText;
	@BindView(R.id.notification_headsign) protected TextView headsignText;
	@BindView(R.id.notification_subscription) protected TextView subscriptionText;
	@BindView(R.id.notification_clear) protected View notificationClearView;
	@BindView(R.id.notificat_stop_name) protected TextView stopName;

	/**
	 * Overwritten by each bind call and read by onClick, so a tap always posts the notification
	 * bound most recently to this holder.
	 */
	private Notification notification;
	private Context context;


	public NotificationCellHolder(View itemView) {
		super(itemView);
		// Fills the @BindView fields from itemView, so it has to run before bind touches any of
		// them.
		ButterKnife.bind(this, itemView);
		context = itemView.getContext();
	}

	/**
	 * section 0 selects the alarms section and 1 the service alerts section; any other value
	 * leaves title, message and icon at -1, so getString(-1) and ImageSpan(-1) would then fail.
	 */
	public void bind(Notification notification, int section, boolean nextGrouping) {
		this.notification = notification;
		int emptyMessage = -1;
		int title = -1;
		int icon = -1;
		switch (section) {
			case 0:
				title = R.string.alarms;
				emptyMessage = R.string.empty_notifications_alarms;
				icon = R.drawable.inline_schedule;
				break;

			case 1:
				title = R.string.service_alerts;
				emptyMessage = R.string.empty_notifications_alerts;
				icon = R.drawable.inline_alerts;
				break;
		}

		if(titleSection != null) {
			// The header is shown for the first row or wherever the adapter signals a new group
			// starts; otherwise GONE takes it out of the layout so rows sit flush.
			if (getAdapterPosition() == 0 || nextGrouping) {
				titleSection.setVisibility(View.VISIBLE);
				titleSection.setTitle(context.getString(title).toUpperCase());
			} else titleSection.setVisibility(View.GONE);
		}

		if (notification.getRoute() == null) {
			// no route configured - show the empty message
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(emptyMessage);

			// Placeholder passed as the format argument of tap_to_configure so its position in the
			// formatted text can be found and covered by the icon span. For a formatted text like
			// "Tap <IMG> here", indexOf gives 4 and the span covers 4 to 9. The resource must
			// contain the format argument, or indexOf returns -1.
			final String imageCandidate = "<IMG>";
			String tap = context.getString(R.string.tap_to_configure, imageCandidate);
			int position = tap.indexOf(imageCandidate);

			SpannableString builder = new SpannableString(tap);
			ImageSpan imageSpan = new ImageSpan(context, icon);
			builder.setSpan(imageSpan, position, position + imageCandidate.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			tapText.setVisibility(View.VISIBLE);
			tapText.setText(builder);

			// The route cell is hidden here; the configured branch below hides emptyText again,
			// puts tapText's own text back and shows the route cell.
			notificationItem.setVisibility(View.GONE);
		} else {
			// case notification exists
			emptyText.setVisibility(View.GONE);
			tapText.setText(R.string.tap_to_change_notification_settings);
			notificationItem.setVisibility(View.VISIBLE);
			// A recycled view already carries a RouteBackgroundDrawable and reuses it; only a
			// fresh view gets a new one with 3dp corners and a 1dp border.
			RouteBackgroundDrawable cellBackgroundDrawable;
			if (notificationItem.getBackground() instanceof RouteBackgroundDrawable)
				cellBackgroundDrawable = (RouteBackgroundDrawable) notificationItem.getBackground();
			else {
				cellBackgroundDrawable = new RouteBackgroundDrawable(context);
				cellBackgroundDrawable.setCornerRadius(DimensionUtils.dpToPx(3, context));
				cellBackgroundDrawable.setBorder(0xff353632, (int) DimensionUtils.dpToPx(1, context));
			}

			// Called on every bind, reused or new, so the background follows the current route.
			cellBackgroundDrawable.setService(notification.getRoute());
			ViewCompat.setBackground(notificationItem, cellBackgroundDrawable);

			shortNameText.setTypeface(FontUtility.getTypeface(context));
			branchText.setTypeface(FontUtility.getTypeface(context));
			RouteCellStyler.setRouteLabelsWithSize(shortNameText, branchText, notification.getRoute(), false);
			RouteCellStyler.setRouteImages(leftImage, rightImage, shortNameText, notification.getRoute(), null);

			if (headsignText != null && headsignText != null) {
				headsignText.setText(notification.getRoute().getLongName());
				headsignText.setTextColor(notification.getRoute().getTextColor());
			}

			if(subscriptionText != null) {
				subscriptionText.setTextColor(notification.getRoute().getTextColor());
				// Only ALL_TIME and COMMUTE_HOURS set text; any other type leaves whatever text
				// the recycled view last showed.
				switch (notification.getServiceAlertType()){
					case ALL_TIME:
						subscriptionText.setText(R.string.at_all_times);
						break;
					case COMMUTE_HOURS:
						subscriptionText.setText(R.string.commute_hours_only);
						break;
				}

			}

			if (stopName != null) {
				// The stop line is shown only when the route's current direction has a stop, and
				// is hidden otherwise so a recycled row does not keep a stale name.
				if (notification.getRoute().getCurrentDirection().getStop() != null) {
					String stopNameText = context.getString(R.string.stop_name, notification.getRoute().getCurrentDirection().getStop().getName());
					stopName.setText(stopNameText);
					stopName.setTextColor(notification.getRoute().getTextColor());
					stopName.setVisibility(View.VISIBLE);
				} else stopName.setVisibility(View.GONE);
			}

			// The cast requires notification_clear to be an ImageView in every layout that
			// includes it.
			if(notificationClearView != null) {
				((ImageView) notificationClearView).setColorFilter(notification.getRoute().getTextColor());
			}

			// Only this branch attaches a listener; the empty-route branch attaches none.
			setupClickListener();
		}
	}

	private void setupClickListener() {
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Sends the stored notification so a subscriber can open its settings; the holder itself
		// does nothing more on tap.
		EventBus.getDefault().post(new NotificationEvents.NotificationReceived(notification));
	}
}
