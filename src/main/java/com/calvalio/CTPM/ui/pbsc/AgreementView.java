/*
 * Shows a plan agreement as one step of the signup flow dialog, with an agree button tinted in the
 * layer's colour. submit() loads the agreement text on a background thread through
 * PbscAccessService. Back on the UI thread it puts the text in the view and pushes this view as a
 * flow step. onAgreeClick either submits the step or goes back, depending on whether the layer
 * supports signup. The code reads viewData, which ViewDataLayout holds, so setViewData must run
 * before submit or a click.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.ui.MaxHeightScrollView;
import com.calvalio.CTPM.util.ListViewStyler;
import com.calvalio.CTPM.util.StatsTracker;

public class AgreementView extends ViewDataLayout implements FlowDialog.Submittable {

    @BindView(R.id.plan_full_agreement_text_view)
	protected TextView agreement;

    @BindView(R.id.i_agree_button)
	protected TextView agreeButton;

    public AgreementView(Context context) {
        super(context);
        initView();
    }

    public AgreementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AgreementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AgreementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Every constructor calls this, so the layout is inflated into this view and the fields are
     * bound at construction time.
     */
    private void initView() {
        inflate(getContext(), R.layout.pbsc_plan_agreement, this);
        ButterKnife.bind(this);
    }

    /**
     * The null checks let the visibility change before setViewData has stored data; the stats
     * event is logged only once a layer is known.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && viewData != null && viewData.getLayer() != null) {
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_show_agreement, viewData.getLayer());
        }
    }

    /**
     * If the layer supports signup, the step is submitted and the flow moves on. Otherwise
     * agreeing just returns to the previous step. viewData must already be set.
     */
    @OnClick(R.id.i_agree_button)
    public void onAgreeClick() {
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_accepted_agreement, viewData.getLayer());
        if (PbscFlowDialog.supportsPbscSignup(viewData.getLayer())) {
            viewData.getFlowDialog().submitStep();
        } else {
            viewData.getFlowDialog().goBack();
        }
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // Reads this.viewData after super has stored it; a null layer here would throw.
        applyBackgroundTint(agreeButton, this.viewData.getLayer().getColor());
    }

    /**
     * doInBackground runs the fetch off the UI thread, and onPostExecute runs on the UI thread, so
     * only showAgreement touches views. The view is pushed as a step even when the fetch returns
     * null.
     */
    @Override
    public void submit() {
        final Context context = getContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchText(params);
            }

            @Override
            protected void onPostExecute(String s) {
                showAgreement(s);
            }

            protected String fetchText(Void[] params) {
                return PbscAccessService.fetchPlanText(context, viewData.getSignup().getPlan(), viewData.getLayer());
            }

            protected void showAgreement(String s) {
                // On a null text the view keeps whatever text it had, and only the step push below
                // still happens.
                if (s != null) {
                    agreement.setText(s);
                    // The cast requires the text view's direct parent in the layout to be a
                    // MaxHeightScrollView.
                    ListViewStyler.setMaxHeight((MaxHeightScrollView)agreement.getParent(), ViewGroup.LayoutParams.MATCH_PARENT);
                }
                viewData.getFlowDialog().pushStep(AgreementView.this, true);
            }
        }.execute();
    }

}
