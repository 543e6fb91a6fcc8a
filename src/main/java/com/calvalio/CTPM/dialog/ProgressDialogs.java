/*
 * Shows and dismisses one progress dialog, which is found through a fixed tag in the
 * FragmentManager. That fragment is the only state that show and dismiss share. show either adds a
 * new ProgressDialogFragment or updates the one already present, and each time it hides the given
 * content view. dismiss shows that view again before removing the dialog.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

/**
 * One progress dialog per platform FragmentManager, shown by the wearable screens while they wait
 * for the handheld. The content view given to show is hidden behind the dialog and made visible
 * again when the dialog is dismissed.
 */
@SuppressWarnings("deprecation")
public final class ProgressDialogs {

    /**
     * Every lookup uses this fixed tag, so a manager holds at most one such dialog.
     */
    private static final String PROGRESS_DIALOG_TAG = "wearable_progress_dialog";
    private static final String ARG_MESSAGE = "message";

    private ProgressDialogs() {
    }

    /**
     * A dialog already showing keeps showing, with the new message and content view.
     */
    public static void show(FragmentManager fragmentManager, String message, View contentView) {
        // Executed first, so that a dialog dismissed just before is no longer found.
        fragmentManager.executePendingTransactions();
        ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (fragment == null) {
            fragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            fragment.setArguments(args);
            // The content view is a plain field, not an argument, so a fragment that the system
            // re-creates has none, and showContent then does nothing.
            fragment.contentView = contentView;
            // State loss is allowed since the request that needs the dialog can outlive a pause.
            fragmentManager.beginTransaction().add(fragment, PROGRESS_DIALOG_TAG).commitAllowingStateLoss();
            // Executed now, so that a dismiss right after finds the fragment.
            fragmentManager.executePendingTransactions();
        } else {
            // When the content view changes, the old one is shown again before the new one is
            // recorded, so no view is left hidden.
            fragment.setMessage(message);
            if (fragment.contentView != contentView)
                fragment.showContent();
            fragment.contentView = contentView;
        }

        // INVISIBLE, not GONE, so the content keeps its place in the layout while the dialog is
        // up.
        if (contentView != null)
            contentView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when no progress dialog is showing.
     */
    public static void dismiss(FragmentManager fragmentManager, boolean allowStateLoss) {
        ProgressDialogFragment fragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (fragment == null)
            return;

        // The content is shown first, whichever way the fragment is then removed.
        fragment.showContent();
        if (allowStateLoss)
            fragment.dismissAllowingStateLoss();
        else
            fragment.dismiss();
    }

    /**
     * Public, static and without constructor arguments, so the framework can re-create it.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        private View contentView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The message is read from the arguments, so a re-created dialog shows the latest
            // message.
            ProgressDialog dialog = DialogBuilders.createProgressDialog(getActivity(), 0);
            dialog.setIndeterminate(true);
            dialog.setMessage(getArguments().getString(ARG_MESSAGE));
            // The dialog cannot be cancelled by the user; only dismiss closes it.
            setCancelable(false);
            return dialog;
        }

        void setMessage(String message) {
            // The argument is updated too, so a dialog created later shows this message. Before
            // onCreateDialog, getDialog is null and the instanceof check skips the live update.
            getArguments().putString(ARG_MESSAGE, message);
            if (getDialog() instanceof ProgressDialog)
                ((ProgressDialog) getDialog()).setMessage(message);
        }

        void showContent() {
            if (contentView != null)
                contentView.setVisibility(View.VISIBLE);
        }
    }
}
