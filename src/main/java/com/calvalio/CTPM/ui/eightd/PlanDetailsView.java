/*
 * Shows the price summary of the selected plan (name, bike count, taxes, discount, total) together
 * with age-based agreement rows, and drives the purchase steps of the flow dialog. submit runs a
 * background purchase call whose fee sum fills in the details, then pushes this step. refresh
 * either finishes the step when a gift code exists without a redemption number, or places the
 * order in the background and stores the returned plan. The buy button stays dimmed and disabled
 * until an agreement is checked or a plan is already stored. Tapping the terms text hides the
 * dialog, posts a web view request on EventBus, and shows the dialog again when a Started event
 * arrives.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.dialog.eightd.EightDFlowDialog;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.data.crypto.ProxyUrls;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.eightd.ApiErrors;
import com.calvalio.CTPM.model.eightd.Plan;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCGiftCode;
import com.calvalio.CTPM.model.pbsc.PlanPriceRepresentation;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlanDetailsView extends ViewDataLayout implements FlowDialog.Submittable,
        FlowDialog.Refreshable {

    @BindView(R.id.pbsc_plan_details_title)
    protected TextView title;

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

    @BindView(R.id.enter_gift_code_button)
    protected View giftCodeButton;

    @BindView(R.id.gift_code_arrow)
    protected ImageView giftCodeArrow;

    @BindView(R.id.agreement_old_enough)
    protected View oldEnough;

    @BindView(R.id.agreement_old_enough_check)
    protected View oldEnoughCheck;

    @BindView(R.id.agreement_old_enough_text)
    protected TextView oldEnoughText;

    @BindView(R.id.agreement_tutor)
    protected View tutor;

    @BindView(R.id.agreement_tutor_check)
    protected View tutorCheck;

    @BindView(R.id.agreement_tutor_text)
    protected TextView tutorText;

    @BindView(R.id.buy_button)
    protected TextView buyButton;

    /**
     * Set to true by checking either agreement, or by submit when a stored plan exists. onClick
     * submits only while it is true, and nothing in this class sets it back to false.
     */
    private boolean agreed;
    /**
     * True from showTermsWebView until the Started event arrives; restoreWebView reads it to
     * decide whether to hide the dialog again.
     */
    private boolean webViewShowing;

    public PlanDetailsView(Context context) {
        super(context);

        initView();
    }

    public PlanDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PlanDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlanDetailsView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    /**
     * The buy button starts at half opacity and disabled, and both check backgrounds start gray;
     * only onAgreeClick or submit enable the button.
     */
    private void initView() {
        super.setOrientation(VERTICAL);
        inflate(getContext(), R.layout.eightd_plan_details, this);
        ButterKnife.bind(this);

        MapIconRenderer.tintBackground(giftCodeButton, R.color.pbsc_gray);
        giftCodeArrow.setColorFilter(Color.WHITE);

        ViewCompat.setAlpha(buyButton, 0.5f);
        buyButton.setEnabled(false);

        int gray = ContextCompat.getColor(getContext(), R.color.pbsc_gray);
        oldEnoughCheck.getBackground()
                .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
        tutorCheck.getBackground()
                .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * viewData must carry a layer, because its color is read here without a null check.
     */
    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        applyBackgroundTint(buyButton, viewData.getLayer().getColor());
    }

    /**
     * The only caller is submit's background result handler, and it calls this only after storing
     * a non-null fee sum, which the price and tax lines below read without checks. With no plan
     * selected, nothing on screen changes.
     */
    private void populateDetails() {
        Plan plan = (Plan) viewData.getSignup().getPlan();
        int nbBikes = viewData.getSignup().getNbBikes();
        PBSCFeeSum feeSum = viewData.getFeeSum();

        if (plan != null) {
            title.setVisibility(GONE);

            // Formats the plan price, taxes, discount and total from the plan, the fee sum and the
            // bike count.
            PlanPriceRepresentation repr = new PlanPriceRepresentation(plan, feeSum,
                    nbBikes);
            passName.setText(plan.getName());
            // A count of 3 shows "x3"; a single bike hides the count.
            if (nbBikes > 1) {
                passCount.setText("x" + nbBikes);
                passCount.setVisibility(VISIBLE);
            } else {
                passCount.setVisibility(GONE);
            }
            passPrice.setText(repr.getPlanPrice());

            // Each tax row appears only when the fee sum has that tax and the tax is enabled;
            // otherwise the whole row is hidden.
            if (feeSum.getPlanTax1() != null && feeSum.getPlanTax1().isEnabled()) {
                tax1Layout.setVisibility(VISIBLE);
                tax1.setText(repr.getTaxAmount1());
                tax1Name.setText(feeSum.getPlanTax1().getName());
            } else {
                tax1Layout.setVisibility(GONE);
            }

            if (feeSum.getPlanTax2() != null && feeSum.getPlanTax2().isEnabled()) {
                tax2Layout.setVisibility(VISIBLE);
                tax2.setText(repr.getTaxAmount2());
                tax2Name.setText(feeSum.getPlanTax2().getName());
            } else {
                tax2Layout.setVisibility(GONE);
            }

            // Only an exact 0.0 discount hides the row; any other value, negative included, is
            // shown.
            if (feeSum.getDiscount() != 0.0) {
                discountLayout.setVisibility(VISIBLE);
                discount.setText(repr.getDiscount());
            } else {
                discountLayout.setVisibility(GONE);
            }
            totalPrice.setText(repr.getTotal());


            int ageNoRestrictions = EightDSource.getInstance(getContext())
                    .getMinimumAgeWithoutRestrictions();
            int tutoredAge = EightDSource.getInstance(getContext())
                    .getMinimumAge();
            String terms = getContext().getString(R.string.terms_and_conditions);
            int color = viewData.getLayer().getColor();
            // An age of -1 from EightDSource hides the matching agreement row instead of filling
            // in its text.
            if (ageNoRestrictions != -1) {
                String text = getContext().getString(R.string.member_agreement,
                        String.valueOf(ageNoRestrictions), terms);
                // Colors the first occurrence of the terms string in the formatted text. For
                // example, if the terms string is 20 characters long and starts at index 35, the
                // span covers indexes 35 through 54, since the end bound 55 is exclusive.
                int index = text.indexOf(terms);
                Spannable span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(color), index,
                        index + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                oldEnoughText.setText(span);
                oldEnoughText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTermsWebView();
                    }
                });
            } else {
                oldEnough.setVisibility(GONE);
            }

            if (tutoredAge != -1) {
                // The guardian text receives both ages, the tutored minimum first and then the
                // unrestricted one, followed by the terms string.
                String text = getContext().getString(R.string.guardian_agreement,
                        String.valueOf(tutoredAge), String.valueOf(ageNoRestrictions),
                        terms);
                int index = text.indexOf(terms);
                Spannable span = new SpannableString(text);
                span.setSpan(new ForegroundColorSpan(color), index,
                        index + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tutorText.setText(span);
                tutorText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTermsWebView();
                    }
                });
            } else {
                tutor.setVisibility(GONE);
            }
        }
    }

    /**
     * Does nothing until an agreement has set agreed.
     */
    @OnClick(R.id.buy_button)
    public void onClick() {
        if (agreed) {
            viewData.getDialog().submitStep();
        }
    }

    /**
     * Replaces any earlier gift code with a fresh one before the dialog moves on; refresh later
     * checks that gift code's redemption number to decide whether to order.
     */
    @OnClick(R.id.enter_gift_code_button)
    public void onGiftCodeClick() {
        viewData.setGiftCode(new PBSCGiftCode());
        viewData.getDialog().submitStep();
    }

    @OnClick({R.id.agreement_old_enough_check, R.id.agreement_tutor_check})
    public void onAgreeClick(ImageView check) {
        // Either check sets agreed. The tapped check gets a checkmark and a background in the
        // layer color.
        agreed = true;

        check.setImageResource(R.drawable.feed_checkmark);
        check.getBackground()
                .setColorFilter(viewData.getLayer().getColor(),
                        PorterDuff.Mode.SRC_ATOP);

        // Checking one agreement clears the other one
        int id;
        if (check.getId() == R.id.agreement_tutor_check) {
            id = R.id.agreement_old_enough_check;
        } else {
            id = R.id.agreement_tutor_check;
        }

        // The other check is looked up by id from the root view and cast to ImageView, because the
        // bound check fields are typed as plain View.
        ImageView other = (ImageView) ButterKnife.findById(getRootView(), id);
        other.setImageResource(0);
        other.getBackground()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.pbsc_gray),
                        PorterDuff.Mode.SRC_ATOP);

        // Full opacity and enabled state together undo the dimming that initView applied.
        ViewCompat.setAlpha(buyButton, 1);
        buyButton.setEnabled(true);
    }

    /**
     * viewData.getPromoCode() must be non-null, since it is trimmed directly. The purchase call
     * passes true then false as its last two flags, whereas submitOrder passes false and the
     * stored needs-first-key flag.
     */
    @Override
    public void submit() {
        final Context context = getContext();
        final Plan plan = (Plan) viewData.getSignup().getPlan();
        final String promoCode = viewData.getPromoCode()
                .trim();

        // When EightDSource already holds a plan, the agreements are skipped: both rows are hidden
        // and buying is enabled at once.
        if (EightDSource.getInstance(context).getPlan() != null) {
            agreed = true;
            oldEnough.setVisibility(GONE);
            tutor.setVisibility(GONE);
            ViewCompat.setAlpha(buyButton, 1);
            buyButton.setEnabled(true);
        }

        // The purchase call runs on a background thread. onPostExecute runs on the main thread,
        // which is what lets onPurchased update the views.
        new AsyncTask<Void, Void, Pair<PBSCFeeSum, Plan>>() {
            @Override
            protected Pair<PBSCFeeSum, Plan> doInBackground(Void[] params) {
                String service = EightDSource.getInstance(context)
                        .getServiceName();
                return EightDSource.purchasePlan(context, viewData.getLayer(), service,
                        plan, viewData.getGiftCode(), promoCode, true, false);
            }

            @Override
            protected void onPostExecute(Pair<PBSCFeeSum, Plan> result) {
                onPurchased(result);
            }

            protected void onPurchased(Pair<PBSCFeeSum, Plan> result) {
                if (result != null) {
                    viewData.setFeeSum(result.first);
                    populateDetails();
                }

                // The step is pushed whether the call succeeded or not, and the boolean tells the
                // dialog which happened.
                viewData.getDialog().pushStep(PlanDetailsView.this, result != null);
            }
        }.execute();
    }

    /**
     * Finishes successfully without ordering when a gift code exists but has no redemption number
     * yet. Otherwise, including when there is no gift code at all, it logs the order event and
     * places the order.
     */
    @Override
    public void refresh() {
        if (viewData.getGiftCode() != null && viewData.getGiftCode().getRedemptionNo() == null) {
            viewData.getDialog().finishStep(PlanDetailsView.this, true);
        } else {
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_place_order, viewData.getLayer());
            submitOrder();
        }
    }

    private void submitOrder() {
        final Context context = getContext();
        final EightDSource source = EightDSource.getInstance(context);
        final Plan plan = (Plan) viewData.getSignup().getPlan();
        // The security code sent with the order is the one typed in the CVV step, or else the one
        // of the sign-up form's card, trimmed.
        final String promoCode = (viewData.getSecurityCode() != null ? viewData.getSecurityCode() : viewData.getSignup().getCvv()
                .getText()
                .toString())
                .trim();

        new AsyncTask<Void, Void, Pair<PBSCFeeSum, Plan>>() {
            @Override
            protected Pair<PBSCFeeSum, Plan> doInBackground(Void[] params) {
                String service = EightDSource.getInstance(context)
                        .getServiceName();

                // The needs-first-key flag is read on the background thread and passed as the last
                // flag of the purchase call.
                boolean needsKey = EightDSource.getInstance(context)
                        .isNeedsFirstKey();
                return EightDSource.purchasePlan(context, viewData.getLayer(), service,
                        plan, viewData.getGiftCode(), promoCode, false, needsKey);
            }

            @Override
            protected void onPostExecute(Pair<PBSCFeeSum, Plan> result) {
                onOrderPlaced(result);
            }

            protected void onOrderPlaced(Pair<PBSCFeeSum, Plan> result) {
                // Success requires a returned plan. A result that has only a fee sum shows that
                // fee sum's API errors, and a null result shows the generic unexpected-error
                // message.
                if (result != null && result.second != null) {
                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_placed_order, viewData.getLayer());
                    // The returned plan is stored against the layer before the step finishes
                    // successfully.
                    source.storePlan(result.second, viewData.getLayer());
                    viewData.getDialog().finishStep(PlanDetailsView.this, true);
                } else if (result != null) {
                    showOrderError(result.first.getEightDErrors());
                } else {
                    showOrderError(null);
                }
            }
        }.execute();
    }

    /**
     * Every error path shows a long toast, then finishes the step with false.
     */
    private void showOrderError(ApiErrors errors) {
        if (errors != null) {
            Toast.makeText(getContext(),
                    errors.getMessage(getContext(), viewData.getLayer()), Toast.LENGTH_LONG)
                    .show();
        } else {
            Toast.makeText(getContext(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
        }

        viewData.getDialog().finishStep(PlanDetailsView.this, false);
    }

    /**
     * Registers on the default EventBus first, so the later Started event reaches
     * onWebViewDismiss. The url depends on the layer, and the title is passed as null.
     */
    private void showTermsWebView() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        final String url = ProxyUrls.getTermsAndConditionsUrl(viewData.getLayer());

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", null);
        EventBus.getDefault().post(
                new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));

        ((EightDFlowDialog) viewData.getDialog()).getDialog().hide();
        webViewShowing =  true;
    }

    /**
     * Any BundleEvents.Started event counts as the web view closing. It unregisters this view and
     * shows the dialog again if one is still attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebViewDismiss(BundleEvents.Started event) {
        EventBus.getDefault().unregister(this);

        if (viewData.getDialog() != null && ((EightDFlowDialog) viewData.getDialog()).getDialog() != null)
            ((EightDFlowDialog) viewData.getDialog()).getDialog().show();

        webViewShowing = false;
    }

    // Keeps the dialog hidden while the terms web view is still open
    public void restoreWebView() {
        // Registers again if needed, so that the Started event can still reach onWebViewDismiss
        // and clear the flag.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        if (webViewShowing && viewData.getDialog() != null && ((EightDFlowDialog) viewData.getDialog()).getDialog() != null)
            ((EightDFlowDialog) viewData.getDialog()).getDialog().hide();
    }
}
