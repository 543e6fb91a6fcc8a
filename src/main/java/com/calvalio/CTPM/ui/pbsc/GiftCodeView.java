/*
 * Lets the user enter a promo code during signup. refresh redeems the code on a background thread
 * through PbscAccessService and ends the step with finishStep, passing true on success and false
 * otherwise. On a valid code, the plan whose id matches the code's plan id becomes the signup
 * plan, and the code itself is stored in viewData. An empty field ends the step as unsuccessful
 * without any request. The continue button calls submitStep.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.PBSCError;
import com.calvalio.CTPM.model.pbsc.PBSCGiftCode;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;

public class GiftCodeView extends ViewDataLayout implements FlowDialog.Refreshable {

    @BindView(R.id.pbsc_gift_code)
    protected View giftCode;

    @BindView(R.id.gift_code_continue)
	protected TextView giftCodeContinue;

    @BindView(R.id.gift_code_text)
	protected EditText giftCodeText;

    /**
     * Candidate plans matched against a redeemed code. The list must be set through setPlans
     * before a valid code is handled, because the loop iterates it directly.
     */
    private ArrayList<Plan> plans;

    public void setPlans(ArrayList<Plan> plans) {
        this.plans = plans;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }

    public GiftCodeView(Context context) {
        super(context);
        initView();
    }

    public GiftCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GiftCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GiftCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.pbsc_gift_code, this);
        ButterKnife.bind(this);
    }

    /**
     * Logs the promo-code screen only when it becomes visible and a layer is known.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && viewData != null && viewData.getLayer() != null) {
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_enter_promo_code, viewData.getLayer());
        }
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // giftCode is null after the bindings are cleared, in which case no tinting is applied.
        if (giftCode != null) {
            applyBackgroundTint(giftCodeContinue, viewData.getLayer().getColor());
            // Gives the input's background tint the layer colour through a colour state list built
            // by PBSCSignup.
            ColorStateList colorStateList = PBSCSignup.createColorStateList(getContext(), viewData.getLayer().getColor());
            ViewCompat.setBackgroundTintList(giftCodeText, colorStateList);
        }
    }

    @Override
    public void refresh() {
        // An empty code finishes the step with false straight away, with no network call.
        if (giftCodeText.getText().toString().length() == 0) {
            viewData.getFlowDialog().finishStep(this, false);
        } else {
            final Context context = getContext();
            // The text is read here on the UI thread so that the background task never touches the
            // view.
            final String code = giftCodeText.getText().toString();
            new AsyncTask<Void, Void, Pair<PBSCGiftCode, PBSCError>>() {
                @Override
                protected Pair<PBSCGiftCode, PBSCError> doInBackground(Void... params) {
                    return redeemCode(params);
                }

                @Override
                protected void onPostExecute(Pair<PBSCGiftCode, PBSCError> result) {
                    handleResult(result);
                }

                protected Pair<PBSCGiftCode, PBSCError> redeemCode(Void[] params) {
                    return PbscAccessService.redeemGiftCode(context, viewData.getLayer(), code);
                }

                // Handles three outcomes: a valid code, an invalid code with its message, or no
                // code with an error. When first is null, second is expected to be non-null.
                protected void handleResult(Pair<PBSCGiftCode, PBSCError> result) {
                    if (result.first != null) {
                        PBSCGiftCode code = result.first;
                        if (code.isValid()) {
                            // If no plan id matches, selectedPlan stays null, setPlan(null) is
                            // called, and the step still finishes as successful.
                            Plan selectedPlan = null;
                            for (Plan p : plans) {
                                if (p.getId().equals(code.getPlanId())) {
                                    selectedPlan = p;
                                    break;
                                }
                            }
                            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_entered_promo_code, viewData.getLayer());
                            viewData.getSignup().setPlan(selectedPlan);
                            viewData.setGiftCode(code);
                            viewData.getFlowDialog().finishStep(GiftCodeView.this, true);
                        } else {
                            // The service's message for an invalid code is shown, and the step
                            // finishes as unsuccessful.
                            Toast.makeText(context, code.getMessage(), Toast.LENGTH_LONG).show();
                            viewData.getFlowDialog().finishStep(GiftCodeView.this, false);
                        }
                    } else {
                        Toast.makeText(context, result.second.getErrorMessage(), Toast.LENGTH_LONG).show();
                        viewData.getFlowDialog().finishStep(GiftCodeView.this, false);
                    }
                }
            }.execute();
        }
    }

    @OnClick(R.id.gift_code_continue)
    public void onContinueClick() {
        viewData.getFlowDialog().submitStep();
    }

}
