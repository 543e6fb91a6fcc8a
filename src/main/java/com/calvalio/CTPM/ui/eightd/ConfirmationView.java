/*
 * Shows the end state of a signup flow: either a charge receipt from showCharged or a welcome for
 * a returning user from showWelcome, each followed by an offer to unlock at the chosen station.
 * Both fill in the title, current plan, expiry and station lines from the shared view data, and
 * both set noActivePass, which changes what the unlock button means. submit pushes this step and
 * clears the navigator's back stack. The unlock button submits, and the no-thanks button goes
 * back.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.eightd.EightDUser;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.model.pbsc.PlanPriceRepresentation;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Date;

public class ConfirmationView extends ViewDataLayout implements FlowDialog.Submittable {
    /**
     * True only after showWelcome found a user without a plan; the unlock button then acts as a
     * purchase button.
     */
    private boolean noActivePass;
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

    public boolean isNoActivePass() {
        return noActivePass;
    }

    public ConfirmationView(Context context) {
        super(context);
        init();
    }

    public ConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ConfirmationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConfirmationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        super.setOrientation(VERTICAL);
        inflate(super.getContext(), R.layout.pbsc_plan_confirmation, this);
        ButterKnife.bind(this);
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        applyBackgroundTint(unlockButton, viewData.getLayer().getColor());
        applyBackgroundTint(noThanksButton, ContextCompat.getColor(super.getContext(), R.color.pbsc_gray));
    }

    /**
     * Reads the plan, bike count, fees and unlock station from the view data, so these must be set
     * before the call.
     */
    public void showCharged() {
        Plan plan = viewData.getSignup().getPlan();
        int quantity = viewData.getSignup().getNbBikes();
        PBSCFeeSum fees = viewData.getFeeSum();
        noActivePass = false;
        // The charged total comes from the price representation built from plan, fees and
        // quantity.
        String desc = new PlanPriceRepresentation(plan, fees, quantity).getTotal();

        title.setText(super.getContext().getString(R.string.successfully_charged_amount, desc));
        title.setVisibility(VISIBLE);

        String planName = plan.getName();
        // A count above one adds a suffix. For example, plan "Monthly" with 3 bikes reads "Monthly
        // x3", and only the first 7 characters, the plan name, are bold.
        String suffix = quantity > 1 ? " x" + quantity : "";
        SpannableString s = new SpannableString(planName + suffix);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, planName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentPlan.setText(s);

        if (plan.getEndTime() != null) {
            // The end time in milliseconds is turned into relative wording by EightDSource.
            String date = EightDSource.getInstance(super.getContext()).formatRelativeDate(plan.getEndTime().getTime());
            planExpires.setText(super.getContext().getString(R.string.expires_date, date));
        } else {
            planExpires.setVisibility(GONE);
        }

        String message = super.getContext().getString(R.string.would_you_like_to_unlock_station, viewData.getUnlockStation().getName());
        // The bold span starts where the station name first appears in the formatted message and
        // covers the name's length.
        int startIndex = message.indexOf(viewData.getUnlockStation().getName());

        SpannableString ss = new SpannableString(message);
        ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + viewData.getUnlockStation().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        unlockStation.setText(ss);
        currentPlan.setVisibility(VISIBLE);
        // Both plan lines are set visible again here, since an earlier showWelcome may have hidden
        // them; expiry stays hidden when there is no end time.
        planExpires.setVisibility(plan.getEndTime() != null ? VISIBLE : GONE);
    }

    public void showWelcome(EightDUser user) {
        String message = super.getContext().getString(R.string.welcome_name, user.getFullName());
        int startIndex = message.indexOf(user.getFullName());

        SpannableString ss = new SpannableString(message);
        ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + user.getFullName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(ss);
        // The dimension is read in pixels, hence the COMPLEX_UNIT_PX unit.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, super.getResources().getDimensionPixelSize(R.dimen.content_big));
        // Without a plan, the plan lines are hidden, the station offer becomes a purchase prompt
        // and the unlock button reads purchase now.
        if (user.getPlan() == null) {
            noActivePass = true;

            currentPlan.setVisibility(GONE);
            planExpires.setVisibility(GONE);

            unlockStation.setText(R.string.no_active_pass_purchase_now_or_later);
            unlockButton.setText(R.string.purchase_now);
        } else {
            // The plan's bike limit takes the place here that the signup's bike count has in
            // showCharged.
            int quantity = user.getPlan().getMaxBikes();
            noActivePass = false;
            currentPlan.setVisibility(VISIBLE);
            planExpires.setVisibility(VISIBLE);

            String planName = user.getPlan().getName();
            String planMessage = super.getContext().getString(R.string.current_pass_name, planName);
            String suffix = quantity > 1 ? " x" + quantity : "";
            SpannableString s = new SpannableString(planMessage + suffix);

            // The plan name is located inside the formatted message, so only the name is bold, not
            // the surrounding wording or the suffix.
            startIndex = s.toString().indexOf(planName);
            s.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + planName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            currentPlan.setText(s);

            if (user.getPlan().getEndTime() != null) {
                Date expireDate = user.getPlan().getEndTime();
                String date = EightDSource.getInstance(super.getContext()).formatRelativeDate(expireDate.getTime());
                planExpires.setText(super.getContext().getString(R.string.expires_date, date));
            } else {
                planExpires.setVisibility(GONE);
            }

            message = super.getContext().getString(R.string.would_you_like_to_unlock_station, viewData.getUnlockStation().getName());
            startIndex = message.indexOf(viewData.getUnlockStation().getName());

            ss = new SpannableString(message);
            ss.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + viewData.getUnlockStation().getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            unlockStation.setText(ss);
        }
    }

    @Override
    public void submit() {
        // The navigator is cast to FlowDialog to clear its back stack after the push, so this step
        // needs a FlowDialog navigator.
        viewData.getNavigator().pushStep(this, true);
        ((FlowDialog) viewData.getNavigator()).clearBackStack();
    }

    @OnClick(R.id.unlock_button)
    public void onUnlockClick() {
        // The label is changed before submitting, while noActivePass itself is left unchanged.
        if (noActivePass) {
            unlockButton.setText(R.string.unlock_now);
        }
        viewData.getNavigator().submitStep();
    }

    @OnClick(R.id.no_thanks_button)
    public void onNoThanksClick() {
        // Records that the user chose to ride later, then goes back.
        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_ride_later, viewData.getLayer());
        viewData.getNavigator().goBack();
    }
}
