/*
 * Shows the plans offered for the service in the shared viewData as a vertical list, and acts as a
 * submittable step of a FlowDialog. submit() fetches the plans off the UI thread, fills
 * planAdapter, stretches the list to fit every row and pushes this view as the next step; on
 * failure it shows a toast and pushes the step as failed. Tapping a row writes that plan into the
 * shared signup form and asks the flow dialog to submit the step. setViewData must run before
 * submit() or a tap, because both read viewData.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.pbsc.PlanAdapter;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.ListViewStyler;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class PlanListView extends ViewDataLayout implements FlowDialog.Submittable {

    @BindView(R.id.plan_list)
    protected ListView listView;
    private PlanAdapter planAdapter;
    /**
     * Index of the last tapped row. It stays 0 until a tap, and 0 is also the first row's index,
     * so the value alone does not show that a row was tapped.
     */
    private int selectedPlanIndex;


    public PlanAdapter getAdapter() {
        return planAdapter;
    }

    public int getSelectedPlanIndex() {
        return selectedPlanIndex;
    }

    public PlanListView(Context context) {
        super(context);
        initView();
    }

    public PlanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PlanListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlanListView(Context context, AttributeSet attrs, int defStyle, int defStyleResource) {
        super(context, attrs, defStyle, defStyleResource);
        initView();
    }

    /**
     * Every constructor ends here. The layout must be inflated before ButterKnife.bind, because
     * listView lives in the inflated layout. The adapter is created once and attached before any
     * plans arrive.
     */
    private void initView() {
        super.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.inflate(super.getContext(), R.layout.eightd_plan_list, this);
        ButterKnife.bind(this);
        planAdapter = new PlanAdapter(super.getContext());
        listView.setAdapter(planAdapter);
        ListViewStyler.applyStyle(listView, Color.WHITE);
    }

    public ArrayList<Plan> getPlans() {
        return planAdapter.getPlans();
    }


    @Override
    public void setViewData(final PbscViewData viewData) {
        super.setViewData(viewData);

        // The tint is applied only when a service is present; notifyDataSetChanged makes rows
        // already on screen redraw with the new color.
        if (viewData.getService() != null) {
            planAdapter.setBackgroundTint(viewData.getService().getColor());
            planAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the tapped plan into the shared signup form and records its index before tracking.
     * The step is submitted only if the form then holds a plan, so a null item leaves the flow
     * where it is.
     */
    @OnItemClick(R.id.plan_list)
    public void onPlanClick(int index) {
        viewData.getSignupForm().setPlan(planAdapter.getItem(index));
        selectedPlanIndex = index;
        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_selected_access_pass, viewData.getService());
        if (viewData.getSignupForm().getPlan() != null) {
            viewData.getFlowDialog().submitStep();
        }
    }


    /**
     * Runs when the flow dialog submits this step. fetchPlans runs in doInBackground off the UI
     * thread, and the result is applied in onPostExecute on the UI thread, where views may be
     * touched. The context is read once and captured for the task.
     */
    @Override
    public void submit() {
        final Context context = super.getContext();
        (new AsyncTask<Void, Void, List<Plan>>() {
            @Override
            protected List<Plan> doInBackground(Void... v) {
                return EightDSource.fetchPlans(context, viewData.getService());
            }

            @Override
            protected void onPostExecute(final List<Plan> plans) {
                // Old plans are cleared before the result is checked, so a failed fetch leaves an
                // empty list rather than stale plans.
                getAdapter().clear();

                // A null result and an empty result both count as failure: a toast is shown and
                // the step is pushed with false.
                if (plans != null && plans.size() > 0) {
                    getAdapter().setPlans(plans);

                    // The list height is fixed to the measured total of its rows, so every plan is
                    // laid out at full size.
                    LayoutParams layoutParams = (LayoutParams) listView.getLayoutParams();
                    layoutParams.height = measureListHeight(listView);
                    listView.setLayoutParams(layoutParams);

                    viewData.getFlowDialog().pushStep(PlanListView.this, true);

                } else {
                    Toast.makeText(context, R.string.alert_connection_error_message, Toast.LENGTH_SHORT).show();
                    viewData.getFlowDialog().pushStep(PlanListView.this, false);
                }
            }
        }).execute();
    }


    /**
     * Adds the natural height of each row, measured with UNSPECIFIED specs, plus one divider
     * height per row. For 3 rows of 48 px and a 1 px divider: 48 × 3 = 144, plus 1 × 3 = 3, giving
     * 147. An empty list gives 0. The adapter builds each row view fresh, with no view to reuse,
     * so this costs one getView call per row.
     */
    private int measureListHeight(final ListView listView) {
        int totalHeight = 0;
        for (int i = 0; i < listView.getCount(); i++) {
            View listItem = listView.getAdapter().getView(i, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        return totalHeight + (listView.getDividerHeight() * listView.getCount());
    }
}
