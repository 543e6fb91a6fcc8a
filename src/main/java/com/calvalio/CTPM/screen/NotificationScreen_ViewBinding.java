/*
 * Binds NotificationScreen's loading image and notification RecyclerView by id in the constructor.
 * unbind() clears both fields and drops its reference to the screen.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class NotificationScreen_ViewBinding<T extends NotificationScreen> implements Unbinder {
  protected T target;

  public NotificationScreen_ViewBinding(T target, View source) {
    this.target = target;

    target.loadingImage = Utils.findRequiredViewAsType(source, R.id.loading_image, "field 'loadingImage'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.notification_list_view, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.loadingImage = null;
    target.recyclerView = null;

    this.target = null;
  }
}
