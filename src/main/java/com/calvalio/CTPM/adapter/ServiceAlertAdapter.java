/*
 * Turns ServiceAlert objects into list rows. addAlerts appends a batch. getView inflates a row or
 * reuses one, finding its holder through the view tag, then colours the bar by severity, sets
 * plain or HTML text, and shows or hides the period built by formatPeriod.
 */
package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.ServiceAlert;

import java.util.Arrays;
import java.util.Date;

/**
 * Service alerts of a route, one row each: a bar in the colour of the severity, the alert text
 * and when it applies.
 */
public class ServiceAlertAdapter extends ArrayAdapter<ServiceAlert> {

    public ServiceAlertAdapter(FragmentActivity activity) {
        // Resource id 0 is passed because getView inflates every row itself instead of letting
        // ArrayAdapter do it.
        super(activity, 0);
    }

    /**
     * The hours during which commute-hours subscribers are notified, as the library reports them.
     */
    public static String getActiveHoursText(Context context) {
        return ServiceAlertLoader.getCurrentSelectedHours();
    }

    public void addAlerts(ServiceAlert[] alerts) {
        // Appends after the alerts already held; nothing here clears the earlier ones.
        addAll(Arrays.asList(alerts));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_service_alert, parent, false);
            holder = new ViewHolder(convertView);
            // The holder rides on the view as its tag, so a recycled row skips the view lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceAlert alert = getItem(position);
        Context context = parent.getContext();

        // The placeholder "good service" row has no severity and is drawn in the good colour.
        int color = alert.getSeverity() != null ? alert.getSeverity().getColor() : ContextCompat.getColor(context, R.color.alert_good);
        holder.severity.setBackgroundColor(color);

        // A null content shows as empty text instead of failing.
        String content = alert.getContent() == null ? "" : alert.getContent();
        if (alert.isContentHTML()) {
            holder.content.setText(Html.fromHtml(content));
            // LinkMovementMethod makes links in the HTML tappable; the plain branch resets it to
            // null because a reused row may still carry it from an HTML alert.
            holder.content.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.content.setText(content);
            holder.content.setMovementMethod(null);
        }

        CharSequence period = formatPeriod(context, alert.getStartAt(), alert.getPlannedEndAt());
        holder.date.setText(period);
        // An empty period, as when the alert has no start, hides the date line so the row leaves
        // no blank gap.
        holder.date.setVisibility(period.length() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * "start – end", or only the start when no end is planned; empty without a start.
     */
    private static CharSequence formatPeriod(Context context, Date start, Date end) {
        if (start == null) {
            return "";
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
        // An end before the start is treated as no end: a 10:00 start with a 9:00 end shows only
        // the start time.
        if (end == null || end.before(start)) {
            return DateUtils.formatDateTime(context, start.getTime(), flags);
        }
        return DateUtils.formatDateRange(context, start.getTime(), end.getTime(), flags);
    }

    static class ViewHolder {
        @BindView(R.id.alert_severity)
        View severity;
        @BindView(R.id.alert_content)
        TextView content;
        @BindView(R.id.alert_date)
        TextView date;

        ViewHolder(View view) {
            // Fills the annotated fields through the generated
            // ServiceAlertAdapter$ViewHolder_ViewBinding, which throws if any view is missing.
            ButterKnife.bind(this, view);
        }
    }
}
