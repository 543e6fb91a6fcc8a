/*
 * First signup step, for the personal details held in the shared form in viewData. The next button
 * asks the flow dialog to submit the step, and refresh() checks the step. When the form's personal
 * info validates, the address is validated off the UI thread and the step finishes with the
 * result. Otherwise the title reports a bad password format or is reset, and the step finishes as
 * failed. An email that is already in use also opens a dialog that can switch to the login flow.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.eightd.ApiErrors;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.StatsTracker;

public class SignupUserDetailsView extends ViewDataLayout implements FlowDialog.Refreshable {
    @BindView(R.id.signup_step1_title)
    protected TextView title;
    @BindView(R.id.next_button)
    protected TextView nextButton;

    public SignupUserDetailsView(Context context) {
        super(context);
        initView();
    }

    public SignupUserDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SignupUserDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SignupUserDetailsView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    private void initView() {
        super.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.inflate(super.getContext(), R.layout.eightd_signup_step1, this);
        ButterKnife.bind(this);
    }


    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // Guards against viewData or its service still being absent when visibility changes, so
        // tracking runs only once a service is set.
        if (visibility == View.VISIBLE && viewData != null && viewData.getService() != null) {
            StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_enter_personal_details, viewData.getService());
        }
    }

    @OnClick(R.id.next_button)
    public void onNextClick() {
        viewData.getFlowDialog().submitStep();
    }


    @Override
    public void setViewData(final PbscViewData viewData) {
        super.setViewData(viewData);

        // The service color is read without a null check, so the viewData passed here must carry a
        // service.
        applyBackgroundTint(nextButton, viewData.getService().getColor());
    }

    @Override
    public void refresh() {
        // validateAddress receives null as its last argument. On the UI thread, an error puts its
        // message into the title in the error color; a success resets the title and tracks the
        // event.
        if (viewData.getSignupForm().validatePersonalInfo()) {
            final Context context = super.getContext();
            (new AsyncTask<Void, Void, ApiErrors>() {
                @Override
                protected ApiErrors doInBackground(Void... v) {
                    return EightDSource.validateAddress(context, viewData.getService(), viewData.getSignupForm(), null);
                }

                @Override
                protected void onPostExecute(final ApiErrors error) {
                    if (error != null) {
                        title.setText(error.getMessage(context, viewData.getService()));
                        title.setTextColor(ContextCompat.getColor(context, R.color.error));

                        // Only the email-already-used error adds the dialog, and the step still
                        // finishes as failed behind it.
                        if (error.hasEmailAlreadyUsed()) {
                            showAccountExistsDialog();
                        }
                    } else {
                        title.setText(R.string.create_an_account);
                        title.setTextColor(ContextCompat.getColor(context, R.color.main_text_color));
                        StatsTracker.getInstance(context).trackEvent(R.string.stats_sharing, R.string.stats_service_entered_personal_details, viewData.getService());
                    }

                    viewData.getFlowDialog().finishStep(SignupUserDetailsView.this, error == null);
                }
            }).execute();
        } else {
            // Reached when the personal info does not validate. The password check only chooses
            // the title text; the step finishes as failed either way.
            final String password = viewData.getSignupForm().getPassword().getText().toString();

            // Requires at least one lowercase letter, one uppercase letter, one digit and eight
            // characters in all. "Passw0rd" passes, while "password1" fails because it has no
            // uppercase letter.
            if (!password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$")) {
                title.setText(R.string.eightd_invalid_password_format);
                title.setTextColor(ContextCompat.getColor(super.getContext(), R.color.error));

                // After a format error the soft keyboard is hidden from this view's window; the
                // input service lookup is null-checked before use.
                final InputMethodManager imm = (InputMethodManager) super.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(SignupUserDetailsView.super.getWindowToken(), 0);
                }
            } else {
                title.setText(R.string.create_an_account);
                title.setTextColor(ContextCompat.getColor(super.getContext(), R.color.main_text_color));
            }

            viewData.getFlowDialog().finishStep(this, false);
        }
    }


    /**
     * The positive button dismisses the whole flow dialog and opens the login dialog for the same
     * service and owner, filled in with the entered email. The negative button has no action of
     * its own, so pressing it only closes this dialog and leaves the user on the form.
     */
    private void showAccountExistsDialog() {
        final String message = super.getContext().getString(R.string.account_already_exists_message_email, viewData.getService().getName());
        final AlertDialog accountExistsDialog = DialogBuilders.createAlertBuilder(super.getContext(), R.style.DialogStyle)
                .setTitle(R.string.account_already_exists_title)
                .setMessage(message)
                .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewData.getFlowDialog().dismiss();
                        EightDSource.getInstance(getContext()).showLoginDialog(viewData.getService(), viewData.getOwner(), viewData.getSignupForm().getEmail().getText().toString());
                    }
                })
                .setNegativeButton(R.string.review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

        // Buttons are colored after show(), because AlertDialog.getButton returns null until the
        // dialog has been created. The negative button uses the secondary text color and the
        // positive button uses the service color.
        if (accountExistsDialog != null) {
            final int negativeButtonColor = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
            accountExistsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(negativeButtonColor);

            accountExistsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(viewData.getService().getColor());
        }
    }
}
