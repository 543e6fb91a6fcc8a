/*
 * Runs a plan signup flow as a FlowDialog, with sign-in and saved-address status taken from
 * EightDSource. onCreateDialog inflates the layout, and onViewCreated binds every step, including
 * CVV, shipping and billing address steps, to a shared PbscViewData, hides them and pushes the
 * plan list first. getNextView chooses each next step from sign-in status, whether the plan needs
 * shipping or has a free first bike key, and the billing address mode. Reaching plan details from
 * card or billing entry clears the back stack, so Back from there closes the dialog. Early
 * unlock-code and user-loaded requests are held in flags until the views exist or onStart runs.
 */
package com.calvalio.CTPM.dialog.eightd;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.eightd.EightDUser;
import com.calvalio.CTPM.model.eightd.Plan;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.ui.eightd.AddressView;
import com.calvalio.CTPM.ui.eightd.CVVView;
import com.calvalio.CTPM.ui.eightd.ConfirmationView;
import com.calvalio.CTPM.ui.eightd.GiftCodeView;
import com.calvalio.CTPM.ui.eightd.PlanDetailsView;
import com.calvalio.CTPM.ui.eightd.PlanListView;
import com.calvalio.CTPM.ui.eightd.SignupCreditCardView;
import com.calvalio.CTPM.ui.eightd.SignupUserDetailsView;
import com.calvalio.CTPM.ui.eightd.UnlockCodesView;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.util.RouteImageUtility;

public class EightDFlowDialog extends FlowDialog implements DialogInterface.OnKeyListener, View.OnClickListener {
  private PlanListView planListView;
  private GiftCodeView giftCodeView;
  private SignupUserDetailsView userDetailsView;
  private SignupCreditCardView creditCardView;
  private PlanDetailsView planDetailsView;
  private UnlockCodesView unlockCodesView;
  private ConfirmationView confirmationView;
  private AddressView billingAddressView;
  private AddressView shippingAddressView;
  private CVVView cvvView;
  private MapLayer mapLayer;
  private ImageView logoView;
  private MapLayerPlacemark placemark;

  /**
   * Records an unlock-codes request made before the views exist, for onViewCreated or onStart to
   * retry.
   */
  private boolean showPending;
  /**
   * Set by the first onUserLoaded call, which only stores the user; the next call shows the
   * welcome.
   */
  private boolean awaitingUser;
  private EightDUser eightDUser;

  /**
   * Step views receive this in onViewCreated; getNextView reads the chosen plan and gift code from
   * it.
   */
  private PbscViewData state;

  public EightDFlowDialog() {
    super();
    state = new PbscViewData();
  }

  public void setPlacemark(MapLayerPlacemark placemark) {
    this.placemark = placemark;
  }

  /**
   * Views are updated only once onViewCreated has bound planListView and confirmationView.
   */
  public void setMapLayer(MapLayer mapLayer) {
    this.mapLayer = mapLayer;

    state.setMapLayer(mapLayer);
    if (logoView != null) {
      RouteImageUtility.loadImageInto(super.getActivity(), this.mapLayer.getLogo(),
                                      RouteImageUtility.RouteImageType.AUTOMATIC,
                                      logoView);
    }

    if (planListView != null) {
      planListView.setViewData(state);
      confirmationView.setViewData(state);
    }
  }

