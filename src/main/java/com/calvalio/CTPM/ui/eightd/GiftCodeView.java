/*
 * Shows a form where the user types a gift code and hands it to the surrounding flow dialog. Every
 * constructor inflates the layout into this view and binds its children. setViewData tints the
 * continue button and the text field with the layer's color. setVisibility logs a stats event
 * whenever the view becomes visible with a known layer. Tapping continue stores the typed text as
 * the redemption number of the gift code held in the shared view data, then asks the dialog to
 * submit the step, so setViewData must first have supplied data holding a gift code.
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
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;

public class GiftCodeView extends ViewDataLayout {

    @BindView(R.id.pbsc_gift_code)
    protected View giftCode;

    @BindView(R.id.gift_code_continue)
    protected TextView giftCodeContinue;

    @BindView(R.id.gift_code_text)
    protected EditText giftCodeText;

    /**
     * Plan list that callers set and read through the accessors below; nothing else in this class
     * reads it.
     */
    private ArrayList<Plan> plans;

    public void setPlans(ArrayList<Plan> plans) {
        this.plans = plans;
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }

    public GiftCodeView(Context context) {
        super(context);
        initView();
    }

    public GiftCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GiftCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GiftCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Shared by all four constructors. The layout must be inflated into this view before
     * ButterKnife.bind runs, because the binding looks up required children by id and throws when
     * one is absent.
     */
    private void initView() {
        super.setOrientation(VERTICAL);
        inflate(getContext(), R.layout.pbsc_gift_code, this);
        ButterKnife.bind(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Nothing is logged when the view is hidden, or when viewData or its layer is still null.
        if (visibility == View.VISIBLE && viewData != null && viewData.getLayer() != null)
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing,
                    R.string.stats_service_enter_promo_code, viewData.getLayer());
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // giftCode is set only once binding has run, so this guard skips the tinting when the
        // bound views are not there.
        if (giftCode != null) {
            applyBackgroundTint(giftCodeContinue, viewData.getLayer()
                    .getColor());

            // The same layer color becomes a ColorStateList for the text field's background tint,
            // while the button gets a plain tint.
            ColorStateList colors = PBSCSignup.createColorStateList(getContext(),
                    viewData.getLayer().getColor());
            ViewCompat.setBackgroundTintList(giftCodeText, colors);
        }
    }

    @OnClick(R.id.gift_code_continue)
    public void onContinueClick() {
        // The raw text is stored without trimming and may be empty. viewData.getGiftCode() must be
        // non-null here; PlanDetailsView.onGiftCodeClick sets a fresh one before it submits its
        // step.
        viewData.getGiftCode().setRedemptionNo(giftCodeText.getText().toString());
        viewData.getDialog().submitStep();
    }
}
