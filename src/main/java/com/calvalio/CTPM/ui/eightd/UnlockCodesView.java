/*
 * Shows the unlock codes fetched for a station as one step of a flow dialog, and counts down until
 * they expire. The dialog calls submit(), which checks the user's distance to the station, fetches
 * codes on a background task, and on success calls showUnlockCodes() and pushes this view as a
 * step. showUnlockCodes() fills the title, code pager, pagination dots, expiry text and
 * disclaimer, then starts a Handler loop that rewrites the expiry text each second. viewData (set
 * through setViewData) must be present before any of these run, and expireDate must be set before
 * the timer can start. howToShown records whether the how-to screen has hidden the dialog, so
 * refreshDialog() and onWebViewDismiss() can hide or re-show it.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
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
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.eightd.EightDFlowDialog;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.eightd.Plan;
import com.calvalio.CTPM.model.eightd.UnlockCodes;
import com.calvalio.CTPM.ui.ViewPager;
import com.calvalio.CTPM.ui.drawables.SelectionDotsDrawable;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.UnlockCodesPager;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Also acts as the flow dialog's Submittable, so the dialog's submit step lands in submit() below.
 */
public class UnlockCodesView extends ViewDataLayout implements FlowDialog.Submittable {
    @BindView(R.id.unlock_code_pager)
    protected UnlockCodesPager unlockCodesPager;
    @BindView(R.id.unlock_title)
    protected TextView title;
    @BindView(R.id.unlock_expire)
    protected TextView unlockExpire;
    @BindView(R.id.unlock_code_pagination)
    protected ImageView pagination;
    @BindView(R.id.got_it_button)
    protected TextView doneButton;
    @BindView(R.id.how_to_unlock_button)
    protected TextView howToUnlockButton;
    @BindView(R.id.unlock_code_disclaimer)
    protected TextView unlockCodeDisclaimer;

    /**
     * Holds the code list and the selected position that the pager pages render.
     */
    private UnlockCodesAdapter adapter;
    private SelectionDotsDrawable paginationDrawable;
    /**
     * True from a how-to tap until the next BundleEvents.Started event arrives.
     */
    private boolean howToShown;

    /**
     * Null until startExpireTimer() posts the countdown loop. While it is non-null, later
     * startExpireTimer() calls do nothing. Setting it back to null through the setter lets the
     * next call create a new handler.
     */
    private Handler updateExpireHandler;
    /**
     * Set only by showUnlockCodes(). startExpireTimer() does nothing while it is null.
     */
    private Date expireDate;

    public Handler getUpdateExpireHandler() {
        return this.updateExpireHandler;
    }

    public void setUpdateExpireHandler(Handler updateExpireHandler) {
        this.updateExpireHandler = updateExpireHandler;
    }

    public UnlockCodesView(Context context) {
        super(context);
        initView();
    }

