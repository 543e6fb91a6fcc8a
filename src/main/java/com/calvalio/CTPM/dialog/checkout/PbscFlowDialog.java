/*
 * Runs a plan signup and purchase flow as a FlowDialog. onCreateDialog inflates the layout, and
 * onViewCreated binds every step view to the shared PbscViewData, hides them all and pushes the
 * plan list first. getNextView then picks each following step from the chosen plan, its maximum
 * bike count, sign-in status from PbscAccessService and supportsPbscSignup. Unlock-code and
 * user-loaded requests that arrive too early are held in flags and replayed in onViewCreated or
 * onStart. The window is marked FLAG_SECURE while the credit card step is on screen.
 */
package com.calvalio.CTPM.dialog.checkout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.model.pbsc.PBSCUser;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.ui.pbsc.AgreementView;
import com.calvalio.CTPM.ui.pbsc.ConfirmationView;
import com.calvalio.CTPM.ui.pbsc.GiftCodeView;
import com.calvalio.CTPM.ui.pbsc.NumberOfBikesView;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.PlanDetailsView;
import com.calvalio.CTPM.ui.pbsc.PlanListView;
import com.calvalio.CTPM.ui.pbsc.SignupCreditCardView;
import com.calvalio.CTPM.ui.pbsc.SignupUserDetailsView;
import com.calvalio.CTPM.ui.pbsc.UnlockCodesView;
import com.calvalio.CTPM.util.RouteImageUtility;

