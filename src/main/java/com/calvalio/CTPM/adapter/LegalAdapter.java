/*
 * Shows legal entries for data feeds, one row per LegalItem, in an ArrayAdapter that starts empty
 * and is filled through addItems or addAll. getView takes a row's ViewHolder from its tag, or
 * inflates cell_legal when there is no row to reuse. It then fills a title, optional license text,
 * an optional update date and an optional button. The button's click either opens a Play Services
 * license dialog or launches a URL. The date is formatted with the Activity stored by setActivity
 * rather than the adapter's own context.
 */
package com.calvalio.CTPM.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.model.cpp.LegalItem;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.ArrayList;

public class LegalAdapter extends ArrayAdapter<LegalItem> {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public LegalAdapter(Context context) {
        // The backing list starts empty. getView is overridden and inflates cell_legal itself.
        super(context, R.layout.cell_legal, new ArrayList<LegalItem>());
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.cell_legal, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        LegalItem item = super.getItem(position);
        // toUpperCase uses the default locale, which the DefaultLocale lint suppression on this
        // method accepts.
        holder.title.setText(item.getFeedName().toUpperCase());
        holder.text.setText(item.getLicense());
        // The text is set before the emptiness check, so a null or empty license simply leaves the
        // view hidden.
        if (!NumberFormatUtils.isEmpty(item.getLicense())) {
            holder.text.setVisibility(View.VISIBLE);
        } else {
            holder.text.setVisibility(View.GONE);
        }

        if (item.getDate() != null) {
            holder.date.setVisibility(View.VISIBLE);
            java.text.DateFormat format = DateFormat.getDateFormat(activity);
            String date = format.format(item.getDate());
            holder.date.setText(super.getContext().getString(R.string.data_updated_on, date));
        } else {
            holder.date.setVisibility(View.GONE);
        }

        final String licenseUrl = item.getLicenseURL();
        // The literal "play" is a marker rather than a link and opens the Play Services license
        // dialog. Each branch installs a new listener, so a recycled row never keeps the previous
        // item's URL.
        if ("play".equals(licenseUrl)) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPlayServicesInfo();
                }
            });
        } else if (!NumberFormatUtils.isEmpty(licenseUrl)) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(licenseUrl);
                }
            });
        } else {
            holder.button.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void showPlayServicesInfo() {
        // The dialog message is the open-source license text that GoogleApiAvailability returns
        // for this context.
        DialogBuilders.createAlertBuilder(getContext(), R.style.DialogStyle)
                .setTitle("Google Play Services")
                .setMessage(com.google.android.gms.common.GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(getContext()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void openUrl(String licenseUrl) {
        // ACTION_VIEW lets the system pick an app that handles the parsed URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseUrl));
        super.getContext().startActivity(intent);
    }

    public void addItems(LegalItem... items) {
        // Notifications are turned off so the add calls in the loop don't each refresh the list.
        // One notifyDataSetChanged follows once all items are in, and an empty array still
        // triggers that single refresh.
        super.setNotifyOnChange(false);
        for (LegalItem item : items) {
            super.add(item);
        }
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    @Override
    public void addAll(LegalItem[] items) {
        addItems(items);
    }

    static class ViewHolder {
        @BindView(R.id.legal_title)
        TextView title;
        @BindView(R.id.legal_text)
        TextView text;
        @BindView(R.id.legal_date)
        TextView date;
        @BindView(R.id.legal_url)
        Button button;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
