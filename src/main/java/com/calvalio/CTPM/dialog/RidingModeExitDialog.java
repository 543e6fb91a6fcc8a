/*
 * Asks the user to confirm leaving riding mode, in one of two variants chosen by the
 * "happy_ending" argument. The happy variant has one positive button; the other adds a negative
 * button that only closes the dialog. Clicks on the positive button go to this class and are
 * forwarded to the caller's listener with the button id. onCreateDialog reads the flag first, and
 * onViewCreated and onStart then use it for the image, texts, visibility and colors, while
 * "help_count" fills both count texts.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

public class RidingModeExitDialog extends BaseLayoutDialog implements DialogInterface.OnClickListener {
    @BindView(R.id.mood)
    protected ImageView mood;
    @BindView(R.id.subtitle)
    protected TextView subtitle;
    @BindView(R.id.ribbon_text)
    protected TextView ribbonText;
    @BindView(R.id.red_text)
    protected TextView redText;

    /**
     * Set in onCreateDialog, which runs before onViewCreated and onStart read it.
     */
    private boolean happyEnding;
    private DialogInterface.OnClickListener listener;

    public void setListener(final DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    public RidingModeExitDialog() {
        super(R.layout.dialog_riding_mode_exit);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = super.getArguments();
        if (args != null) {
            // A missing key or missing arguments leaves the flag false, giving the sad variant.
            this.happyEnding = args.getBoolean("happy_ending");
        }

        AlertDialog.Builder dialogBuilder = super.createBuilder(savedInstanceState);
        if (this.happyEnding) {
            dialogBuilder.setPositiveButton(R.string.i_am_awesome, this);
        } else {
            // The negative handler is empty, so that button just closes the dialog and the
            // listener never sees it.
            dialogBuilder.setNegativeButton(R.string.confirm_stay, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            }).setPositiveButton(R.string.exit_go, this);
        }
        return dialogBuilder.create();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // help_count defaults to 0 when the key is absent.
        int helpCount = super.getArguments().getInt("help_count", 0);
        // Both texts get the same count; only one is visible, depending on the variant below.
        this.ribbonText.setText(view.getContext().getString(R.string.exit_rider_count, helpCount));
        // SRC_ATOP tints only the drawn pixels of the background, so its shape stays and only its
        // color changes.
        this.ribbonText.getBackground().setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.primary), PorterDuff.Mode.SRC_ATOP);
        this.redText.setText(view.getContext().getString(R.string.exit_rider_count, helpCount));
        this.redText.getBackground().setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.alert_red), PorterDuff.Mode.SRC_ATOP);

        if (this.happyEnding) {
            this.mood.setImageResource(R.drawable.exit_go_happy);
            this.subtitle.setText(R.string.exit_go_main_happy);
            this.ribbonText.setVisibility(View.VISIBLE);
            this.redText.setVisibility(View.GONE);
        } else {
            this.mood.setImageResource(R.drawable.exit_go_sad);
            this.subtitle.setText(R.string.exit_go_main_sad);
            this.ribbonText.setVisibility(View.GONE);
            this.redText.setVisibility(View.VISIBLE);
        }

        final int color = ContextCompat.getColor(super.getContext(), this.happyEnding ? R.color.primary : R.color.error);
        this.mood.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onStart() {
        super.onStart();

        int color = ContextCompat.getColor(super.getContext(), this.happyEnding ? R.color.primary : R.color.error);
        // Buttons exist only once the dialog is shown, which is why their colors are set here and
        // not when it is built.
        AlertDialog alertDialog = (AlertDialog) super.getDialog();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
        // Only the sad variant has a negative button, so only then is it looked up and colored.
        if (!this.happyEnding) {
            int secondary = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(secondary);
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // With no listener set, the positive button just closes the dialog.
        if (this.listener != null) {
            this.listener.onClick(dialog, which);
        }
    }
}
