/*
 * Butter Knife binding for TransitBanner: the constructor finds each required child view by id,
 * casts it to the field's type and assigns it to the banner's protected fields, then wires the
 * dismiss button to onDismissClick. unbind reverses this, clearing the fields and the click
 * listener.
 */
package com.calvalio.CTPM.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class TransitBanner_ViewBinding<T extends TransitBanner> implements Unbinder {
  protected T target;

  private View dismissView;

  public TransitBanner_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.content = Utils.findRequiredView(source, R.id.banner_content, "field 'content'");
    target.image = Utils.findRequiredViewAsType(source, R.id.banner_image, "field 'image'", ImageView.class);
    target.spacer = Utils.findRequiredViewAsType(source, R.id.banner_image_spacer, "field 'spacer'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.banner_title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.banner_message, "field 'message'", TextView.class);
    // The dismiss view is kept so unbind can remove its listener; the description string is used
    // in the error raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.banner_dismiss, "field 'dismiss' and method 'onDismissClick'");
    target.dismiss = Utils.castView(view, R.id.banner_dismiss, "field 'dismiss'", ImageButton.class);
    dismissView = view;
    // DebouncingOnClickListener ignores a repeat click that arrives in the same frame as the last
    // one, so a quick double tap dismisses once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDismissClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.content = null;
    target.image = null;
    target.spacer = null;
    target.title = null;
    target.message = null;
    target.dismiss = null;

    dismissView.setOnClickListener(null);
    dismissView = null;

    this.target = null;
  }
}
