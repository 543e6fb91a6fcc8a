/*
 * Asks for the card security code as one checkout step. setViewData tints the continue button and
 * the input with the layer color. submit sets a title naming the service and the selected plan,
 * then pushes the step. The continue button stores the entered text as the security code in the
 * shared view data and asks the navigator to submit. Becoming visible also records a stats event.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;

public class CVVView extends ViewDataLayout implements FlowDialog.Submittable {
    @BindView(R.id.review_order)
    protected TextView cvvContinue;
    @BindView(R.id.gift_code_text)
    protected EditText cvvText;
    @BindView(R.id.title)
    protected TextView title;
    /**
     * Held only for callers through its getter and setter; nothing else in this class reads it.
     */
    private ArrayList<Plan> plans;

    public void setPlans(ArrayList<Plan> plans) {
        this.plans = plans;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }

    public CVVView(Context context) {
        super(context);
        init();
    }

    public CVVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CVVView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CVVView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        super.setOrientation(VERTICAL);
        inflate(super.getContext(), R.layout.eightd_cvv, this);
        ButterKnife.bind(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // viewData is null until setViewData runs, so visibility changes before that skip the
        // stats event instead of failing.
        if (visibility == View.VISIBLE && viewData != null && viewData.getLayer() != null) {
            StatsTracker.getInstance(super.getContext()).trackEvent(
                    R.string.stats_sharing,
                    R.string.stats_service_enter_promo_code,
                    viewData.getLayer());
        }
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        applyBackgroundTint(cvvContinue, viewData.getLayer().getColor());

        // The tint list is built from the layer color, so the input's background follows the
        // service color.
        ColorStateList states = PBSCSignup.createColorStateList(super.getContext(), viewData.getLayer().getColor());
        ViewCompat.setBackgroundTintList(cvvText, states);
    }

    @Override
    public void submit() {
        // Without a selected plan the description would have no plan name to show, so the title is
        // hidden.
        if (viewData.getSignup().getPlan() != null) {
            title.setText(super.getContext().getString(R.string.enter_security_code_description, viewData.getLayer().getName(), viewData.getSignup().getPlan().getName()));
            title.setVisibility(VISIBLE);
        } else {
            title.setVisibility(GONE);
        }
        viewData.getNavigator().pushStep(this, true);
    }

    @OnClick(R.id.review_order)
    public void onContinueClick() {
        // The text is stored exactly as typed, even when empty, with no check here.
        viewData.setSecurityCode(cvvText.getText().toString());
        viewData.getNavigator().submitStep();
    }
}
