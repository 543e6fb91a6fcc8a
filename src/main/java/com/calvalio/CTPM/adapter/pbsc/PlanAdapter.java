/*
 * Shows plans as list rows with a name and a price, on top of ArrayAdapter. setPlans replaces the
 * items and checks all prices to decide whether every row shows cents or whole amounts. getView
 * reads that flag, the tint set by setBackgroundTint, and whether each plan is current when it
 * draws a row. getPlans returns the list from the last setPlans call, or null before the first
 * one.
 */
package com.calvalio.CTPM.adapter.pbsc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Collection;

public class PlanAdapter extends ArrayAdapter<Plan> {
    /**
     * Colour passed to MapIconRenderer.tintBackground for each row; it stays 0 until
     * setBackgroundTint is called.
     */
    private int backgroundTint;
    /**
     * True when at least one plan from the last setPlans call has a non-whole price; it applies to
     * every row so all prices share one format.
     */
    private boolean hasFractionalPrices = false;
    private ArrayList<Plan> plans;

    public void setBackgroundTint(int backgroundTint) {
        this.backgroundTint = backgroundTint;
    }

    public PlanAdapter(Context context) {
        super(context, R.layout.pbsc_cell_plan, new ArrayList<>());
    }

    public ArrayList<Plan> getPlans() {
        return plans;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row carries the ViewHolder stored as its tag when it was first inflated, so
        // the view lookups are skipped.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.pbsc_cell_plan, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        Plan plan = super.getItem(position);
        viewHolder.name.setText(plan.getName());
        if (hasFractionalPrices) {
            viewHolder.price.setText(NumberFormatUtils.formatCurrency(plan.getPrice()));
        } else {
            viewHolder.price.setText(NumberFormatUtils.formatWholeCurrency(plan.getPrice()));
        }

        // The tint is applied only when the background view has a drawable; a row without one is
        // left as it is.
        if (viewHolder.background.getBackground() != null) {
            MapIconRenderer.tintBackground(viewHolder.background, backgroundTint, true);
        }

        // The current plan gets 7dp of bottom padding. Other rows reset it to zero because a
        // recycled view may still hold the padding of an earlier current plan.
        if (plan.isCurrent()) {
            convertView.setPadding(0, 0, 0, DimensionUtils.dpToPxInt(7, convertView.getContext()));
        } else {
            convertView.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }

    /**
     * Replaces existing items, so repeated calls do not append. Notification is
     * turned off during the loop so only one change is reported at the end.
     */
    public void setPlans(Collection<? extends Plan> plans) {
        super.setNotifyOnChange(false);
        super.clear();
        // Reset before the loop so a flag from an earlier list does not keep cents showing for a
        // list of whole prices.
        hasFractionalPrices = false;
        for (Plan plan : plans) {
            double price = plan.getPrice();
            // Subtracting the truncated int leaves the fraction: 4.5 gives 0.5 and sets the flag,
            // while 10.0 gives 0 and does not.
            if (price - (int) price != 0) {
                hasFractionalPrices = true;
            }
            super.add(plan);
        }
        // Holds a snapshot of this call's plans only.
        this.plans = new ArrayList<>(plans);
        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    static class ViewHolder {
        @BindView(R.id.plan_background) View background;
        @BindView(R.id.plan_name) TextView name;
        @BindView(R.id.plan_price) TextView price;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
