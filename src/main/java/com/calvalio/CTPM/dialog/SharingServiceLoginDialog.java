/*
 * Builds a sharing-service login dialog from the login_dialog layout, with its views bound by
 * ButterKnife in the constructor. onCreate replaces the sign-in button's click handling, so
 * pressing it passes the trimmed username and the raw password to the LoginListener while the
 * dialog stays open; the caller can then call showInvalidCredentials or dismiss it. Cancel records
 * a stats event and dismisses. An optional tint recolors the field underlines and the sign-in
 * button, and an optional forgot-password link posts an event to open a web view.
 */
package com.calvalio.CTPM.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.StatsTracker;

public class SharingServiceLoginDialog extends android.support.v7.app.AlertDialog {

    public interface LoginListener {
        void onSignIn(DialogInterface dialog, String username, String password);
    }

    @BindView(R.id.login_logo)
    protected ImageView logo;
    @BindView(R.id.login_message)
    protected TextView message;

    @BindView(R.id.login_username)
    protected EditText user;
    @BindView(R.id.login_password)
    protected EditText pass;

    @BindView(R.id.login_forgot_password)
    protected TextView lostPassword;

    private LoginListener listener;
    /**
     * Zero means no tint, and both applyTint and onCreate skip it then.
     */
    private int tintColor;
    private String forgotPasswordUrl;

    public SharingServiceLoginDialog(Context context, int theme, LoginListener listener) {
        super(context, theme);

        View view = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
        // Binding must come before applyTint, which reads user and pass.
        ButterKnife.bind(this, view);
        this.listener = listener;
        applyTint();

        super.setView(view);
        // The sign in click is handled by the button listener set in onCreate
        super.setButton(DialogInterface.BUTTON_POSITIVE, super.getContext().getString(R.string.sign_in), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        super.setButton(BUTTON_NEGATIVE, super.getContext().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                StatsTracker.getInstance(getContext()).trackEvent(
                        R.string.stats_sharing,
                        R.string.stats_service_cancel_sign_in,
                        getContext().getString(R.string.stats_social));
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int color = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
        // getButton only returns buttons once the dialog has been created, so colors and the click
        // listener are set here rather than in the constructor.
        super.getButton(BUTTON_NEGATIVE).setTextColor(color);
        if (tintColor != 0) {
            super.getButton(BUTTON_POSITIVE).setTextColor(tintColor);
        }
        // A View listener on the button replaces AlertDialog's default handling, which would
        // otherwise dismiss the dialog, so it stays open while credentials are checked.
        super.getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    String username = user.getText().toString().trim();
                    String password = pass.getText().toString();
                    listener.onSignIn(SharingServiceLoginDialog.this, username, password);
                }
            }
        });
    }

    /**
     * The tint is stored for onCreate to color the sign-in button, and it is applied to the fields
     * right away once they are bound.
     */
    public void setRouteLogo(String uri, int tintColor) {
        RouteImageUtility.loadImageInto(super.getContext(), uri, RouteImageUtility.RouteImageType.AUTOMATIC, logo);
        this.tintColor = tintColor;
        if (user != null)
            applyTint();
    }

    public void setUsername(String username) {
        if (user != null)
            user.setText(username);
    }

    public void showInvalidCredentials() {
        message.setText(R.string.invalid_username_password);
        message.setTextColor(ContextCompat.getColor(super.getContext(), R.color.error));
    }

    private void applyTint() {
        if (tintColor != 0) {
            // The same tint list is applied to both fields so their underlines match.
            ColorStateList tintList = PBSCSignup.createColorStateList(user.getContext(), tintColor);
            ViewCompat.setBackgroundTintList(user, tintList);
            ViewCompat.setBackgroundTintList(pass, tintList);
        }
    }

    /**
     * A null or empty URL hides the link.
     */
    public void setForgotPasswordUrl(String forgotPasswordUrl) {
        this.forgotPasswordUrl = forgotPasswordUrl;
        if (!NumberFormatUtils.isEmpty(forgotPasswordUrl)) {
            lostPassword.setVisibility(View.VISIBLE);
        } else {
            lostPassword.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.login_forgot_password)
    public void onLostPasswordClick() {
        StatsTracker.getInstance(getContext()).trackEvent(
                R.string.stats_sharing,
                R.string.stats_service_forgot_password,
                getContext().getString(R.string.stats_social));
        // The web view screen is requested through the event bus, with the layout id as the code
        // and a bundle holding the URL and a null title; the dialog then closes.
        Bundle bundle = new Bundle();
        bundle.putString("url", forgotPasswordUrl);
        bundle.putString("title", null);
        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
        super.dismiss();
    }
}
