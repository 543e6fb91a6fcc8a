/*
 * Shows the service alerts for the current route in a list. The list header holds the
 * push-notification button and the footer shows the last sync time. onViewCreated wires the list
 * and restarts ServiceAlertLoader, and each result goes through onLoadFinished to showAlerts.
 * showAlerts either fills the adapter or, once a refresh has been reported, shows the empty
 * placeholder with a joke. A Handler timer calls run to ask ServiceAlertLoader for fresh alerts,
 * and its onAlertUpdated callback restarts the loader. A subscription change chosen through
 * RouteAlertDialogs comes back to onSubscriptionChanged, which redraws the button. With no route,
 * the generic title is used and the button is hidden.
 */
package com.calvalio.CTPM.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.ServiceAlertAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.Joke;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ServiceAlert;
import com.calvalio.CTPM.ui.IconButton;
import com.calvalio.CTPM.ui.TransitListView;
import com.calvalio.CTPM.util.ListViewStyler;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.RouteAlertDialogs;
import com.calvalio.CTPM.util.NumberFormatUtils;

/**
 * The fragment is its own loader callbacks, subscription listener, alert listener and timer task,
 * so handler.post(this) and removeCallbacks(this) always refer to the refresh step in run.
 */
public class AlertScreen extends BaseItinerariesScreen implements LoaderManager.LoaderCallbacks<ServiceAlert[]>,
        TransitLib.SubscriptionListener, ServiceAlertLoader.AlertListener, Runnable {
    @BindView(R.id.empty_alerts)
    protected View emptyContainer;
    @BindView(R.id.alert_good_sync_date)
    protected TextView goodSyncDate;
    @BindView(R.id.alert_push_button)
    protected IconButton subscribeButton;
    @BindView(R.id.alert_joke_title)
    protected TextView jokeTitle;
    @BindView(R.id.alert_joke_text)
    protected TextView jokeText;
    @BindView(R.id.alert_joke_power)
    protected TextView jokePower;
    private View jokeSeparator;
    private ServiceAlertAdapter adapter;
    private TextView syncText;
    /**
     * Timer for run; the delayed posts in showAlerts and onAlertUpdated remove any pending run
     * first, so they restart the 20-second wait rather than stacking a second one.
     */
    private Handler handler = new Handler();
    /**
     * Starts at NEVER and is replaced by updateSubscription; onSubscribeClick reads it to choose
     * which menu to show.
     */
    private NearbyRoute.AlertSubscriptionType subscriptionType = NearbyRoute.AlertSubscriptionType.NEVER;
    /**
     * Link opened by onJokeClick; it is set only when a loaded joke has attribution markup or
     * text, and otherwise keeps its earlier value.
     */
    private String attributionUrl;
    /**
     * Becomes true on the first onAlertUpdated and never goes back; until then an empty result
     * triggers an immediate refresh instead of the placeholder, and run passes true as the last
     * argument of refreshAlerts.
     */
    private boolean alertUpdated = false;

    public AlertScreen() {
        super(R.layout.screen_alert);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstances) {
        super.onViewCreated(view, savedInstances);
        super.getTabStrip().setVisibility(View.GONE);
        // The adapter outlives the view, so its rows stay until the next result clears them.
        if (adapter == null) {
            adapter = new ServiceAlertAdapter(super.getActivity());
        }
        jokeSeparator = view.findViewById(R.id.alert_joke_separator);

        ImageView icon = (ImageView) view.findViewById(R.id.empty_alerts_icon);
        icon.setColorFilter(ContextCompat.getColor(super.getContext(), R.color.alert_good));

        TransitListView list = (TransitListView) view.findViewById(R.id.alertList);
        // The push button block is moved out of the layout into the list header: it must be
        // removed from its current parent before addHeaderView, it needs AbsListView layout params
        // as a list child, and the header count check keeps it from being added twice.
        if (list.getHeaderViewsCount() == 0) {
            // List header has push alert button.
            View headerView = view.findViewById(R.id.alert_push_button_parent);

            ViewGroup parent = (ViewGroup) headerView.getParent();
            parent.removeView(headerView);

            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            list.setHeaderDividersEnabled(false);
            list.addHeaderView(headerView);
        }
        list.setAdapter(adapter);

        // syncText is built once per fragment instance and added as the footer only at that
        // moment.
        if (syncText == null) {
            // List footer has service alerts sync status.
            createSyncText();
            list.setFooterDividersEnabled(false);
            list.addFooterView(syncText);
        }

        // updateSubscription reads the route's colours, so it is only called when a route is set;
        // without a route the subscribe button is hidden instead.
        if (super.getRoute() != null) {
            setupHeader(false);
            updateSubscription(ServiceAlertLoader.getSubscriptionType(super.getRoute()));

            ListViewStyler.applyStyle(list, super.getRoute().getColor());
        } else {
            setShortName(R.string.service_alerts);
            subscribeButton.setVisibility(View.GONE);
        }

        // Kick off alert loading
        super.getLoaderManager().restartLoader(R.id.loader_service_alert, null, this);
    }

    @Override
    public Loader<ServiceAlert[]> onCreateLoader(int id, Bundle args) {
        // The loader is tied to the current route, which is null on the generic alerts screen.
        return new ServiceAlertLoader(super.getActivity(), super.getRoute());
    }

    @Override
    public void onLoadFinished(Loader<ServiceAlert[]> loader, ServiceAlert[] data) {
        showAlerts(loader, data);
    }

    /**
     * Chooses among three outcomes: empty before any update (post run at once and return, leaving
     * the views as they are), empty after an update (show the placeholder and a joke), or alerts
     * present (hide the placeholder). For example, a first load of zero alerts posts run; its
     * refresh fires onAlertUpdated, which sets alertUpdated and restarts the loader, and the next
     * empty result reaches the placeholder.
     */
    public void showAlerts(Loader<ServiceAlert[]> loader, ServiceAlert[] alerts) {
        if (alerts == null || alerts.length == 0) {
            if (!alertUpdated) {
                // Request alerts right away and wait for the update before showing the no alerts placeholder.
                handler.post(this);
                return;
            }

            emptyContainer.setVisibility(View.VISIBLE);
            loadJoke();
        } else {
            emptyContainer.setVisibility(View.GONE);
        }

        // How often to refresh alerts.
        handler.removeCallbacks(this);
        // Removing and then posting resets the timer, so the next refresh runs 20,000 ms after the
        // latest result.
        handler.postDelayed(this, 20000);

        // The timer is already armed here, so a null array after an update still keeps refreshes
        // going while the list itself is left untouched.
        if (adapter == null || alerts == null) {
            return;
        }

        // Rows are rebuilt on every result, so the good-service row is added again each time it
        // applies.
        adapter.clear();

        if (alerts.length > 0) {
            ServiceAlert alert = alerts[0];
            // Only the first alert is checked: if it is a future alert, a row built from the
            // good-service text and colour is added ahead of the real alerts.
            if (alert.isFutureAlert()) {
                String goodText = super.getString(R.string.good_service);
                int goodColor = ContextCompat.getColor(super.getContext(), R.color.alert_good);

                ServiceAlert headerAlert = new ServiceAlert(-1, -1, "", goodText, false, "", -1L, -1L, -1L, -1L, goodColor, false);

                adapter.add(headerAlert);
            }

            // The footer shows the first alert's sync time as a numeric date with time and year,
            // and is hidden when that alert has no sync time.
            if (alert.getSyncedAt() != null) {
                String updatedDate = DateUtils.formatDateTime(super.getActivity(), alert.getSyncedAt().getTime(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME |
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                syncText.setText(super.getString(R.string.updated_on_date, updatedDate));
                syncText.setVisibility(View.VISIBLE);
            } else {
                syncText.setVisibility(View.GONE);
            }
        } else {
            // With no alerts the footer is hidden and the sync time moves to goodSyncDate inside
            // the placeholder, shown only when the loader reports a last sync time above zero.
            goodSyncDate.setVisibility(View.GONE);
            syncText.setVisibility(View.GONE);

            if (loader instanceof ServiceAlertLoader) {
                // Show the last sync time, even though there are no alerts being returned.
                long lastSyncTime = ((ServiceAlertLoader) loader).getLastSyncTime();
                if (lastSyncTime > 0) {
                    String updatedDate = DateUtils.formatDateTime(super.getActivity(), lastSyncTime,
                            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME |
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    goodSyncDate.setText(super.getString(R.string.updated_on_date, updatedDate));
                    goodSyncDate.setVisibility(View.VISIBLE);
                }
            }
        }

        // addAlerts runs after the optional good-service row, so that row stays first.
        adapter.addAlerts(alerts);
    }

    @Override
    public void onLoaderReset(Loader<ServiceAlert[]> loader) {

    }

    @Override
    public void onDestroyView() {
        // Stopping the timer keeps run from firing after the view is gone; onAlertUpdated also
        // returns early without a view, so it cannot re-arm it.
        handler.removeCallbacks(this);
        super.onDestroyView();
    }

    @Override
    public void onAlertUpdated() {
        // Updates that arrive after the activity starts finishing or the view is destroyed are
        // dropped, which also ends the refresh cycle.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        super.getLoaderManager().restartLoader(R.id.loader_service_alert, null, this);

        // With the flag set, the next empty result from the restarted loader shows the placeholder
        // instead of requesting another refresh.
        alertUpdated = true;
        handler.removeCallbacks(this);
        handler.postDelayed(this, 20000);
    }

    @Override
    public void run() {
        // Fetches fresh alerts for the current route, with results reported through
        // onAlertUpdated; the last argument is true only until the first update has arrived.
        ServiceAlertLoader.refreshAlerts(super.getRoute(), this, !alertUpdated);
    }

    @Override
    public void onSubscriptionChanged(final int index, final boolean success) {
        // The result is posted through the button so that the UI work runs on the main thread,
        // whatever thread the listener is called on.
        subscribeButton.post(new Runnable() {
            @Override
            public void run() {
                // The index selects an AlertSubscriptionType by declaration order; a failure or an
                // index past the last constant shows an error toast instead, unless the activity
                // is gone or finishing.
                if (success && index < NearbyRoute.AlertSubscriptionType.values().length) {
                    updateSubscription(NearbyRoute.AlertSubscriptionType.values()[index]);
                } else {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    Toast.makeText(getActivity(), R.string.push_notifications_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void updateSubscription(NearbyRoute.AlertSubscriptionType subscriptionType) {
        // findViewById on a view whose own id matches returns that view, so this local is the
        // bound button itself.
        IconButton subscribeButton = (IconButton) this.subscribeButton.findViewById(R.id.alert_push_button);

        this.subscriptionType = subscriptionType;

        // Each state sets a title and subtitle; only COMMUTE_HOURS puts the active-hours text from
        // ServiceAlertAdapter into its subtitle.
        switch (subscriptionType) {
            case NEVER:
                subscribeButton.setFormattedTitle(R.string.not_receiving_notifications);
                subscribeButton.setFormattedSubtitle(R.string.tap_to_change_notification_settings);

                break;
            case COMMUTE_HOURS:
                subscribeButton.setFormattedTitle(R.string.commute_hours_only);
                subscribeButton.setFormattedSubtitle(R.string.receiving_between, ServiceAlertAdapter.getActiveHoursText(this.subscribeButton
                        .getContext()));

                break;
            case ALL_TIME:
                subscribeButton.setFormattedTitle(R.string.at_all_times);
                subscribeButton.setFormattedSubtitle(R.string.tap_to_change_notification_settings);

                break;
        }

        // Subscribed states are tinted black, or with the route colour when the route uses white
        // text; NEVER uses the main and secondary text colours.
        int tint = Color.BLACK;
        if (super.getRoute().isUseWhiteTextColor()) {
            tint = super.getRoute().getColor();
        }

        if (subscriptionType != NearbyRoute.AlertSubscriptionType.NEVER) {
            subscribeButton.setColor(tint);
            subscribeButton.setTitleTextColor(tint);
            subscribeButton.setSubtitleTextColor(tint);
        } else {
            Context context = this.subscribeButton.getContext();
            subscribeButton.setColor(ContextCompat.getColor(context, R.color.main_text_color));
            subscribeButton.setTitleTextColor(ContextCompat.getColor(context, R.color.main_text_color));
            subscribeButton.setSubtitleTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        }
    }

    @OnClick({R.id.alert_joke_title, R.id.alert_joke_text, R.id.alert_joke_power})
    public void onJokeClick(View v) {
        // Any of the three joke views opens the attribution link in a viewing app, and a tap does
        // nothing while no link is set.
        if (!NumberFormatUtils.isEmpty(attributionUrl)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(attributionUrl));
            super.startActivity(i);
        }
    }

    @OnClick(R.id.alert_push_button)
    public void onSubscribeClick() {
        // An existing subscription opens the update menu, otherwise the subscribe menu; this
        // screen is passed as listener, so the chosen setting returns through
        // onSubscriptionChanged.
        int menu = subscriptionType != NearbyRoute.AlertSubscriptionType.NEVER ? R.menu.alert_update : R.menu.alert_subscribe;

        RouteAlertDialogs.showSubscriptionDialog(getActivity(), super.getRoute(), this, R.string.receive_notifications_for_reports, menu);
    }

    private void loadJoke() {
        // The joke loader runs outside the LoaderManager: a listener is registered and forceLoad
        // starts it, so each trip to the placeholder starts a new load.
        com.calvalio.CTPM.loader.JokeLoader loader = new com.calvalio.CTPM.loader.JokeLoader(super.getActivity());
        loader.registerListener(0, new Loader.OnLoadCompleteListener<Joke>() {
            @Override
            public void onLoadComplete(Loader<Joke> loader, Joke data) {
                // A null joke hides all joke views and the separator. Otherwise the title shows
                // only when non-empty, and the attribution prefers its markup, rendered to a
                // spannable, over plain text.
                if (data != null) {
                    // Joke
                    if (!NumberFormatUtils.isEmpty(data.getTitle())) {
                        jokeTitle.setText(data.getTitle());
                        jokeTitle.setVisibility(View.VISIBLE);
                    } else {
                        jokeTitle.setVisibility(View.GONE);
                    }

                    jokeText.setText(data.getText());
                    jokeText.setVisibility(View.VISIBLE);

                    // Attribution
                    if (!NumberFormatUtils.isEmpty(data.getAttributionMarkup())) {
                        attributionUrl = data.getAttributionURL();

                        CharSequence spannable = RichTextUtils.createMarkupSpannable(jokePower, data.getAttributionMarkup(),
                                RouteImageUtility.RouteImageType.AUTOMATIC);
                        jokePower.setText(spannable);

                        jokePower.setVisibility(View.VISIBLE);
                    } else if (!NumberFormatUtils.isEmpty(data.getAttribution())) {
                        attributionUrl = data.getAttributionURL();

                        jokePower.setText(data.getAttribution());

                        jokePower.setVisibility(View.VISIBLE);
                    } else {
                        jokePower.setVisibility(View.GONE);
                    }

                    jokeSeparator.setVisibility(View.VISIBLE);
                } else {
                    jokeTitle.setVisibility(View.GONE);
                    jokeText.setVisibility(View.GONE);
                    jokePower.setVisibility(View.GONE);
                    jokeSeparator.setVisibility(View.GONE);
                }
            }
        });
        loader.forceLoad();
    }

    private void createSyncText() {
        // The footer is sized like a one-line list cell, indented past the cell icon column, with
        // 12sp text, and stays hidden until showAlerts sets a sync time.
        int paddingLeft = super.getResources().getDimensionPixelOffset(R.dimen.cell_icon_and_padding);
        int paddingRight = super.getResources().getDimensionPixelOffset(R.dimen.cell_content_padding);
        int minHeight = super.getResources().getDimensionPixelOffset(R.dimen.cell_one_line_height);

        syncText = new TextView(super.getContext(), null, R.style.cell_subtitle);
        syncText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        syncText.setMinHeight(minHeight);
        syncText.setPadding(paddingLeft, 0, paddingRight, 0);
        syncText.setVisibility(View.GONE);
        syncText.setGravity(Gravity.CENTER_VERTICAL);
    }
}