  /**
   * Touches that no child view handles become close requests. Cancel by Back or outside touch is
   * off, and onKey handles Back.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Context dialogContext =
        new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);

    final View root = LayoutInflater.from(dialogContext).inflate(R.layout.eightd_flow, null);
    onViewCreated(root, savedInstanceState);

    final Dialog dialog = new Dialog(dialogContext, R.style.DialogStyle) {
      @Override
      public boolean onTouchEvent(MotionEvent event) {
        onCloseRequested();
        return false;
      }
    };

    dialog.setContentView(root);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnKeyListener(this);

    return dialog;
  }

  @Override
  public void onViewCreated(View root, Bundle savedInstanceState) {
    super.onViewCreated(root, savedInstanceState);

    state.setPlacemark(placemark);
    state.setMapLayer(mapLayer);
    state.setNavigator(this);
    state.setSignup(new PBSCSignup(root, mapLayer.getColor()));
    state.setActivity(getActivity());

    contentView = root.findViewById(R.id.pbsc_content);

    logoView = (ImageView) root.findViewById(R.id.logo);
    RouteImageUtility.loadImageInto(super.getActivity(), mapLayer.getLogo(),
                                    RouteImageUtility.RouteImageType.AUTOMATIC, logoView);

    ImageView closeButton = (ImageView) root.findViewById(R.id.close_button);
    closeButton.setColorFilter(0xffaaaaaa);
    closeButton.setOnClickListener(this);

    planListView = (PlanListView) root.findViewById(R.id.pbsc_plan_list);
    planListView.setViewData(state);
    planListView.setVisibility(View.GONE);

    giftCodeView = (GiftCodeView) root.findViewById(R.id.pbsc_gift_code);
    giftCodeView.setViewData(state);
    giftCodeView.setVisibility(View.GONE);


    cvvView = (CVVView) root.findViewById(R.id.pbsc_cvv);
    cvvView.setViewData(state);
    cvvView.setVisibility(View.GONE);

    userDetailsView = (SignupUserDetailsView) root.findViewById(R.id.signup_step1);
    userDetailsView.setViewData(state);
    userDetailsView.setVisibility(View.GONE);
    // The separate email field is hidden and the username field takes an email address, with the
    // email hint and an email keyboard type.
    userDetailsView.findViewById(R.id.signup_email).setVisibility(View.GONE);
    final EditText usernameView = ButterKnife.findById(userDetailsView, R.id.signup_username);
    usernameView.setHint(R.string.email);
    usernameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    shippingAddressView = (AddressView) root.findViewById(R.id.shipping_address);
    shippingAddressView.setViewData(state);
    shippingAddressView.setVisibility(View.GONE);
    // Shipping always uses a fixed mode string, while billing takes its mode from EightDSource,
    // the same value that card routing checks.
    shippingAddressView.setShippingMode(true, "COMPLETE");

    creditCardView = (SignupCreditCardView) root.findViewById(R.id.signup_step2);
    creditCardView.setViewData(state);
    creditCardView.setVisibility(View.GONE);

    billingAddressView = (AddressView) root.findViewById(R.id.billing_address);
    billingAddressView.setViewData(state);
    billingAddressView.setVisibility(View.GONE);
    billingAddressView.setShippingMode(false, EightDSource.getInstance(super.getContext()).getBillingAddressInput());

    planDetailsView = (PlanDetailsView) root.findViewById(R.id.pbsc_plan_details);
    planDetailsView.setViewData(state);
    planDetailsView.setVisibility(View.GONE);

    unlockCodesView = (UnlockCodesView) root.findViewById(R.id.plan_unlock);
    unlockCodesView.setViewData(state);
    unlockCodesView.setVisibility(View.GONE);

    confirmationView = (ConfirmationView) root.findViewById(R.id.plan_confirmation);
    confirmationView.setViewData(state);
    confirmationView.setVisibility(View.GONE);

    // With a user load pending no first step is pushed, so onStart can show the welcome.
    if (showPending) {
      showUnlockCodes();
    } else if (!awaitingUser) {
      super.navigateToStep(planListView);
    }
  }

  /**
   * Replays deferred requests, then refreshes the unlock codes or plan details step if it is the
   * one showing.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (showPending) {
      showUnlockCodes();
    } else if (awaitingUser) {
      onUserLoaded(eightDUser);
    }

    if (currentStep != null) {
      if (currentStep == unlockCodesView) {
        unlockCodesView.refreshDialog();
      } else if (currentStep == planDetailsView) {
        planDetailsView.refresh();
      }
    }
  }

  /**
   * Clears and drops the unlock view's handler so nothing queued on it runs while the dialog is
   * stopped.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (unlockCodesView.getUpdateExpireHandler() != null) {
      unlockCodesView.getUpdateExpireHandler().removeCallbacksAndMessages(null);
      unlockCodesView.setUpdateExpireHandler(null);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.close_button:
      onCloseRequested();
      break;
    }
  }

  /**
   * Signed-in users, and anyone on the plan list, unlock codes or confirmation step, close without
   * the abandon prompt.
   */
  private void onCloseRequested() {
    if (EightDSource.getInstance(super.getContext()).isSignedIn(mapLayer) ||
        planListView.getVisibility() == View.VISIBLE ||
        unlockCodesView.getVisibility() == View.VISIBLE ||
        confirmationView.getVisibility() == View.VISIBLE) {
      super.dismiss();
    } else {
      super.confirmAbandon(mapLayer.getName(), mapLayer.getColor());
    }
  }

