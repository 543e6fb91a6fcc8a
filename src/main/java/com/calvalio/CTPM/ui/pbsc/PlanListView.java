/*
 * Lists the access plans offered for the current layer and placemark and records which one the
 * user picks. submit() fetches the plans on a background thread, clears and refills the adapter,
 * stretches the list to the height of all rows and pushes the step with success. When nothing
 * comes back, it shows a connection toast and pushes the step as failed instead. Tapping a plan
 * stores it in the signup and its position in selectedPlanIndex before submitting the step, while
 * the gift code button submits with the signup plan cleared.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.pbsc.PlanAdapter;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.util.ListViewStyler;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class PlanListView extends ViewDataLayout implements FlowDialog.Submittable {

    @BindView(R.id.plan_list)
    protected ListView listView;
    @BindView(R.id.enter_gift_code_button)
    protected View giftCodeButton;
    @BindView(R.id.gift_code_arrow)
    protected ImageView giftCodeArrow;
    private PlanAdapter adapter;
    /**
     * Position of the last tapped row in the adapter. It starts at 0 and is set even when that row
     * yields no plan.
     */
    private int selectedPlanIndex;

    public PlanAdapter getAdapter() {
        return adapter;
    }

    public int getSelectedPlanIndex() {
        return selectedPlanIndex;
    }

    public PlanListView(Context context) {
        super(context);
        init();
    }

    public PlanListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(11)
    public PlanListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PlanListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        inflate(getContext(), R.layout.pbsc_plan_list, this);
        ButterKnife.bind(this);

        adapter = new PlanAdapter(getContext());
        listView.setAdapter(adapter);
        ListViewStyler.applyStyle(listView, Color.WHITE);

        // The gift code button stays gray and its arrow white whatever the layer; setViewData
        // retints only the adapter rows.
        MapIconRenderer.tintBackground(giftCodeButton, R.color.pbsc_gray);
        giftCodeArrow.setColorFilter(Color.WHITE);
    }

    public ArrayList<Plan> getPlans() {
        return adapter.getPlans();
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);
        // Without a layer the adapter keeps its previous tint. With one, notifyDataSetChanged
        // makes the rows redraw in the new color.
        if (viewData.getLayer() != null) {
            adapter.setBackgroundTint(viewData.getLayer().getColor());
            adapter.notifyDataSetChanged();
        }
    }

    @OnItemClick(R.id.plan_list)
    public void onPlanClick(int position) {
        viewData.getSignup().setPlan(adapter.getItem(position));
        selectedPlanIndex = position;
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_selected_access_pass, viewData.getLayer());
        // The step is submitted only when the tapped row produced a plan; the tap is tracked
        // either way.
        if (viewData.getSignup().getPlan() != null) {
            viewData.getNavigator().submitStep();
        }
    }

    @OnClick(R.id.enter_gift_code_button)
    public void onGiftCodeClick() {
        // The plan is cleared before submitting, so the signup carries no plan from an earlier
        // tap.
        viewData.getSignup().setPlan(null);
        viewData.getNavigator().submitStep();
    }

    @Override
    public void submit() {
        final Context context = getContext();
        new AsyncTask<Void, Void, List<Plan>>() {

            @Override
            protected List<Plan> doInBackground(Void... params) {
                return PbscAccessService.fetchPlans(context, viewData.getLayer(), viewData.getPlacemark());
            }

            @Override
            protected void onPostExecute(List<Plan> plans) {
                // Clearing first means a failed fetch also leaves the list empty rather than
                // showing plans from a previous call.
                getAdapter().clear();
                if (plans != null && plans.size() > 0) {
                    getAdapter().setPlans(plans);
                    // Size the list to show all plans without scrolling
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                    // Sizing runs after setPlans so the measurement counts the new rows.
                    params.height = measureListHeight(listView);
                    listView.setLayoutParams(params);
                    viewData.getNavigator().pushStep(PlanListView.this, true);
                } else {
                    Toast.makeText(context, R.string.alert_connection_error_message, Toast.LENGTH_SHORT).show();
                    viewData.getNavigator().pushStep(PlanListView.this, false);
                }
            }
        }.execute();
    }

    /**
     * Adds up every row's height plus one divider per row. For example, three rows of 80 px with 2
     * px dividers give 240 + 6 = 246 px.
     */
    private int measureListHeight(ListView listView) {
        int listHeight = 0;
        for (int i = 0; i < listView.getCount(); i++) {
            // Each row is built fresh with no recycled view and measured with unspecified width
            // and height, so it reports its natural size. The views are then dropped.
            View listItem = listView.getAdapter().getView(i, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            listHeight += listItem.getMeasuredHeight();
        }
        return listHeight + (listView.getDividerHeight() * listView.getCount());
    }
}
