/*
 * Ends the signup flow with a confirmation screen and then offers to unlock the chosen station.
 * showCharged fills it as a receipt for a purchase; showWelcome fills it for a signed-in user,
 * with or without a plan. Both read viewData, so setViewData must come first. The noPlan flag set
 * by showWelcome turns the unlock button into a purchase prompt. submit pushes this view and
 * clears the flow dialog's back stack, and the two buttons either submit the step or go back.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCUser;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.model.pbsc.PlanPriceRepresentation;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Date;

public class ConfirmationView extends ViewDataLayout implements FlowDialog.Submittable {

    @BindView(R.id.confirmation_title)
	protected TextView title;

    @BindView(R.id.unlock_button)
	protected TextView unlockButton;

    @BindView(R.id.no_thanks_button)
	protected TextView noThanksButton;

    @BindView(R.id.plan_expires)
	protected TextView planExpires;

    @BindView(R.id.current_plan)
	protected TextView currentPlan;

    @BindView(R.id.unlock_station)
	protected TextView unlockStation;

    /**
     * True only after showWelcome finds no plan. It changes what the unlock button says and does.
     */
    private boolean noPlan;

    /**
     * Exposes noPlan as it stands after the last showCharged or showWelcome.
     */
    public boolean isNoActivePass() {
        return noPlan;
    }

    public ConfirmationView(Context context) {
        super(context);
        initView();
    }

    public ConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConfirmationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.pbsc_plan_confirmation, this);
        ButterKnife.bind(this);
    }

    /**
     * The unlock button takes the layer colour, while the no-thanks button always uses the fixed
     * gray resource.
     */
    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        applyBackgroundTint(unlockButton, viewData.getLayer().getColor());
        applyBackgroundTint(noThanksButton, ContextCompat.getColor(getContext(), R.color.pbsc_gray));
    }

    /**
     * Clears noPlan and shows the total from PlanPriceRepresentation, the plan name with its bike
     * count, the relative expiry and the unlock prompt. It needs viewData with signup, plan, fee
     * sum and placemark set.
     */
    public void showCharged() {
        Plan plan = viewData.getSignup().getPlan();
        int bikeCount = viewData.getSignup().getNbBikes();
        PBSCFeeSum feeSum = viewData.getFeeSum();
        noPlan = false;
        String endTime = PbscAccessService.getInstance(getContext()).formatRelativeTime(plan.getEndTime().getTime());
        String amountCharged = new PlanPriceRepresentation(plan, feeSum, bikeCount).getTotal();
        title.setText(getContext().getString(R.string.successfully_charged_amount, amountCharged));
        title.setVisibility(VISIBLE);
        String planName = plan.getName();
        // Plan "Day" with 3 bikes gives "Day x3", with only "Day" in bold; with 1 bike the text is
        // just "Day".
        String nbBikesSubText = bikeCount > 1 ? (" x" + bikeCount) : "";
        SpannableString ssPlan = new SpannableString(planName + nbBikesSubText);
        ssPlan.setSpan(new StyleSpan(Typeface.BOLD), 0, planName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentPlan.setText(ssPlan);
        planExpires.setText(getContext().getString(R.string.expires_date, endTime));
        String smsText = getContext().getString(R.string.would_you_like_to_unlock_station, viewData.getPlacemark().getName());
        // The bold span covers the first place the station name occurs in the formatted text, so
        // the resource must include the name.
        int meStart = smsText.indexOf(viewData.getPlacemark().getName());
        SpannableString ssSms = new SpannableString(smsText);
        ssSms.setSpan(new StyleSpan(Typeface.BOLD), meStart, meStart + viewData.getPlacemark().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockStation.setText(ssSms);
        currentPlan.setVisibility(VISIBLE);
        planExpires.setVisibility(VISIBLE);
    }

    /**
     * Bolds the user's name in a larger title, then fills the rest based on whether the user has a
     * plan.
     */
    public void showWelcome(PBSCUser user) {
        String me = getContext().getString(R.string.welcome_name, user.getFullName());
        int meStart = me.indexOf(user.getFullName());
        SpannableString ssMe = new SpannableString(me);
        ssMe.setSpan(new StyleSpan(Typeface.BOLD), meStart, meStart + user.getFullName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(ssMe);
        // getDimensionPixelSize already yields pixels, hence the PX unit.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.content_big));
        // With no plan, the plan and expiry lines are hidden, the prompt offers a purchase, and
        // the unlock button reads "purchase now".
        if (user.getPlan() == null) {
            noPlan = true;
            currentPlan.setVisibility(GONE);
            planExpires.setVisibility(GONE);
            unlockStation.setText(R.string.no_active_pass_purchase_now_or_later);
            unlockButton.setText(R.string.purchase_now);
        } else {
            int maxBikes = user.getPlan().getMaxBikes();
            noPlan = false;
            currentPlan.setVisibility(VISIBLE);
            planExpires.setVisibility(VISIBLE);
            String planName = user.getPlan().getName();
            Date endTime = user.getPlan().getEndTime();
            String endDate = PbscAccessService.getInstance(getContext()).formatRelativeTime(endTime.getTime());
            String currentPass = getContext().getString(R.string.current_pass_name, planName);
            // The same " xN" suffix as in showCharged, using the plan's maximum bikes.
            currentPass += maxBikes > 1 ? (" x" + maxBikes) : "";
            SpannableString ssCurrentPass = new SpannableString(currentPass);
            // Despite its name, end holds the index where planName starts in the current-pass
            // text.
            int end = currentPass.indexOf(planName);
            ssCurrentPass.setSpan(new StyleSpan(Typeface.BOLD), end, end + planName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentPlan.setText(ssCurrentPass);
            planExpires.setText(getContext().getString(R.string.expires_date, endDate));
            String smsText = getContext().getString(R.string.would_you_like_to_unlock_station, viewData.getPlacemark().getName());
            int start = smsText.indexOf(viewData.getPlacemark().getName());
            SpannableString ss = new SpannableString(smsText);
            ss.setSpan(new StyleSpan(Typeface.BOLD), start, start + viewData.getPlacemark().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            unlockStation.setText(ss);
        }
    }

    /**
     * Pushes this view as a step, then clears the back stack. The cast requires the flow dialog
     * object to be a FlowDialog.
     */
    @Override
    public void submit() {
        viewData.getFlowDialog().pushStep(this, true);
        ((FlowDialog)viewData.getFlowDialog()).clearBackStack();
    }

    /**
     * In the no-plan state the button is relabelled before the step is submitted. noPlan itself
     * stays true until showCharged or showWelcome with a plan resets it.
     */
    @OnClick(R.id.unlock_button)
    public void onUnlockClick() {
        if (noPlan) {
            unlockButton.setText(R.string.unlock_now);
        }
        viewData.getFlowDialog().submitStep();
    }

    /**
     * Logs a ride-later event and returns to the previous step without submitting.
     */
    @OnClick(R.id.no_thanks_button)
    public void onNoThanksClick() {
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_ride_later, viewData.getLayer());
    	viewData.getFlowDialog().goBack();
    }

}