public class PbscFlowDialog extends FlowDialog implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Shared by every step view and filled in onViewCreated with placemark, layer, navigator,
     * signup and activity.
     */
    private PbscViewData state;
    private TextView titleView;
    private PlanListView planListView;
    private GiftCodeView giftCodeView;
    private UnlockCodesView unlockCodesView;
    private ConfirmationView confirmationView;
    private NumberOfBikesView numberOfBikesView;
    private MapLayer mapLayer;
    private ImageView logoView;
    private MapLayerPlacemark placemark;
    private SignupUserDetailsView userDetailsView;
    private SignupCreditCardView creditCardView;
    private PlanDetailsView planDetailsView;
    private AgreementView agreementView;
    /**
     * Set when showUnlockCodes runs before the views exist; retried in onViewCreated and onStart.
     */
    private boolean showPending;
    /**
     * True between the first onUserLoaded call, which only stores the user, and the next, which
     * navigates.
     */
    private boolean awaitingUser;
    private PBSCUser user;

    public PbscFlowDialog() {
        super();
        state = new PbscViewData();
    }

    // Layers 464 and 541 skip the agreement step.
    public static boolean supportsPbscSignup(MapLayer mapLayer) {
        return (mapLayer.getId() != 464 && mapLayer.getId() != 541);
    }

    public void setPlacemark(MapLayerPlacemark placemark) {
        this.placemark = placemark;
    }

    /**
     * May run before or after the views are bound; views are touched only once planListView is
     * set, which onViewCreated does together with confirmationView.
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
     * Builds a plain themed dialog and binds the layout by calling onViewCreated directly. Touches
     * that no child view handles are treated as close requests. The dialog ignores cancel by Back
     * or outside touch, leaving Back to onKey.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context dialogContext =
                new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);

        final View root = LayoutInflater.from(dialogContext).inflate(R.layout.pbsc_flow, null);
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

    /**
     * mapLayer must already be set, since its color and logo are read unchecked.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        state.setPlacemark(placemark);
        state.setMapLayer(mapLayer);
        state.setNavigator(this);
        state.setSignup(new PBSCSignup(root, mapLayer.getColor()));
        state.setActivity(getActivity());

        contentView = root.findViewById(R.id.pbsc_content);

        titleView = (TextView) contentView.findViewById(R.id.pbsc_title);
        titleView.setVisibility(View.GONE);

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

        userDetailsView = (SignupUserDetailsView) root.findViewById(R.id.signup_step1);
        userDetailsView.setViewData(state);
        userDetailsView.setVisibility(View.GONE);

        creditCardView = (SignupCreditCardView) root.findViewById(R.id.signup_step2);
        creditCardView.setViewData(state);
        creditCardView.setVisibility(View.GONE);

        planDetailsView = (PlanDetailsView) root.findViewById(R.id.pbsc_plan_details);
        planDetailsView.setViewData(state);
        planDetailsView.setVisibility(View.GONE);

        agreementView = (AgreementView) root.findViewById(R.id.pbsc_plan_agreement);
        agreementView.setViewData(state);
        agreementView.setVisibility(View.GONE);

        unlockCodesView = (UnlockCodesView) root.findViewById(R.id.plan_unlock);
        unlockCodesView.setViewData(state);
        unlockCodesView.setVisibility(View.GONE);

        numberOfBikesView = (NumberOfBikesView) root.findViewById(R.id.pbsc_number_of_bikes);
        numberOfBikesView.setViewData(state);
        numberOfBikesView.setVisibility(View.GONE);

        confirmationView = (ConfirmationView) root.findViewById(R.id.plan_confirmation);
        confirmationView.setViewData(state);
        confirmationView.setVisibility(View.GONE);

        // A pending unlock request wins; while a user load is pending no first step is pushed,
        // leaving onStart to show the welcome.
        if (showPending) {
            showUnlockCodes();
        } else if (!awaitingUser) {
            super.navigateToStep(planListView);
        }
    }

    /**
     * With awaitingUser set, onUserLoaded is called again with the stored user so its second
     * branch shows the welcome.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (showPending) {
            showUnlockCodes();
        } else if (awaitingUser) {
            onUserLoaded(user);
        }

        if (currentStep != null && currentStep.equals(unlockCodesView)) {
            unlockCodesView.onResume();
        }
    }

    /**
     * Removes everything queued on the unlock view's handler and drops it while the dialog is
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
     * Closes at once when signed in or on the plan list, unlock codes or confirmation step;
     * elsewhere the abandon prompt appears in the layer color.
     */
    private void onCloseRequested() {
        if (PbscAccessService.getInstance(super.getContext()).isSignedIn(mapLayer) ||
                planListView.getVisibility() == View.VISIBLE ||
                unlockCodesView.getVisibility() == View.VISIBLE ||
                confirmationView.getVisibility() == View.VISIBLE) {
            super.dismiss();
        } else {
            super.confirmAbandon(mapLayer.getName(), mapLayer.getColor());
        }
    }

    /**
     * While loading, the request is dropped without setting showPending, so it is not retried.
     */
    public void showUnlockCodes() {
        if (unlockCodesView == null) {
            showPending = true;
        } else if (!super.isLoading()) {
            showPending = false;
            super.navigateToStep(unlockCodesView);
        }
    }

    /**
     * The first call only stores the user. The next, normally from onStart, shows the welcome for
     * the user it is given, navigates and resets the flag.
     */
    public void onUserLoaded(PBSCUser user) {
        if (!awaitingUser) {
            awaitingUser = true;
            this.user = user;
        } else {
            confirmationView.showWelcome(user);
            super.navigateToStep(confirmationView);
            awaitingUser = false;
        }
    }

    /**
     * Only Back key releases are consumed; presses and other keys return false.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK &&
                goBack();
    }

    /**
     * The card step set FLAG_SECURE on entry, so leaving it backwards clears the flag after the
     * base goBack.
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
     * Resets the bike count to 1 and clears the gift code. With no plan chosen, the flow goes to
     * the gift code step with the list's plans. A plan with maxBikes 3 leads to the bike count
     * step capped at 3. A one-bike plan sends unsigned users to details and signed-in users to
     * plan details.
     */
    private View getPlanNextView() {
        state.getSignup().setNumberOfBikes(1);
        state.setGiftCode(null);
        final Plan plan = state.getSignup().getPlan();

        final View nextView;

        if (plan == null) {
            giftCodeView.setPlans(planListView.getPlans());
            nextView = giftCodeView;
        } else if (state.getSignup().getPlan().getMaxBikes() > 1) {
            numberOfBikesView.setMaxBikes(plan.getMaxBikes());
            nextView = numberOfBikesView;
        } else if (!PbscAccessService.getInstance(super.getActivity()).isSignedIn(mapLayer)) {
            nextView = userDetailsView;
        } else {
            nextView = planDetailsView;
        }

        return nextView;
    }

    /**
     * Used after the bike count step. Unsigned users go to details, and signed-in users go to the
     * agreement, or straight to plan details for layers where supportsPbscSignup is false.
     */
    private View getCreditCardNextView() {
        final View nextView;

        if (!PbscAccessService.getInstance(super.getActivity()).isSignedIn(mapLayer)) {
            nextView = userDetailsView;
        } else if (!supportsPbscSignup(mapLayer)) {
            nextView = planDetailsView;
        } else {
            nextView = agreementView;
        }

        return nextView;
    }

    /**
     * Used after the gift code step; a plan must be set by then because its maxBikes is read
     * unchecked. The bike count is reset to 1, then the same bike, sign-in and agreement checks
     * follow.
     */
    private View getBikesNextView() {
        final Plan plan = state.getSignup().getPlan();
        state.getSignup().setNumberOfBikes(1);

        final View nextView;
        if (state.getSignup().getPlan().getMaxBikes() > 1) {
            numberOfBikesView.setMaxBikes(plan.getMaxBikes());
            nextView = numberOfBikesView;
        } else if (!PbscAccessService.getInstance(super.getActivity()).isSignedIn(mapLayer)) {
            nextView = userDetailsView;
        } else if (!supportsPbscSignup(mapLayer)) {
            nextView = planDetailsView;
        } else {
            nextView = agreementView;
        }

        return nextView;
    }

    /**
     * Used after plan details. A set showTerms flag is cleared and routes to the agreement once,
     * so the following pass goes to the charged confirmation.
     */
    private View getAgreementNextView() {
        final View nextView;
        if (planDetailsView.getShowTerms()) {
            planDetailsView.setShowTerms(false);
            nextView = agreementView;
        } else {
            confirmationView.showCharged();
            nextView = confirmationView;
        }

        return nextView;
    }

    /**
     * Every call hides the title view. Steps are matched by equals against the bound views;
     * anything else returns null and ends the flow.
     */
    @Override
    public View getNextView(View currentView) {
        titleView.setVisibility(View.GONE);

        final View nextView;

        if (currentView.equals(planListView)) {
            nextView = getPlanNextView();
        } else if (currentView.equals(numberOfBikesView)) {
            nextView = getCreditCardNextView();
        } else if (currentView.equals(giftCodeView)) {
            nextView = getBikesNextView();
        } else if (currentView.equals(userDetailsView)) {
            // Entering card entry marks the window secure, keeping its contents out of screenshots
            // and non-secure displays.
            state.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            nextView = creditCardView;
        } else if (currentView.equals(creditCardView)) {
            // Leaving card entry forward clears the secure flag again.
            state.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            nextView = supportsPbscSignup(mapLayer) ? agreementView : planDetailsView;
        } else if (currentView.equals(planDetailsView)) {
            nextView = getAgreementNextView();
        } else if (currentView.equals(confirmationView)) {
            // With no active pass the flow loops back to the plan list; otherwise unlock codes are
            // shown.
            nextView = confirmationView.isNoActivePass() ? planListView : unlockCodesView;
        } else if (currentView.equals(agreementView)) {
            // After the agreement comes plan details again, which then continues to confirmation
            // unless showTerms was set.
            nextView = planDetailsView;
        } else {
            nextView = null;
        }

        return nextView;
    }
}
