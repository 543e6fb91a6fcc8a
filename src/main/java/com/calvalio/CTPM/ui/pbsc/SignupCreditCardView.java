/*
 * Hosts a payment step inflated from the step two sign-up layout, with one button that asks the
 * navigator to submit. Showing the view and finishing the step each send a tracking event for the
 * current layer. The step outcome comes from the signup's card check in refresh().
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.util.StatsTracker;

/**
 * Payment details step. refresh() reports success only when the card data is valid.
 */
public class SignupCreditCardView extends ViewDataLayout implements FlowDialog.Refreshable {
    @BindView(R.id.signup_button)
    protected TextView signupButton;

    public SignupCreditCardView(Context context) {
        super(context);
        init();
    }

    public SignupCreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public SignupCreditCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public SignupCreditCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(), R.layout.pbsc_signup_step2, this);
        ButterKnife.bind(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The enter-payment event is sent every time the view is made visible, but only once
        // viewData and its layer exist, since setVisibility can run before setViewData.
        if (visibility == VISIBLE && viewData != null && viewData.getLayer() != null) {
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_enter_payment_details, viewData.getLayer());
        }
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // The layer is dereferenced without a check, so viewData must carry a layer here.
        applyBackgroundTint(signupButton, viewData.getLayer().getColor());
    }


    @OnClick(R.id.signup_button)
    public void onSignUpClick(View v) {
        // Tracking and validation happen in refresh(), not in this click handler.
        viewData.getNavigator().submitStep();
    }

    /**
     * Passes the card check as the step result, so invalid card data keeps the user on this step.
     */
    @Override
    public void refresh() {
        // The entered-payment event is sent before validation, so it also counts attempts with
        // invalid card data.
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_entered_payment_details, viewData.getLayer());
        viewData.getNavigator().finishStep(this, viewData.getSignup().validateCardInfo());
    }

}
