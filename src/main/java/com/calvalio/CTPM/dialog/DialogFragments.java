package com.calvalio.CTPM.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Platform DialogFragments of the wearable screens, which use the platform FragmentManager.
 * Button clicks go to the hosting activity when it is a {@link DialogResultListener}.
 */
@SuppressWarnings("deprecation")
public final class DialogFragments {

    private static final String ERROR_DIALOG_TAG = "wearable_error_dialog";
    private static final String ARG_MESSAGE_ID = "message_id";

    private DialogFragments() {
    }

    /**
     * Shows an error with a retry (BUTTON_POSITIVE) and a close (BUTTON_NEGATIVE) button. An error
     * dialog that is already showing is replaced, so only the latest error is shown.
     */
    public static void showErrorDialog(FragmentManager fragmentManager, int messageId) {
        // Removing the old dialog first keeps a single fragment under the tag, so
        // dismissErrorDialog finds the one that is showing.
        dismissErrorDialog(fragmentManager);

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, messageId);
        fragment.setArguments(args);
        // State loss is allowed because errors can arrive while the activity is stopping.
        fragmentManager.beginTransaction().add(fragment, ERROR_DIALOG_TAG).commitAllowingStateLoss();
    }

    public static void dismissErrorDialog(FragmentManager fragmentManager) {
        // Only DialogFragments are added under this tag, so the cast holds.
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(ERROR_DIALOG_TAG);
        if (fragment != null)
            fragment.dismissAllowingStateLoss();
    }

    public interface DialogResultListener {
        /**
         * @param button one of Dialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
         */
        void onDialogButton(int button);
    }

    /**
     * Public and static so that the platform can recreate it with its no-argument constructor;
     * everything it needs therefore comes from the arguments.
     */
    public static class ErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int messageId = getArguments().getInt(ARG_MESSAGE_ID);
            // Back does not close it; the user either retries or closes the screen.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(messageId)
                    .setPositiveButton(com.calvalio.CTPM.R.string.retry, this)
                    .setNegativeButton(android.R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A host that is not a listener gets no callback; the button still closes the dialog.
            if (getActivity() instanceof DialogResultListener)
                ((DialogResultListener) getActivity()).onDialogButton(which);
        }
    }
}
