/*
 * Binds the three view fields of a plan row holder to views found by id in a source view, and
 * clears them again on unbind. The constructor does the lookups, so the holder's fields are filled
 * as soon as it runs.
 */
package com.calvalio.CTPM.adapter.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanAdapter$ViewHolder_ViewBinding<T extends PlanAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public PlanAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.background = Utils.findRequiredView(source, R.id.plan_background, "field 'background'");
    target.name = Utils.findRequiredViewAsType(source, R.id.plan_name, "field 'name'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.plan_price, "field 'price'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Unbind works once: the first call nulls target, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.background = null;
    target.name = null;
    target.price = null;

    this.target = null;
  }
}
