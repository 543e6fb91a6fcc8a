/*
 * Handles the unsupported-region banner: a tap records a stats event and opens a bottom sheet
 * offering e-mail or push notification sign-up. The e-mail route needs the accounts permission,
 * pre-fills an address and validates it before registering a vote with TransitLib. The push route
 * first obtains a token through AlertPackageResolver and then votes with the package name and
 * token. TransitLib reports back through onVoteSaved, which shows the outcome as a toast.
 */
package com.calvalio.CTPM.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.DialogBuilders;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class UnsupportedRegionHandler implements View.OnClickListener, TransitLib.VoteListener, AlertPackageResolver.PickerCallback {
    /**
     * Held weakly so the handler does not keep the activity alive; each entry point does nothing
     * once the activity is gone.
     */
    private WeakReference<TransitActivity> activityRef;

    public UnsupportedRegionHandler(TransitActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void onClick(View v) {
        if (this.activityRef.get() != null) {
            StatsTracker.getInstance(this.activityRef.get()).trackEvent(R.string.stats_unsupported_region, R.string.stats_unsupported_region_tap_banner);
            showNotificationChoice();
        }
    }

    private void showNotificationChoice() {
        if (this.activityRef.get() != null) {
            TextView titleView = (TextView) new BottomSheet.Builder(this.activityRef.get()).title(R.string.get_notified_action_sheet_title).sheet(R.menu.get_notified_actions).listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (activityRef.get() != null) {
                        switch (which) {
                            case R.id.use_email:
                                // Without the accounts permission the dialog is not shown; instead
                                // the permission is requested with request code 78.
                                if (TransitActivity.hasPermission(activityRef.get(), Manifest.permission.GET_ACCOUNTS)) {
                                    showEmailDialog();
                                    return;
                                } else {
                                    ActivityCompat.requestPermissions(activityRef.get(), new String[]{Manifest.permission.GET_ACCOUNTS}, 78);
                                    return;
                                }
                            case R.id.use_push_notification:
                                subscribeViaPush();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }).show().findViewById(R.id.bottom_sheet_title);
            if (titleView != null) {
                // Lets a long sheet title wrap instead of being cut to one line.
                titleView.setSingleLine(false);
            }
        }
    }

    public void showEmailDialog() {
        if (this.activityRef.get() != null) {
            final AlertDialog dialog = DialogBuilders.createAlertBuilder(this.activityRef.get(), R.style.DialogStyle).create();
            final EditText emailField = new EditText(this.activityRef.get());
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            int size = this.activityRef.get().getResources().getDimensionPixelSize(R.dimen.small);
            // Prefill with the first account name that looks like an e-mail address
            if (TransitActivity.hasPermission(this.activityRef.get(), Manifest.permission.GET_ACCOUNTS)) {
                AccountManager manager = AccountManager.get(this.activityRef.get());
                // Takes the first account whose name matches the e-mail pattern and stops; if none
                // matches, the field starts empty.
                for (Account account : manager.getAccounts()) {
                    if (emailPattern.matcher(account.name).matches()) {
                        emailField.setText(account.name);
                        break;
                    }
                }
            }
            emailField.setTextColor(Color.BLACK);
            dialog.setTitle(R.string.enter_email);
            dialog.setView(emailField, size, size, size, size);
            // Buttons are created with no listener; the positive one is replaced after showing so
            // that an invalid address does not close the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.activityRef.get().getText(R.string.ok), (DialogInterface.OnClickListener) null);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.activityRef.get().getText(R.string.cancel), (DialogInterface.OnClickListener) null);
            DialogInterface.OnShowListener listener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The button view exists only once the dialog is shown, which is why the
                    // listener is set here.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (activityRef.get() != null) {
                                String email = emailField.getText().toString();
                                if (emailPattern.matcher(email).matches()) {
                                    StatsTracker.getInstance(activityRef.get()).trackEvent(R.string.stats_unsupported_region, R.string.stats_unsupported_region_register_email_notficiation);
                                    // E-mail votes carry no package name or token.
                                    TransitLib.getInstance(activityRef.get()).voteForUnsupportedRegion(null, null, email, UnsupportedRegionHandler.this);
                                    dialog.dismiss();
                                    return;
                                }
                                // Invalid input stays in the open dialog, fully selected for
                                // retyping, alongside an invalid-e-mail toast.
                                emailField.selectAll();
                                Toast.makeText(activityRef.get(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            };
            dialog.setOnShowListener(listener);
            dialog.show();
        }
    }

    public void subscribeViaPush() {
        if (this.activityRef.get() != null) {
            AlertPackageResolver.requestPushToken(this.activityRef.get(), this);
        }
    }

    @Override
    public void onTokenReceived(final String token) {
        if (this.activityRef.get() != null) {
            // Push votes carry the package name and token with an empty e-mail, the reverse of the
            // e-mail vote's null package and token.
            TransitLib.getInstance(this.activityRef.get()).voteForUnsupportedRegion(this.activityRef.get().getPackageName(), token, "", this);
        }
    }

    @Override
    public void onVoteSaved(final boolean success) {
        if (this.activityRef.get() != null) {
            // Posted to the UI thread so the toast can be shown whichever thread reports the vote
            // result; success and failure each get their own message.
            this.activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activityRef.get(), success ? R.string.subscribed : R.string.push_notifications_provisioning_error_message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
