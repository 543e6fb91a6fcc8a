/*
 * Connects a PlanListView to its layout by looking up the plan list, the gift code button and its
 * arrow by id. Row taps pass their position to onPlanClick, and gift code clicks go to
 * onGiftCodeClick. unbind() nulls the three fields, removes both listeners and clears the target,
 * and it throws if called again.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanListView_ViewBinding<T extends PlanListView> implements Unbinder {
    protected T target;

    private View planListView;
    private View giftCodeButtonView;

    public PlanListView_ViewBinding(final T target, View source) {
        this.target = target;

        planListView = Utils.findRequiredView(source, R.id.plan_list, "field 'listView' and method 'onPlanClick'");
        target.listView = Utils.castView(planListView, R.id.plan_list, "field 'listView'", ListView.class);
        ((AdapterView) planListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onPlanClick(p2);
            }
        });
        giftCodeButtonView = Utils.findRequiredView(source, R.id.enter_gift_code_button, "field 'giftCodeButton' and method 'onGiftCodeClick'");
        // The gift code view is stored as a plain View, so no type check is done for it.
        target.giftCodeButton = giftCodeButtonView;
        ((View) giftCodeButtonView).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onGiftCodeClick();
            }
        });
        target.giftCodeArrow = Utils.findRequiredViewAsType(source, R.id.gift_code_arrow, "field 'giftCodeArrow'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.listView = null;
        target.giftCodeButton = null;
        target.giftCodeArrow = null;

        ((AdapterView) planListView).setOnItemClickListener(null);
        planListView = null;
        giftCodeButtonView.setOnClickListener(null);
        giftCodeButtonView = null;

        this.target = null;
    }
}
