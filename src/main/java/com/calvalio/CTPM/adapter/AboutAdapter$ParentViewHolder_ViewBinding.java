/*
 * Binds the SectionTitle with id title inside a group row to an AboutAdapter.ParentViewHolder;
 * unbind clears that field and the target, and throws if called a second time.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.SectionTitle;

public class AboutAdapter$ParentViewHolder_ViewBinding<T extends AboutAdapter.ParentViewHolder> implements Unbinder {
  protected T target;

  public AboutAdapter$ParentViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.sectionTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'sectionTitle'", SectionTitle.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.sectionTitle = null;

    this.target = null;
  }
}
