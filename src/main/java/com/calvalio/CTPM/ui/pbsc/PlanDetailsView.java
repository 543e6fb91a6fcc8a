/*
 * Shows the price breakdown for the plan and pass count chosen earlier in a checkout flow, then
 * carries out the purchase. submit() reserves the passes on a background thread through
 * PbscAccessService and stores the returned fee sum in viewData. Only after that does it fill the
 * price rows, because showPlanDetails reads that fee sum. A tap on the buy or terms button asks
 * the navigator to submit the step, and refresh() then either ends the step for the terms flag or
 * buys the passes: directly for a signed-in user, through sign-up and purchase otherwise. Each
 * network path first writes the signup plan and pass count into the shared PbscAccessService
 * instance and reports its outcome to the navigator through pushStep or finishStep.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.pbsc.PBSCError;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCUserResult;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.model.pbsc.PlanPriceRepresentation;
import com.calvalio.CTPM.util.StatsTracker;

public class PlanDetailsView extends ViewDataLayout implements FlowDialog.Submittable, FlowDialog.Refreshable {
    @BindView(R.id.pbsc_plan_details_title)
    protected TextView title;

    @BindView(R.id.plan_agreement)
    protected TextView agreement;
    @BindView(R.id.plan_disclaimer)
    protected TextView disclaimer;
    @BindView(R.id.terms_button)
    protected TextView terms;
    @BindView(R.id.buy_button)
    protected TextView buyButton;

    @BindView(R.id.pbsc_details_pass_name)
    protected TextView passName;
    @BindView(R.id.pbsc_details_pass_count)
    protected TextView passCount;
    @BindView(R.id.pbsc_details_pass_price)
    protected TextView passPrice;

    @BindView(R.id.pbsc_price_taxline1)
    protected LinearLayout tax1Layout;
    @BindView(R.id.pbsc_tax1)
    protected TextView tax1;
    @BindView(R.id.pbsc_tax1_name)
    protected TextView tax1Name;
    @BindView(R.id.pbsc_price_taxline2)
    protected LinearLayout tax2Layout;
    @BindView(R.id.pbsc_tax2)
    protected TextView tax2;
    @BindView(R.id.pbsc_tax2_name)
    protected TextView tax2Name;
    @BindView(R.id.pbsc_price_discount)
    protected LinearLayout discountLayout;
    @BindView(R.id.pbsc_discount_amount)
    protected TextView discount;
    @BindView(R.id.pbsc_details_total_price)
    protected TextView totalPrice;

    /**
     * Only a tap on the terms button and setShowTerms change this flag. While it is true,
     * refresh() ends the step with success and places no order.
     */
    private boolean showTerms;

    public boolean getShowTerms() {
        return showTerms;
    }

    public void setShowTerms(boolean showTerms) {
        this.showTerms = showTerms;
    }

    public PlanDetailsView(Context context) {
        super(context);
        init();
    }

    public PlanDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public PlanDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PlanDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        // The layout has to be inflated into this view before ButterKnife.bind, because binding
        // looks up each annotated id among the children and fails on any that is missing.
        inflate(getContext(), R.layout.pbsc_plan_details, this);
        ButterKnife.bind(this);

        // Show the terms and conditions part of the agreement text in bold
        String termsText = getContext().getString(R.string.digital_terms_and_conditions);
        String agreementText = getContext().getString(R.string.by_tapping_agreement_you_agree_to, termsText);
        // The formatted agreement string must contain the terms text; otherwise indexOf gives -1
        // and setSpan rejects the negative start.
        int termsPosition = agreementText.indexOf(termsText);
        Spannable spannable = new SpannableString(agreementText);
        // For example, with the terms text starting at index 25 and 20 characters long, the bold
        // span covers 25 up to 45. The exclusive flags keep text later inserted at either edge out
        // of the span.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), termsPosition, termsPosition + termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The bolded sentence goes on the terms button, while the agreement view gets the plan's
        // own agreement text in showPlanDetails.
        terms.setText(spannable);
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // Needs a layer in viewData, since its color tints the buy button.
        applyBackgroundTint(buyButton, viewData.getLayer().getColor());
    }

    /**
     * Fills the rows from the signup plan, the pass count and the fee sum that submit() stored.
     * With no plan nothing changes, and the views keep what they showed before.
     */
    private void showPlanDetails() {
        Plan plan = viewData.getSignup().getPlan();
        int count = viewData.getSignup().getPassCount();
        PBSCFeeSum feeSum = viewData.getFeeSum();

        if (plan != null) {
            title.setVisibility(GONE);

            // Every amount shown below, whether plan price, taxes, discount, total or hold, is
            // read from this one representation of plan, fee sum and count.
            PlanPriceRepresentation priceRep = new PlanPriceRepresentation(plan, feeSum, count);

            passName.setText(plan.getName());
            // With three passes the count reads "x3"; a count of one or less hides it.
            if (count > 1) {
                passCount.setText("x" + count);
                passCount.setVisibility(VISIBLE);
            } else {
                passCount.setVisibility(GONE);
            }
            passPrice.setText(priceRep.getPlanPrice());

            // Each tax row appears only when the fee sum enables that tax, and then shows the tax
            // name from the fee sum beside its amount.
            if (feeSum.getPlanTax1().isEnabled()) {
                tax1Layout.setVisibility(VISIBLE);
                tax1.setText(priceRep.getTaxAmount1());
                tax1Name.setText(feeSum.getPlanTax1().getName());
            } else {
                tax1Layout.setVisibility(GONE);
            }

            if (feeSum.getPlanTax2().isEnabled()) {
                tax2Layout.setVisibility(VISIBLE);
                tax2.setText(priceRep.getTaxAmount2());
                tax2Name.setText(feeSum.getPlanTax2().getName());
            } else {
                tax2Layout.setVisibility(GONE);
            }

            // Any nonzero discount, positive or negative, shows the discount row.
            if (feeSum.getDiscount() != 0) {
                discountLayout.setVisibility(VISIBLE);
                discount.setText(priceRep.getDiscount());
            } else {
                discountLayout.setVisibility(GONE);
            }

            totalPrice.setText(priceRep.getTotal());

            agreement.setText(plan.getAgreement());

            // The hold disclaimer appears only for a nonzero hold amount and embeds the formatted
            // amount into the string resource.
            if (plan.getHoldAmount() != 0) {
                disclaimer.setVisibility(VISIBLE);
                disclaimer.setText(getContext().getString(R.string.hold_amount_disclaimer, priceRep.getHoldAmount()));
            } else {
                disclaimer.setVisibility(GONE);
            }

            // Layers that support the sign-up flow hide the terms button, leaving the buy button
            // as the way forward.
            if (PbscFlowDialog.supportsPbscSignup(viewData.getLayer())) {
                terms.setVisibility(GONE);
            } else {
                terms.setVisibility(VISIBLE);
            }
        }
    }

    @OnClick({R.id.buy_button, R.id.terms_button})
    public void onClick(View v) {
        // Both buttons submit the step. Only the terms button also sets the flag, so that a later
        // refresh() finishes the step instead of ordering.
        if (v.getId() == R.id.terms_button) {
            showTerms = true;
        }
        viewData.getNavigator().submitStep();
    }

    /**
     * Signed-in members place an order directly. Anyone else signs up and purchases in one call.
     */
    @Override
    public void refresh() {
        if (showTerms) {
            viewData.getNavigator().finishStep(this, true);
        } else {
            // The place-order event is tracked before the sign-in check, so it counts both
            // purchase paths.
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_place_order, viewData.getLayer());
            if (PbscAccessService.getInstance(getContext()).isSignedIn(viewData.getLayer())) {
                placeOrder();
            } else {
                purchaseFromLayer(viewData.getLayer());
            }
        }
    }

    /**
     * Buys for a signed-in user and maps the result to the step outcome. A Pair whose second plan
     * is set means success, and a Pair without a plan carries an error message in first. A null
     * Pair ends the step as failed with no message.
     */
    private void placeOrder() {
        final Context context = getContext();
        final PbscAccessService subscription = PbscAccessService.getInstance(getContext());

        // An existing current plan in the service is kept, and only a missing one is replaced by
        // the signup plan. The menu id, however, is overwritten with the pass count on every call.
        if (subscription.getCurrentPlan() == null) {
            subscription.setCurrentPlan(viewData.getSignup().getPlan());
        }
        subscription.setMenuId(viewData.getSignup().getPassCount());

        new AsyncTask<Void, Void, Pair<String, Plan>>() {

            @Override
            protected Pair<String, Plan> doInBackground(Void... params) {
                // Reads viewData on the background thread, so the signup, layer and gift code used
                // are those present when the task runs rather than when it was started.
                return PbscAccessService.purchaseBikes(context, viewData.getLayer(), viewData.getSignup().getPlan(), viewData.getSignup().getPassCount(), viewData.getGiftCode());
            }

            @Override
            protected void onPostExecute(Pair<String, Plan> result) {
                if (result != null) {
                    if (result.second != null) {
                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_placed_order, viewData.getLayer());

                        PbscAccessService subscription = PbscAccessService.getInstance(context);
                        // The plan end time comes from the service's expiry date after the
                        // purchase, not from the result pair.
                        viewData.getSignup().getPlan().setEndTime(subscription.getPlanExpireDate());
                        viewData.getNavigator().finishStep(PlanDetailsView.this, true);
                    } else {
                        showError(result.first);
                    }
                } else {
                    viewData.getNavigator().finishStep(PlanDetailsView.this, false);
                }
            }
        }.execute();
    }

    @Override
    public void submit() {
        final Context context = getContext();
        final PbscAccessService subscription = PbscAccessService.getInstance(getContext());

        if (subscription.getCurrentPlan() == null) {
            subscription.setCurrentPlan(viewData.getSignup().getPlan());
        }
        subscription.setMenuId(viewData.getSignup().getPassCount());

        new AsyncTask<Void, Void, Pair<PBSCFeeSum, PBSCError>>() {

            @Override
            protected Pair<PBSCFeeSum, PBSCError> doInBackground(Void... params) {
                // A missing gift code sends null; otherwise only its redemption number goes to the
                // reservation.
                String giftCode = viewData.getGiftCode() != null ? viewData.getGiftCode().getRedemptionNo() : null;
                return PbscAccessService.reserveBikes(context, viewData.getLayer(), viewData.getSignup().getPlan(), viewData.getSignup().getPassCount(), giftCode);
            }

            @Override
            protected void onPostExecute(Pair<PBSCFeeSum, PBSCError> result) {
                // setFeeSum has to run before showPlanDetails, which reads the fee sum from
                // viewData. With no fee sum, the error in second is shown instead.
                if (result.first != null) {
                    viewData.setFeeSum(result.first);
                    showPlanDetails();
                    viewData.getNavigator().pushStep(PlanDetailsView.this, true);
                } else {
                    showError(result.second.getErrorMessage());
                }
            }
        }.execute();
    }

    /**
     * Signs the user up and buys in one background call. Success is decided afterwards by whether
     * the service reports the layer unlocked, not by the result itself.
     */
    private void purchaseFromLayer(final MapLayer layer) {
        final Context context = getContext();
        PbscAccessService subscription = PbscAccessService.getInstance(context);

        if (subscription.getCurrentPlan() == null) {
            subscription.setCurrentPlan(viewData.getSignup().getPlan());
        }
        subscription.setMenuId(viewData.getSignup().getPassCount());
        // Keeps a reference to this view for the anonymous task's finishStep calls.
        final PlanDetailsView self = this;
        new AsyncTask<Void, Void, PBSCUserResult>() {

            @Override
            protected PBSCUserResult doInBackground(Void... params) {
                return PbscAccessService.signUpAndPurchase(context, viewData.getLayer(), viewData.getSignup(), viewData.getGiftCode());
            }

            @Override
            protected void onPostExecute(PBSCUserResult result) {
                // On an error, showError first ends the step as failed. The navigator then goes
                // back one step, or two when the layer supports the sign-up flow.
                if (result != null && result.error != null) {
                    showError(result.error.getErrorMessage());
                    viewData.getNavigator().goBack();
                    if (PbscFlowDialog.supportsPbscSignup(viewData.getLayer())) {
                        viewData.getNavigator().goBack();
                    }
                } else {
                    // A null result or one without an error reaches this branch. The unlocked
                    // check then chooses between success with the new end time and a plain
                    // failure.
                    PbscAccessService subscription = PbscAccessService.getInstance(context);
                    if (subscription.isUnlocked(layer)) {
                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_placed_order, viewData.getLayer());
                        viewData.getSignup().getPlan().setEndTime(subscription.getPlanExpireDate());
                        viewData.getNavigator().finishStep(self, true);
                    } else {
                        viewData.getNavigator().finishStep(self, false);
                    }
                }
            }

        }.execute();
    }

    /**
     * Shows the message as a long toast and ends the step as failed.
     */
    private void showError(String errorMessage) {
        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        viewData.getNavigator().finishStep(this, false);
    }

}
