/*
 * Fills the icon, check and name fields of an OptionsAdapter.ChildViewHolder with the views found
 * by id in a child row, and unbind nulls them again and drops the holder.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class OptionsAdapter$ChildViewHolder_ViewBinding<T extends OptionsAdapter.ChildViewHolder> implements Unbinder {
  protected T target;

  public OptionsAdapter$ChildViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the row layout lacks the id or the view has another
    // type.
    target.icon = Utils.findRequiredViewAsType(source, R.id.mode_icon, "field 'icon'", ImageView.class);
    target.check = Utils.findRequiredViewAsType(source, R.id.option_check, "field 'check'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.option_name, "field 'name'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind may run only once: the first call nulls target, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.icon = null;
    target.check = null;
    target.name = null;

    this.target = null;
  }
}
