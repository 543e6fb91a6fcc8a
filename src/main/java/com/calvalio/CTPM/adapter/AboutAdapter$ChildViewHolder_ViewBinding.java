/*
 * Binds a child row's views into an AboutAdapter.ChildViewHolder. The constructor finds the image,
 * text and separator by id in the given row and stores them in the holder's fields, and unbind
 * nulls those fields and drops the target.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class AboutAdapter$ChildViewHolder_ViewBinding<T extends AboutAdapter.ChildViewHolder> implements Unbinder {
  protected T target;

  public AboutAdapter$ChildViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.about_image, "field 'image'", ImageView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.about_button, "field 'text'", TextView.class);
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.image = null;
    target.text = null;
    target.separator = null;

    this.target = null;
  }
}
