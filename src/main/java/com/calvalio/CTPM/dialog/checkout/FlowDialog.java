/*
 * Shows one step view of a multi-step flow at a time, stacking earlier steps for Back. Subclasses
 * route through getNextView: finishStep asks it for the step after currentStep and dismisses the
 * dialog on null. navigateToStep pushes an ordinary step, but for a Submittable one it turns
 * loading on and calls submit instead of showing it. pushStep and finishStep both turn loading off
 * again. Loading dims contentView and shows a spinner overlay.
 */
package com.calvalio.CTPM.dialog.checkout;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;

import java.util.Stack;

public abstract class FlowDialog extends DialogFragment implements FlowNavigator {
  /**
   * Hidden earlier steps, newest on top; goBack dismisses the dialog once this is empty.
   */
  protected Stack<View> stepStack = new Stack<>();
  protected View contentView;
  protected View currentStep;
  private ImageView loadingView;
  private ProgressDrawable spinner;
  /**
   * Keeps repeated close requests from stacking abandon prompts; the prompt's dismiss listener
   * resets it.
   */
  private boolean abandonDialogShown = false;

  @Override
  public void onViewCreated(View root, Bundle savedInstanceState) {
    super.onViewCreated(root, savedInstanceState);
    float progressWidth = super.getResources().getDimension(R.dimen.progress_width);
    loadingView = (ImageView) root.findViewById(R.id.plan_loading);

    // Older platforms get no spinner, so spinner stays null and setLoading skips it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      spinner = new ProgressDrawable(Color.GRAY, progressWidth);
      loadingView.setImageDrawable(spinner);
    }
  }

  /**
   * Only history is dropped; the current step stays shown, and Back from it then dismisses the
   * dialog.
   */
  public void clearBackStack() {
    stepStack.clear();
  }

  /**
   * Navigating to the step already shown does nothing.
   */
  public void navigateToStep(View nextStep) {
    if (!nextStep.equals(currentStep)) {
      if (nextStep instanceof Submittable) {
        setLoading(true);
        ((Submittable) nextStep).submit();
      } else {
        pushStep(nextStep, true);
      }
    }
  }

  /**
   * Always returns true, so Back is consumed even when this closes the dialog.
   */
  @Override
  public boolean goBack() {
    if (currentStep != null) {
      currentStep.setVisibility(View.GONE);
    }

    if (stepStack.empty()) {
      dismiss();
    } else {
      setCurrentStep(stepStack.pop());
    }

    return true;
  }

  @Override
  public void submitStep() {
    if (currentStep instanceof Refreshable) {
      setLoading(true);
      ((Refreshable) currentStep).refresh();
    } else {
      finishStep(currentStep, true);
    }
  }

  /**
   * Loading is cleared even when navigate is false; routing uses currentStep, not the passed view.
   */
  @Override
  public void finishStep(View updated, boolean navigate) {
    setLoading(false);
    if (navigate) {
      final View nextView = getNextView(currentStep);
      if (nextView == null) {
        dismiss();
      } else {
        navigateToStep(nextView);
      }
    }
  }

  /**
   * With close false only loading is cleared. Re-pushing the current step does not stack it, so
   * Back never returns to the same view. The host activity must be a TransitActivity or the cast
   * fails.
   */
  @Override
  public void pushStep(View nextStep, boolean close) {
    setLoading(false);
    if (close) {
      if (currentStep != null && !nextStep.equals(currentStep)) {
        stepStack.add(currentStep);
        currentStep.setVisibility(View.GONE);
      }

      if (currentStep != null && getActivity() != null) {
        TransitActivity activity = (TransitActivity) getActivity();
        TransitActivity.hideKeyboard(currentStep);
      }

      setCurrentStep(nextStep);
    }
  }

  private void setCurrentStep(View nextStep) {
    currentStep = nextStep;
    currentStep.setVisibility(View.VISIBLE);
  }

  /**
   * The positive button dismisses this whole flow dialog and takes titleColor; the negative one
   * only closes the prompt.
   */
  public void confirmAbandon(String mapLayerName, int titleColor) {
    if (!abandonDialogShown) {
      final android.support.v7.app.AlertDialog dialog = DialogBuilders.createAlertBuilder(super.getActivity(), R.style.DialogStyle)
              .setTitle(R.string.abandon_registration_title)
              .setMessage(getString(R.string.abandon_registration_message, mapLayerName)).setCancelable(true)
              .setPositiveButton(R.string.abandon, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dismiss();
                }
              }).setNegativeButton(R.string.confirm_stay, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  abandonDialogShown = false;
                }
              }).show();

      abandonDialogShown = true;
      if (dialog != null) {
        final int secondaryColor = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(secondaryColor);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(titleColor);
      }
    }
  }

  /**
   * Read from overlay visibility, so this is false whenever the overlay view is missing.
   */
  protected boolean isLoading() {
    return loadingView != null && loadingView.getVisibility() != View.GONE;
  }

  /**
   * Each target is null-checked because this may run before onViewCreated or without a spinner.
   */
  protected void setLoading(boolean enable) {
    if (enable) {
      if (contentView != null) {
        ViewCompat.setAlpha(contentView, 0.5f);
      }

      if (loadingView != null) {
        loadingView.setVisibility(View.VISIBLE);
      }

      if (spinner != null) {
        spinner.start();
      }
    } else {
      if (contentView != null) {
        ViewCompat.setAlpha(contentView, 1f);
      }

      if (loadingView != null) {
        loadingView.setVisibility(View.GONE);
      }

      if (spinner != null) {
        spinner.stop();
      }
    }
  }

  @Override
  public void dismiss() {
    super.dismiss();
  }

  /**
   * Returning null ends the flow, since finishStep then dismisses the dialog.
   */
  public abstract View getNextView(View currentView);

  // Deliberately skips the default implementation.
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
  }

  public interface Submittable {
    void submit();
  }

  public interface Refreshable {
    void refresh();
  }
}
