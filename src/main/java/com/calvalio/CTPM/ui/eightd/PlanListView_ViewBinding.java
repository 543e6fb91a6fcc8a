/*
 * Connects a PlanListView to its inflated layout. The constructor stores the plan_list view in
 * target.listView and installs an item click listener that passes the tapped position to
 * onPlanClick. unbind() removes both and may be called only once.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanListView_ViewBinding<T extends PlanListView> implements Unbinder {
  protected T target;

  private View viewPlanList;

  public PlanListView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.plan_list, "field 'listView' and method 'onPlanClick'");
    target.listView = Utils.castView(view, R.id.plan_list, "field 'listView'", ListView.class);
    viewPlanList = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onPlanClick(position);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;

    ((AdapterView<?>) viewPlanList).setOnItemClickListener(null);
    viewPlanList = null;

    this.target = null;
  }
}