  /**
   * A request made while loading is dropped, not deferred.
   */
  public void showUnlockCodes() {
    if (unlockCodesView == null) {
      showPending = true;
    } else if (!super.isLoading()) {
      showPending = false;
      super.navigateToStep(unlockCodesView);
    }
  }

  public void onUserLoaded(EightDUser eightDUser) {
    if (!awaitingUser) {
      awaitingUser = true;
      this.eightDUser = eightDUser;
    } else {
      confirmationView.showWelcome(eightDUser);
      super.navigateToStep(confirmationView);
      awaitingUser = false;
    }
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK &&
           goBack();
  }

  /**
   * Card entry set FLAG_SECURE, so backing out of it clears the flag after the base goBack.
   */
  @Override
  public boolean goBack() {
    final boolean didGoBack;
    if (currentStep == creditCardView) {
      didGoBack = super.goBack();
      state.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      didGoBack = super.goBack();
    }

    return didGoBack;
  }

  /**
   * Resets the bike count to 1 but leaves the gift code. Unsigned users go to details. A signed-in
   * user whose plan requires shipping and who has no saved shipping address goes to shipping, and
   * everyone else goes to CVV. The plan must be an eightd Plan, and non-null for signed-in users.
   */
  private View getPlanNextView() {
    state.getSignup().setNumberOfBikes(1);

    View nextView;

    if (!EightDSource.getInstance(super.getActivity()).isSignedIn(mapLayer)) {
      nextView = userDetailsView;
    } else if (((Plan) state.getSignup().getPlan()).isRequireShipping() &&
               !EightDSource.getInstance(super.getActivity()).hasShippingAddress()) {
      nextView = shippingAddressView;
    } else {
      nextView = cvvView;
    }

    return nextView;
  }

  /**
   * Used after the shipping step: unsigned users continue to card entry, signed-in users to CVV.
   */
  private View getCreditCardNextView() {
    View nextView;

    if (!EightDSource.getInstance(super.getActivity()).isSignedIn(mapLayer)) {
      nextView = creditCardView;
    } else {
      nextView = cvvView;
    }
    return nextView;
  }

  /**
   * Used after plan details; a gift code still lacking a redemption number sends the flow through
   * the gift code step and back to plan details.
   */
  private View getConfirmationNextView() {
    final View nextView;
    // A gift code with no redemption number leads to the gift code step. Otherwise, including when
    // there is no gift code, confirmation is shown as charged.
    if (state.getGiftCode() != null && state.getGiftCode().getRedemptionNo() == null) {
      nextView = giftCodeView;
    } else {
      confirmationView.showCharged();
      nextView = confirmationView;
    }

    return nextView;
  }

  /**
   * Steps are matched by identity; any other view returns null, ending the flow.
   */
  @Override
  public View getNextView(View currentView) {
    final View nextView;
    if (currentView == planListView) {
      nextView = getPlanNextView();
    } else if (currentView == userDetailsView) {
      final Plan plan = (Plan) state.getSignup().getPlan();
      // A plan with a free first bike key goes to shipping before any card entry. Otherwise card
      // entry follows and the window is marked secure for it.
      if (plan != null && plan.isFirstBikeKeyFree()) {
        nextView = shippingAddressView;
      } else {
        state.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        nextView = creditCardView;
      }
    } else if (currentView == shippingAddressView) {
      // Leaving shipping marks the window secure ahead of the card or CVV step.
      state.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      nextView = getCreditCardNextView();
    } else if (currentView == creditCardView) {
      state.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      // A billing mode equal to complete, in any letter case, adds the billing address step after
      // the card.
      if ("complete".equalsIgnoreCase(EightDSource.getInstance(super.getContext()).getBillingAddressInput())) {
        nextView = billingAddressView;
      } else {
        // Clearing history makes Back from plan details dismiss the dialog instead of reopening
        // payment entry.
        stepStack.clear();
        nextView = planDetailsView;
      }
    } else if (currentView == billingAddressView) {
      stepStack.clear();
      nextView = planDetailsView;
    } else if (currentView == cvvView) {
      nextView = planDetailsView;
    } else if (currentView == giftCodeView) {
      nextView = planDetailsView;
    } else if (currentView == planDetailsView) {
      nextView = getConfirmationNextView();
    } else if (currentView == confirmationView) {
      // With no active pass the flow returns to the plan list; otherwise unlock codes follow.
      nextView = confirmationView.isNoActivePass() ? planListView : unlockCodesView;
    } else {
      nextView = null;
    }
    return nextView;
  }
}
