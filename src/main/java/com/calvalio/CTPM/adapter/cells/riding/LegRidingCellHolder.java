/*
 * Renders one leg of a riding-mode trip from a LegViewModel. bind stores the model, then bindImage
 * picks the leg icon and bindText fills the header, departure line, start block, details, alert
 * button and end block. Each bind sets these text views, the alert button and the last badge
 * visible or GONE explicitly, so a recycled holder does not keep a previous leg's content. One
 * LegConnectorDrawable per holder is reused for link legs, and bindText drives its selected and
 * title-anchored flags. onClick routes taps by view id to EventBus events, and the alert case
 * reads the stored model.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.ServiceAlert;
import com.calvalio.CTPM.model.cpp.riding.ActionViewModel;
import com.calvalio.CTPM.model.cpp.riding.LegViewModel;
import com.calvalio.CTPM.ui.drawables.LegConnectorDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;

public class LegRidingCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	@BindView(R.id.leg_image) protected ImageView image;
	@BindView(R.id.leg_header) protected TextView header;
	@BindView(R.id.leg_start_route) protected TextView route;
	@BindView(R.id.leg_start_hint) protected TextView startHint;
	@BindView(R.id.leg_start_title) protected TextView startTitle;
	@BindView(R.id.leg_start_detail) protected TextView startDetail;
	@BindView(R.id.leg_next) protected TextView next;
	@BindView(R.id.leg_last) protected View last;
	@BindView(R.id.leg_alerts) protected ImageButton alerts;
	@BindView(R.id.leg_details) protected TextView details;
	@BindView(R.id.leg_end_hint) protected TextView endHint;
	@BindView(R.id.leg_end_title) protected TextView endTitle;
	@BindView(R.id.leg_end_detail) protected TextView endDetail;
	@BindView(R.id.separator) protected View separator;

	/**
	 * Created once per holder around the item view group and reused across binds; bindText updates
	 * its selected and anchoring state.
	 */
	private LegConnectorDrawable legDrawable;
	private LegViewModel model;

	public LegRidingCellHolder(View itemView) {
		super(itemView);
		ButterKnife.bind(this, itemView);
		legDrawable = new LegConnectorDrawable((ViewGroup) itemView);
		// The alert button's listener is set once here, while the header and end title listeners
		// are added or removed on each bind.
		alerts.setOnClickListener(this);
	}

	public void bind(LegViewModel model) {
		this.model = model;
		bindImage(model);
		bindText(model);
	}

	private void bindImage(LegViewModel model) {
		// With a null imageType the image view is not touched and keeps whatever it showed before.
		if (model.imageType != null) {
			// link legs are drawn with the connector drawable instead of an icon
			if ("riding-mode-leg-link".equals(model.iconName) || "riding-mode-leg-link-long".equals(model.iconName)) {
				legDrawable.setLineColor(model.color);
				image.setImageDrawable(legDrawable);
				image.setVisibility(View.VISIBLE);
			} else {
				switch (model.imageType) {
					case FAVORITE:
						// FAVORITE legs get a small pin bitmap rendered with the icon name and leg
						// colour.
						Bitmap bitmap = MapIconRenderer.createSmallPinIcon(itemView.getContext(), model.iconName, model.color);
						image.setImageBitmap(bitmap);
						image.setVisibility(View.VISIBLE);
						break;
					case LOCAL:
						Drawable drawable = ViewUtils.getDrawableByName(itemView.getContext(), model.iconName);
						image.setImageDrawable(drawable);
						image.setVisibility(View.VISIBLE);
						break;
					default:
						image.setVisibility(View.GONE);
						break;
				}
			}
		}
	}

	private void bindText(LegViewModel model) {
		if (!NumberFormatUtils.isEmpty(model.title)) {
			RichTextUtils.setMarkupText(model.title, header);
			header.setVisibility(View.VISIBLE);
			// Padding step of 5dp: an expanded header becomes a tappable highlighted pill with
			// 10dp horizontal and 5dp vertical padding.
			int padding = DimensionUtils.dpToPxInt(5, itemView.getContext());
			if (model.expanded) {
				header.setOnClickListener(this);
				header.setBackgroundResource(R.drawable.rounded_button);
				int bgcolor = ContextCompat.getColor(itemView.getContext(), R.color.highlight_background);
				header.getBackground().setColorFilter(bgcolor, PorterDuff.Mode.SRC_ATOP);
				header.setPadding(padding * 2, padding, padding * 2, padding);
			} else {
				// A collapsed header drops its listener and background but keeps a 10dp left
				// indent so text stays aligned.
				header.setOnClickListener(null);
				header.setBackgroundResource(0);
				header.setPadding(padding * 2, 0, 0, 0);
			}
		} else {
			header.setVisibility(View.GONE);
		}
		if (!NumberFormatUtils.isEmpty(model.departure)) {
			// Departure and arrival are joined into one markup string and the bold span covers the
			// first departure.length() characters; with departure "8:15" and arrival " to 8:40",
			// bold covers index 0 to 4.
			SpannableString spannableString = RichTextUtils.buildMarkupSpannable(!NumberFormatUtils.isEmpty(model.arrival) ? model.departure + model.arrival : model.departure, route, false, false);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, model.departure.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			route.setText(spannableString, TextView.BufferType.SPANNABLE);
			route.setVisibility(View.VISIBLE);
		} else route.setVisibility(View.GONE);
		if (model.primaryInfo != null) {
			if (!NumberFormatUtils.isEmpty(model.primaryInfo.hint)) {
				RichTextUtils.setMarkupText(model.primaryInfo.hint, startHint);
				startHint.setVisibility(View.VISIBLE);
			} else startHint.setVisibility(View.GONE);
			if (!NumberFormatUtils.isEmpty(model.primaryInfo.title)) {
				RichTextUtils.setMarkupText(model.primaryInfo.title, startTitle);
				startTitle.setTextColor(model.primaryInfo.titleColor);
				startTitle.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams) separator.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.leg_end_title_container);
				startHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			} else {
				startTitle.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams) separator.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.leg_start_hint);
				startHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			if (!NumberFormatUtils.isEmpty(model.primaryInfo.detail)) {
				// The detail flag is handed to the markup helper, and the bold option picks the
				// typeface, reset to DEFAULT otherwise for recycled views.
				RichTextUtils.setMarkupTextWithFlag(model.primaryInfo.detail, startDetail, model.primaryInfo.detailFlag);
				if (model.primaryInfo.detailBold) startDetail.setTypeface(Typeface.DEFAULT_BOLD);
				else startDetail.setTypeface(Typeface.DEFAULT);
				startDetail.setVisibility(View.VISIBLE);
			} else startDetail.setVisibility(View.GONE);
			if (!NumberFormatUtils.isEmpty(model.primaryInfo.next)) {
				RichTextUtils.setMarkupTextWithFlags(model.primaryInfo.next, next, false, true);
				next.setVisibility(View.VISIBLE);
			} else next.setVisibility(View.GONE);
			// The last marker's background is tinted gray each time it is shown.
			if (model.primaryInfo.last) {
				last.setVisibility(View.VISIBLE);
				int color = ContextCompat.getColor(last.getContext(), R.color.gray_bubble_elements);
				last.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			} else last.setVisibility(View.GONE);
		} else {
			startHint.setVisibility(View.GONE);
			startTitle.setVisibility(View.GONE);
			startDetail.setVisibility(View.GONE);
			next.setVisibility(View.GONE);
			last.setVisibility(View.GONE);
		}
		// Details appear only when there is secondary info and a non-empty subtitle.
		if (model.secondaryInfo != null && !NumberFormatUtils.isEmpty(model.subtitle)) {
			RichTextUtils.setMarkupText(model.subtitle, details);
			details.setVisibility(View.VISIBLE);
		} else details.setVisibility(View.GONE);
		// Real-time legs set the connector drawable to its selected state.
		legDrawable.setSelected(model.realTime);
		// The alert button needs secondary info, an alert type other than NONE, and departure
		// text; the connector is title-anchored exactly when the button shows.
		if (model.secondaryInfo != null && model.alertType != LegViewModel.ServiceAlertType.NONE && !NumberFormatUtils.isEmpty(model.departure)) {
			alerts.setVisibility(View.VISIBLE);
			legDrawable.setTitleAnchored(true);
			// A type other than WARNING or INFO keeps the image and tint the button already had.
			if (model.alertType == LegViewModel.ServiceAlertType.WARNING) {
				alerts.setImageResource(R.drawable.go_alert);
				alerts.setColorFilter(ServiceAlert.Severity.WARNING.getColor(), PorterDuff.Mode.SRC_ATOP);
			} else if (model.alertType == LegViewModel.ServiceAlertType.INFO) {
				alerts.setImageResource(R.drawable.go_minor_alert);
				alerts.setColorFilter(ServiceAlert.Severity.INFO.getColor(), PorterDuff.Mode.SRC_ATOP);
			}
		} else {
			alerts.setVisibility(View.GONE);
			legDrawable.setTitleAnchored(false);
		}
		if (model.secondaryInfo != null) {
			if (!NumberFormatUtils.isEmpty(model.secondaryInfo.hint)) {
				RichTextUtils.setMarkupText(model.secondaryInfo.hint, endHint);
				endHint.setVisibility(View.VISIBLE);
			} else endHint.setVisibility(View.GONE);
			if (!NumberFormatUtils.isEmpty(model.secondaryInfo.title)) {
				RichTextUtils.setMarkupText(model.secondaryInfo.title, endTitle);
				endTitle.setTextColor(model.secondaryInfo.titleColor);
				endTitle.setVisibility(View.VISIBLE);
			} else endTitle.setVisibility(View.GONE);
			if (!NumberFormatUtils.isEmpty(model.secondaryInfo.detail)) {
				RichTextUtils.setMarkupTextWithFlag(model.secondaryInfo.detail, endDetail, model.secondaryInfo.detailFlag);
				if (model.secondaryInfo.detailBold) endDetail.setTypeface(Typeface.DEFAULT_BOLD);
				else endDetail.setTypeface(Typeface.DEFAULT);
				endDetail.setVisibility(View.VISIBLE);
			} else endDetail.setVisibility(View.GONE);
			// Same 5dp step as the header; a clickable end title gets the highlighted pill and the
			// detail gains 5dp vertical padding to match.
			int padding = DimensionUtils.dpToPxInt(5, itemView.getContext());
			if (model.secondaryInfo.clickable) {
				endTitle.setOnClickListener(this);
				endTitle.setBackgroundResource(R.drawable.rounded_button);
				int bgcolor = ContextCompat.getColor(itemView.getContext(), R.color.highlight_background);
				endTitle.getBackground().setColorFilter(bgcolor, PorterDuff.Mode.SRC_ATOP);
				endTitle.setPadding(padding * 2, padding, padding * 2, padding);
				endDetail.setPadding(0, padding, 0, padding);
			} else {
				// Non-clickable end titles lose listener and background and reset detail padding
				// to zero.
				endTitle.setOnClickListener(null);
				endTitle.setBackgroundResource(0);
				endTitle.setPadding(padding * 2, 0, 0, 0);
				endDetail.setPadding(0, 0, 0, 0);
			}
		} else {
			endHint.setVisibility(View.GONE);
			endTitle.setVisibility(View.GONE);
			endDetail.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id, so only the three views that register this listener reach a case.
		switch (v.getId()) {
			case R.id.leg_header:
				ActionViewModel action = new ActionViewModel(ActionViewModel.Type.CustomWalk);
				EventBus.getDefault().post(new RidingEvents.ActionViewModelEvent(action));
				break;
			case R.id.leg_end_title:
				EventBus.getDefault().post(new RidingEvents.RidingStopped());
				break;
			case R.id.leg_alerts:
				Bundle bundle = new Bundle();
				// The leg's route is passed as a serializable under "service"; routes that support
				// live data open the topics screen, all others the alert screen.
				bundle.putSerializable("service", model.getRoute());
				if (model.getRoute().isSupportLive()) {
					EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_topics, bundle));
				} else {
					EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_alert, bundle));
				}
				break;
		}
	}
}