    public UnlockCodesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(11)
    public UnlockCodesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public UnlockCodesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor ends here. Binding must run after the inflate, so the views exist, and
     * before the adapter is built, because the adapter takes the bound pager.
     */
    private void initView() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.pbsc_plan_unlock, this);
        ButterKnife.bind(this);
        adapter = new UnlockCodesAdapter(getContext(), unlockCodesPager);
        unlockCodesPager.setAdapter(adapter);
        // Only page selection matters here: it moves the highlighted dot and the adapter's
        // selected position.
        unlockCodesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePagination(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        paginationDrawable = new SelectionDotsDrawable(getContext());
        pagination.setImageDrawable(paginationDrawable);

        howToShown = false;
        // The done button is tinted later, in setViewData, because its color comes from the
        // service in viewData.
        applyBackgroundTint(howToUnlockButton, ContextCompat.getColor(getContext(), R.color.pbsc_gray));
    }

    /**
     * Precondition: viewData and its station are set, and codes and expire are non-null. Ends by
     * starting the countdown if none is running.
     */
    public void showUnlockCodes(List<String> codes, Date expire) {
        String titleString = getContext().getString(R.string.choose_bike_at_station_and_unlock, viewData.getStation().getName());
        // The bold span covers the first place the station name appears in the formatted title.
        int start = titleString.indexOf(viewData.getStation().getName());
        SpannableString spannableString = new SpannableString(titleString);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + viewData.getStation().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.content));
        adapter.setCodes(codes);
        adapter.notifyDataSetChanged();
        // One dot per code, with the first dot selected.
        paginationDrawable.setSelection(codes.size(), 0, ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        if (codes.size() <= 1) {
            pagination.setVisibility(GONE);
        } else {
            pagination.setVisibility(VISIBLE);
        }
        // The how-to button stays visible, and the stored count goes up, on the first three calls.
        // Example: counts 0, 1 and 2 show it and increment. At 3 the button is hidden and the
        // count stops growing.
        if (EightDSource.getInstance(getContext()).getUnlockCount() >= 3) {
            howToUnlockButton.setVisibility(GONE);
        } else {
            EightDSource.getInstance(getContext()).incrementUnlockCount();
        }
        // Splits the time left into whole minutes and leftover seconds. Example: 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds. -1500 ms gives 0 minutes and -1 second, which shows
        // the expired text.
        long timeout = expire.getTime() - System.currentTimeMillis();
        int minutesRemaining = (int) TimeUnit.MILLISECONDS.toMinutes(timeout);
        int secondsRemaining = (int) TimeUnit.MILLISECONDS.toSeconds(timeout) -
                (int) TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeout));
        if (secondsRemaining < 0 || minutesRemaining < 0) {
            unlockExpire.setText(getContext().getString(R.string.expired));
        } else {
            String expireString = String.format(getContext().getString(R.string.expires_in_min_sec), minutesRemaining, secondsRemaining);
            unlockExpire.setText(expireString);
        }
        // Kept so the timer's Runnable can recompute the time left on every tick.
        expireDate = expire;

        String disclaimerString = getContext().getString(R.string.unlock_code_disclaimer);
        // With no active plan, the disclaimer is just the base string.
        Plan activePlan = EightDSource.getInstance(viewData.getContext()).getPlan();
        if (activePlan != null) {
            int maxBikes = activePlan.getMaxBikes();
            // The extra sentence appears only when a single code is shown but the plan allows more
            // bikes, e.g. 1 code with maxBikes 2.
            if (codes.size() == 1 && maxBikes > 1) {
                disclaimerString += " " + getContext().getString(R.string.unlock_code_multi_usage, maxBikes);
            }
        }
        unlockCodeDisclaimer.setText(disclaimerString);

        startExpireTimer();
    }

    /**
     * Does nothing if a loop is already posted or no expiry is known yet. The first tick comes one
     * second after the call. Each tick repeats showUnlockCodes' arithmetic and also colors the
     * text: red once expired, secondary text color before that.
     */
    public void startExpireTimer() {
        if (updateExpireHandler == null && expireDate != null) {
            updateExpireHandler = new Handler();
            // Refreshes the countdown every second
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    long timeout = expireDate.getTime() - System.currentTimeMillis();
                    int minutesRemaining = (int) TimeUnit.MILLISECONDS.toMinutes(timeout);
                    int secondsRemaining = (int) TimeUnit.MILLISECONDS.toSeconds(timeout) -
                            (int) TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeout));
                    String expireString;
                    if (secondsRemaining < 0 || minutesRemaining < 0) {
                        expireString = getContext().getString(R.string.expired);
                        unlockExpire.setText(expireString);
                        unlockExpire.setTextColor(Color.RED);
                    } else {
                        expireString = String.format(getContext().getString(R.string.expires_in_min_sec), minutesRemaining, secondsRemaining);
                        unlockExpire.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        unlockExpire.setText(expireString);
                    }
                    // Reschedules through the field rather than a captured handler, and keeps
                    // doing so after the code has expired.
                    updateExpireHandler.postDelayed(this, 1000);
                }
            };

            updateExpireHandler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Tints the done button with the service's color once the service is known.
     */
    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        applyBackgroundTint(doneButton, viewData.getService().getColor());
    }

    /**
     * Takes the dot count from the pager's adapter. It also stores the position in the adapter and
     * notifies it so the pages rebind with the new selection.
     */
    public void updatePagination(int position) {
        paginationDrawable.setSelection(unlockCodesPager.getAdapter().getCount(), position, ContextCompat.getColor(getContext(), R.color.secondary_text_color));
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.got_it_button)
    public void onDoneClick() {
        // Hands control back to the flow dialog to submit its current step.
        viewData.getFlowDialog().submitStep();
    }

    /**
     * Opens a web view screen by posting an event with a "url" bundle entry. It hides the dialog
     * instead of dismissing it, so onWebViewDismiss() or refreshDialog() can manage it again. It
     * then logs the tap and sets howToShown.
     */
    @OnClick(R.id.how_to_unlock_button)
    public void onHowToUnlockClick() {
        Bundle bundle = new Bundle();
        bundle.putString("url", "http://bikeshare.example/banners/unlock");
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
        ((EightDFlowDialog) viewData.getFlowDialog()).getDialog().hide();
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_how_do_i_unlock, viewData.getService());
        howToShown = true;
    }

    /**
     * Runs on the main thread. Re-shows the dialog only when both the flow dialog and its inner
     * dialog exist, and always clears howToShown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebViewDismiss(BundleEvents.Started bundle) {
        if (viewData.getFlowDialog() != null && ((EightDFlowDialog) viewData.getFlowDialog()).getDialog() != null) {
            ((EightDFlowDialog) viewData.getFlowDialog()).getDialog().show();
        }
        howToShown = false;
    }

    /**
     * While the how-to screen is still up, keeps the dialog hidden. It then restarts the countdown
     * if no loop is posted.
     */
    public void refreshDialog() {
        if (howToShown && viewData.getFlowDialog() != null && ((EightDFlowDialog) viewData.getFlowDialog()).getDialog() != null) {
            ((EightDFlowDialog) viewData.getFlowDialog()).getDialog().hide();
        }
        startExpireTimer();
    }

    /**
     * Logs two stats events before the distance check, so attempts are recorded even when refused.
     */
    @Override
    public void submit() {
        final TransitActivity activity = (TransitActivity) viewData.getContext();
        final String companyName = EightDSource.getInstance(activity).getServiceName();
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_get_unlock_code, viewData.getService());
        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(activity).trackAttempt(viewData.getService(), viewData.getStation(), "unlock-code-attempt", companyName);

        if (!isWithinUnlockDistance(activity)) {
            // When the user is too far, pushes this step with false, shows the distance error and
            // dismisses the dialog, so no fetch happens.
            viewData.getFlowDialog().pushStep(this, false);
            Toast.makeText(activity, activity.getText(R.string.unlock_distance_error), Toast.LENGTH_LONG).show();
            viewData.getFlowDialog().dismiss();
        } else {
            final Context context = getContext();
            // The fetch runs off the main thread. onPostExecute runs on the main thread, so it may
            // touch views.
            new AsyncTask<Void, Void, UnlockCodes>() {
                @Override
                protected UnlockCodes doInBackground(Void... params) {
                    return EightDSource.fetchUnlockCode(context, viewData.getService(), viewData.getStation());
                }

                @Override
                protected void onPostExecute(UnlockCodes unlockCodes) {
                    // On an error result, shows the error's message and dismisses the dialog.
                    // Otherwise the view is filled before it is pushed as a step.
                    if (unlockCodes.getErrors() != null) {
                        Toast.makeText(getContext(), unlockCodes.getErrors().getMessage(context, viewData.getService()), Toast.LENGTH_LONG).show();
                        viewData.getFlowDialog().dismiss();
                    } else {
                        showUnlockCodes(unlockCodes.getPins(), unlockCodes.getExpire());
                        viewData.getFlowDialog().pushStep(UnlockCodesView.this, true);
                    }
                }
            }.execute();
        }
    }

    // The user must be near the station unless the config disables this check
    private boolean isWithinUnlockDistance(TransitActivity activity) {
        // A null config, or a missing key, leaves the check switched on, because optBoolean
        // defaults to false.
        JSONObject json = TransitLib.getInstance(activity).getConfig();
        boolean isCodeIssueEnable = false;
        if (json != null) {
            isCodeIssueEnable = json.optBoolean("ignore_bike_station_distance_to_unlock_validation");
        }
        // Passes if the config flag is set. Otherwise it passes only when the user's location is
        // known and within 500 units of the station, as measured by DistanceUtils. A null location
        // fails.
        if (isCodeIssueEnable ||
                (activity.getUserLocation() != null && DistanceUtils.distanceBetween(activity.getUserLocation().getLatLng(), viewData.getStation().getPosition()) <= 500)) {
            return true;
        } else {
            return false;
        }
    }
}
