/*
 * Binds the seven view fields of an OptionsAdapter.ParentViewHolder to the views of a group row by
 * resource id. unbind clears every field and then drops the holder reference, so the row views are
 * no longer reachable through this binding.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.SectionTitle;

public class OptionsAdapter$ParentViewHolder_ViewBinding<T extends OptionsAdapter.ParentViewHolder> implements Unbinder {
  protected T target;

  public OptionsAdapter$ParentViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws with the quoted field name if the layout lacks the id or the view has a
    // different type. separator is the only field taken as a plain View, with no type check.
    target.titleSection = Utils.findRequiredViewAsType(source, R.id.title_section, "field 'titleSection'", SectionTitle.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.option_name, "field 'name'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.option_subtitle, "field 'subtitle'", TextView.class);
    target.check = Utils.findRequiredViewAsType(source, R.id.option_check, "field 'check'", ImageView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.option_more, "field 'indicator'", ImageView.class);
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null after the first unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.titleSection = null;
    target.title = null;
    target.name = null;
    target.subtitle = null;
    target.check = null;
    target.indicator = null;
    target.separator = null;

    this.target = null;
  }
}
