/*
 * Second signup step, which collects card details on the shared form in viewData and, when the
 * billing mode asks for it, a postal code. submit() fills in the card name from the entered first
 * and last names, pushes this view as the next flow step and may reveal the postal code field.
 * refresh() checks the step: it validates the payment off the UI thread, signs up when the billing
 * mode is not "complete", shows any error in the title and finishes the step with the outcome. The
 * signup button only asks the flow dialog to submit the step.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.eightd.ApiErrors;
import com.calvalio.CTPM.model.eightd.EightDAddress;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.StatsTracker;

public class SignupCreditCardView extends ViewDataLayout implements FlowDialog.Submittable, FlowDialog.Refreshable {
    @BindView(R.id.signup_step2_title)
    protected TextView title;
    @BindView(R.id.signup_button)
    protected TextView signupButton;
    @BindView(R.id.postal_code)
    protected EditText postalCode;

    public SignupCreditCardView(Context context) {
        super(context);
        initView();
    }

    public SignupCreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SignupCreditCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SignupCreditCardView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    private void initView() {
        super.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.inflate(super.getContext(), R.layout.pbsc_signup_step2, this);
        ButterKnife.bind(this);
    }


    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // viewData may still be null if visibility changes before setViewData, so the tracking
        // event is sent only when the view is shown and a service is known.
        if (visibility == View.VISIBLE && viewData != null && viewData.getService() != null) {
            StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_enter_payment_details, viewData.getService());
        }
    }

    @Override
    public void setViewData(final PbscViewData viewData) {
        super.setViewData(viewData);

        // Reads the service color without a null check, so the viewData passed here must carry a
        // service.
        applyBackgroundTint(signupButton, viewData.getService().getColor());
    }


    @OnClick(R.id.signup_button)
    public void onSignUpClick(View sender) {
        viewData.getFlowDialog().submitStep();
    }


    @Override
    public void submit() {
        // The space is always present, so the name passes only with two or more characters in
        // total. First name "Al" with an empty last name gives "Al " (length 3): it is copied into
        // the card name and focus moves to the card number. Two empty names give " " (length 1),
        // and focus stays on the card name.
        final String name = this.viewData.getSignupForm().getFirstName().getText() + " " + this.viewData.getSignupForm().getLastName().getText();
        if (name.length() >= 3) {
            this.viewData.getSignupForm().getCardName().setText(name);
            this.viewData.getSignupForm().getCardNumber().requestFocus();
        } else {
            this.viewData.getSignupForm().getCardName().requestFocus();
        }

        // The step is pushed as successful before the billing mode is checked. The postal code
        // field becomes visible and is wrapped as the address only when that mode equals
        // "postal_code", ignoring case.
        viewData.getFlowDialog().pushStep(this, true);
        EightDSource source = EightDSource.getInstance(super.getContext());
        if ("postal_code".equalsIgnoreCase(source.getBillingAddressInput())) {
            postalCode.setVisibility(View.VISIBLE);
            viewData.setAddress(new EightDAddress(postalCode, viewData.getService().getColor()));
        }
    }

    @Override
    public void refresh() {
        final Context context = super.getContext();

        // Signing up is skipped only when the billing mode equals "complete", ignoring case. The
        // mode is read once here on the UI thread.
        final boolean signUpNeeded = !"complete".equalsIgnoreCase(EightDSource.getInstance(super.getContext()).getBillingAddressInput());

        // A visible but empty postal code blocks the step without any network call: focus moves to
        // the field and the step finishes as failed.
        if (postalCode.getVisibility() == VISIBLE && postalCode.getText().length() == 0) {
            postalCode.requestFocus();
            viewData.getFlowDialog().finishStep(this, false);
        } else {
            // The trimmed card number is stored on viewData before any background work starts.
            viewData.setPaymentValue(viewData.getSignupForm().getCardNumber().getText().toString().trim());
            (new AsyncTask<Void, Void, ApiErrors>() {
                @Override
                protected ApiErrors doInBackground(Void... v) {
                    final ApiErrors error = EightDSource.validatePayment(context, viewData.getService(), viewData.getSignupForm());
                    // A validation error is returned as is. With no error, the result of signUp is
                    // returned when a sign-up is needed; otherwise null is returned, which counts
                    // as success.
                    return error == null && signUpNeeded ? EightDSource.signUp(context, viewData.getService(), viewData.getSignupForm(), viewData.getBillingAddress(), viewData.getPaymentDetails()) : error;
                }

                @Override
                protected void onPostExecute(final ApiErrors error) {
                    // An error replaces the title with its message in the error color. Success
                    // resets the title and its color and tracks the event. The step then finishes
                    // with error == null.
                    if (error != null) {
                        title.setText(error.getMessage(context, viewData.getService()));
                        title.setTextColor(ContextCompat.getColor(context, R.color.error));
                    } else {
                        title.setText(R.string.enter_payment_information);
                        title.setTextColor(ContextCompat.getColor(context, R.color.main_text_color));
                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_entered_payment_details, viewData.getService());
                    }

                    viewData.getFlowDialog().finishStep(SignupCreditCardView.this, error == null);
                }
            }).execute();
        }
    }
}
