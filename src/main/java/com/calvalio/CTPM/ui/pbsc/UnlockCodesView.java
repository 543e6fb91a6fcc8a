/*
 * Shows the unlock codes fetched for a bike station as a step of a pbsc flow dialog. submit()
 * first checks the user's distance to the station, then fetches codes on a background thread. On
 * success, showCodes() fills the pager, pagination dots, title and disclaimer, and starts a
 * countdown that a Handler refreshes each second. The how-to button hides the dialog and posts a
 * web-view event. The view then stays registered on the EventBus until a BundleEvents.Started
 * event arrives and shows the dialog again, and webViewOpen carries that state across onResume().
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.pbsc.UnlockCodesAdapter;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.SelectionDotsDrawable;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class UnlockCodesView extends ViewDataLayout implements FlowDialog.Submittable {

    private UnlockCodesAdapter adapter;
    private SelectionDotsDrawable paginationDrawable;
    private boolean webViewOpen;
    /**
     * Non-null once the countdown has started, and startExpireTimer() uses it as its started flag.
     * Setting it back to null through the setter is what lets a new timer start.
     */
    private Handler updateExpireHandler;
    public Handler getUpdateExpireHandler(){
        return updateExpireHandler;
    }
    public void setUpdateExpireHandler(Handler updateExpireHandler){
        this.updateExpireHandler = updateExpireHandler;
    }

    /**
     * Expiry time of the codes shown last. startExpireTimer() does nothing until showCodes() sets
     * it.
     */
    private Date expireDate;
    @BindView(R.id.unlock_code_pager) protected UnlockCodesPager unlockCodesPager;
    @BindView(R.id.unlock_title) protected TextView title;
    @BindView(R.id.unlock_expire) protected TextView unlockExpire;
    @BindView(R.id.unlock_code_pagination) protected ImageView pagination;
    @BindView(R.id.got_it_button) protected TextView doneButton;
    @BindView(R.id.how_to_unlock_button) protected TextView howToUnlockButton;
    @BindView(R.id.unlock_code_disclaimer) protected TextView unlockCodeDisclaimer;

    public UnlockCodesView(Context context) {
        super(context);

        init();
    }

    public UnlockCodesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @TargetApi(11)
    public UnlockCodesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(21)
    public UnlockCodesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        super.setOrientation(VERTICAL);

        inflate(super.getContext(), R.layout.pbsc_plan_unlock, this);

        ButterKnife.bind(this);

        // The adapter receives the pager as well as the codes. Page selection is forwarded to
        // onPageChanged() to move the dot highlight and the adapter's selected position.
        adapter = new UnlockCodesAdapter(super.getContext(), unlockCodesPager);
        unlockCodesPager.setAdapter(adapter);
        unlockCodesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        paginationDrawable = new SelectionDotsDrawable(super.getContext());
        pagination.setImageDrawable(paginationDrawable);

        webViewOpen = false;

        // The how-to button gets a fixed gray tint here, while the done button takes the service
        // colour in setViewData().
        applyBackgroundTint(howToUnlockButton, ContextCompat.getColor(super.getContext(), R.color.pbsc_gray));
    }

    public void showCodes(List<String> codes, Date expire){
        // Needs viewData with a station, so it runs only after setViewData(). The station name is
        // made bold where it first occurs in the formatted title.
        String unlockTitle = super.getContext().getString(R.string.choose_bike_at_station_and_unlock, viewData.getStation().getName());
        int nameStart = unlockTitle.indexOf(viewData.getStation().getName());
        SpannableString spannableString = new SpannableString(unlockTitle);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameStart + viewData.getStation().getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension's pixel size is applied as is.
        title.setTextSize(0,getResources().getDimensionPixelSize(R.dimen.content));

        adapter.setCodes(codes);
        adapter.notifyDataSetChanged();

        // One dot is drawn per code, with the first selected. With one code or none, the dot row
        // is hidden.
        paginationDrawable.setSelection(codes.size(), 0, ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        if (codes.size()<=1){
            pagination.setVisibility(GONE);
        }else {
            pagination.setVisibility(VISIBLE);
        }

        // On each of the first three displays the count is raised while the button keeps its
        // visibility. From the fourth display on, the count stays at 3 and the button is hidden.
        if (PbscAccessService.getInstance(super.getContext()).getUnlockCount() >= 3){
            howToUnlockButton.setVisibility(GONE);
        }else{
            PbscAccessService.getInstance(super.getContext()).incrementUnlockCount();
        }

        Date expires = new Date(System.currentTimeMillis());
        long diff = expire.getTime() - expires.getTime();
        int min = (int) (TimeUnit.MILLISECONDS.toMinutes(diff));
        // Seconds left over after whole minutes: 125000 ms gives min 2 and sec 125 - 120 = 5. For
        // an expiry 5000 ms in the past, minutes truncate to 0 but sec is -5, so both values are
        // tested.
        int sec = (int) TimeUnit.MILLISECONDS.toSeconds(diff)-(int) TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));
        if (sec < 0 || min < 0) {
            unlockExpire.setText(super.getContext().getString(R.string.expired));
        }else {
            String expiration = String.format(getContext().getString(R.string.expires_in_min_sec), min, sec);
            unlockExpire.setText(expiration);
        }

        expireDate = expire;

        String disclaimer = super.getContext().getString(R.string.unlock_code_disclaimer);
        int maxBike = PbscAccessService.getInstance(viewData.getActivity()).getMaxBikes();
        // Only a single code on a plan allowing more than one bike adds the multi-usage note with
        // maxBike.
        if(codes.size() == 1 && maxBike > 1)
            disclaimer += " " + super.getContext().getString(R.string.unlock_code_multi_usage, maxBike);

        unlockCodeDisclaimer.setText(disclaimer);

        // Called after expireDate is set, since the timer reads it on every tick.
        startExpireTimer();
    }

    public void startExpireTimer(){
        // Returns while a handler is set or before any codes are shown. Repeated calls from
        // showCodes() and onResume() therefore post no second runnable.
        if(!(updateExpireHandler == null) || expireDate == null){
            return;
        }

        // Refreshes the remaining time once per second
        updateExpireHandler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                Date date = new Date(System.currentTimeMillis());
                long diff = expireDate.getTime() - date.getTime();
                int min = (int) (TimeUnit.MILLISECONDS.toMinutes(diff));
                int sec = (int) TimeUnit.MILLISECONDS.toSeconds(diff) - (int) TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff));
                // Uses the same minute and second split as showCodes(). It also turns the text red
                // once expired and restores the secondary colour otherwise.
                if (sec < 0 || min < 0) {
                    unlockExpire.setText(getContext().getString(R.string.expired));
                    unlockExpire.setTextColor(Color.RED);
                }else {
                    String expiration = String.format(getContext().getString(R.string.expires_in_min_sec), min, sec);
                    unlockExpire.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                    unlockExpire.setText(expiration);
                }

                // Keeps reposting after expiry, so the expired text is rewritten each second.
                updateExpireHandler.postDelayed(this, 1000);
            }
        };
        updateExpireHandler.postDelayed(r, 1000);
    }

    @Override
    public void setViewData(final PbscViewData viewData) {
        super.setViewData(viewData);

        applyBackgroundTint(doneButton, viewData.getService().getColor());
    }

    public void onPageChanged(int position) {
        // Recomputes the dots from the adapter's count so the highlight follows the selected page.
        paginationDrawable.setSelection(unlockCodesPager.getAdapter().getCount(), position, ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.got_it_button)
    public void onDoneClick() {
        viewData.getFlowDialog().submitStep();
    }

    @OnClick(R.id.how_to_unlock_button)
    public void onHowToUnlockClick() {
        // Registers first so that onWebViewDismiss() can reveal the dialog again. The check avoids
        // a double registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://mobility.example/banners/pbsc-unlock");
        bundle.putString("title", null);
        // Posts a request keyed by the screen_webview layout, carrying the URL and a null title.
        // The dialog is then hidden rather than dismissed, so it can be shown again.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
        ((PbscFlowDialog) viewData.getFlowDialog()).getDialog().hide();
        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_how_do_i_unlock, viewData.getService());
        webViewOpen = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebViewDismiss(BundleEvents.Started event) {
        // Unregisters on the first Started event. Later events reach this view only after
        // onHowToUnlockClick() or onResume() registers it again.
        EventBus.getDefault().unregister(this);
        if(viewData.getFlowDialog() != null && ((PbscFlowDialog) viewData.getFlowDialog()).getDialog()!= null)
            ((PbscFlowDialog) viewData.getFlowDialog()).getDialog().show();
        webViewOpen = false;
    }

    public void onResume(){
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // If the web view was open when the host resumed, the dialog is hidden again until the
        // Started event shows it.
        if (webViewOpen && viewData.getFlowDialog() != null && ((PbscFlowDialog) viewData.getFlowDialog()).getDialog()!= null) {
            ((PbscFlowDialog) viewData.getFlowDialog()).getDialog().hide();
        }

        startExpireTimer();
    }

    @Override
    public void submit() {
        final TransitActivity activity = (TransitActivity) viewData.getActivity();
        final String serviceName = PbscAccessService.getInstance(activity).getServiceName();

        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_get_unlock_code, viewData.getService());
        // Both trackers log the attempt before the distance check, so rejected attempts are
        // counted too.
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(activity).trackUnlockAttempt(viewData.getService(), viewData.getStation(), "unlock-code-attempt", serviceName);

        // When the user is too far away or has no known location, the step is pushed as failed, a
        // message is shown and the dialog closes before any request is made.
        if (!isWithinUnlockDistance(activity)) {
            viewData.getFlowDialog().pushStep(this, false);
            Toast.makeText(activity, activity.getText(R.string.unlock_distance_error), Toast.LENGTH_LONG).show();
            viewData.getFlowDialog().dismiss();
            return;
        }

        final Context context = super.getContext();

        new AsyncTask<Void, Void, Pair<List<String>, Date>>() {
            @Override
            protected Pair<List<String>, Date> doInBackground(Void... voids) {
                return loadCodes(voids);
            }

            @Override
            protected void onPostExecute(Pair<List<String>, Date> response) {
                onCodesFetched(response);
            }

            protected Pair<List<String>, Date> loadCodes(Void... voids) {
                return PbscAccessService.fetchUnlockCodes(context, viewData.getService(), viewData.getStation());
            }

            // A non-null date marks success. A null date means the first list entry holds an error
            // message, which is shown before the dialog closes. A null response leaves the dialog
            // unchanged.
            protected void onCodesFetched(Pair<List<String>, Date> response) {
                if (response != null) {
                    if (response.second != null) {
                        showCodes(response.first, response.second);
                        viewData.getFlowDialog().pushStep(UnlockCodesView.this, true);
                    } else {
                        viewData.getFlowDialog().pushStep(UnlockCodesView.this, false);
                        Toast.makeText(context, response.first.get(0), Toast.LENGTH_LONG).show();
                        viewData.getFlowDialog().dismiss();
                    }
                }
            }
        }.execute();
    }

    private boolean isWithinUnlockDistance(TransitActivity activity) {
        boolean wihtinUnlockDistance = true;
        JSONObject config = TransitLib.getInstance(activity).getConfig();
        // The remote config can turn the distance check off
        if (config == null || !config.optBoolean("ignore_bike_station_distance_to_unlock_validation")) {
            if (activity.getUserLocation() == null) {
                wihtinUnlockDistance = false;
            } else if (!(DistanceUtils.distanceBetween(activity.getUserLocation().getLatLng(), viewData.getStation().getPosition()) <= 500.0F)) {
                wihtinUnlockDistance = false;
            }
        }
        return wihtinUnlockDistance;
    }
}
