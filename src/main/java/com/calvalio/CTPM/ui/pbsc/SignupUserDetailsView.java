/*
 * Collects the personal-details step of a pbsc signup flow and registers the user with the remote
 * service before that step can finish. The Next button only asks the flow dialog to submit.
 * refresh() validates the personal fields held by the shared PBSCSignup and, if they pass, runs
 * PbscAccessService.signUp on a background thread. The outcome goes back through
 * FlowDialog.finishStep, which gets true only for a null error. On success the full name is copied
 * into the card-name field for the card step.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.PBSCError;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.util.StatsTracker;

public class SignupUserDetailsView extends ViewDataLayout implements FlowDialog.Refreshable {

    @BindView(R.id.next_button)
    protected TextView nextButton;

    public SignupUserDetailsView(Context context) {
        super(context);

        init();
    }

    public SignupUserDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @TargetApi(11)
    public SignupUserDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(21)
    public SignupUserDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Shared by all four constructors. It inflates the step layout into this view itself and must
     * bind afterwards, because nextButton exists only once the layout is inflated.
     */
    private void init() {
        super.setOrientation(VERTICAL);

        inflate(super.getContext(), R.layout.pbsc_signup_step1, this);

        ButterKnife.bind(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The null checks let the view be made visible before setViewData() without failing. The
        // event is logged only on becoming VISIBLE.
        if (visibility == VISIBLE && viewData != null && viewData.getService() != null)
            StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_enter_personal_details, viewData.getService());
    }

    @OnClick(R.id.next_button)
    public void onNextClick() {
        viewData.getFlowDialog().submitStep();
    }

    @Override
    public void setViewData(final PbscViewData viewData) {
        super.setViewData(viewData);

        // Dereferences viewData and its service directly, so the argument must carry a non-null
        // service.
        applyBackgroundTint(nextButton, viewData.getService().getColor());
    }

    @Override
    public void refresh() {
        // Invalid personal info ends the step as failed without any network call.
        if (viewData.getSignup().validatePersonalInfo()) checkUserName();
        else viewData.getFlowDialog().finishStep(this, false);
    }

    private void checkUserName() {
        final PBSCSignup signup = viewData.getSignup();
        final Context context = super.getContext();

        new AsyncTask<Void, Void, PBSCError>() {
            @Override
            protected PBSCError doInBackground(Void... voids) {
                return doSignUp(voids);
            }

            @Override
            protected void onPostExecute(PBSCError pbscError) {
                onSignUpResult(pbscError);
            }

            protected PBSCError doSignUp(Void... voids) {
                return PbscAccessService.signUp(context, signup, viewData.getService());
            }

            protected void onSignUpResult(PBSCError error) {
                if (error != null) {
                    viewData.getFlowDialog().finishStep(SignupUserDetailsView.this, false);
                    Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_LONG).show();
                    // Only a duplicate user name moves focus back to the username field and marks
                    // it invalid. Other errors just show their message.
                    if ("USER_NAME_ALREADY_EXIST".equals(error.getErrorCode())) {
                        signup.getUsername().requestFocus();
                        signup.setValidState(signup.getUsername(), false);
                    }
                } else {
                    // The separating space counts toward the length. Two blank names give " "
                    // (length 1) and take the else branch. "A" and "B" give "A B" (length 3),
                    // which prefills the card name and focuses the card number.
                    String name = signup.getFirstName().getText() + " " + signup.getLastName().getText();

                    if (name.length() >= 3) {
                        signup.getCardName().setText(name);
                        signup.getCardNumber().requestFocus();
                    } else {
                        signup.getCardName().requestFocus();
                    }

                    StatsTracker.getInstance(context).trackEvent(R.string.stats_sharing, R.string.stats_service_entered_personal_details, viewData.getService());

                    viewData.getFlowDialog().finishStep(SignupUserDetailsView.this, true);
                }
            }
        }.execute();
    }
}
