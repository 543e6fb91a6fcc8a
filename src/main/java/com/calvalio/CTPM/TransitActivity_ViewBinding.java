package com.calvalio.CTPM;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the map view and the touch helper above it; ButterKnife.bind(activity) finds this class
 * by name and binds against the window's decor view.
 */
public class TransitActivity_ViewBinding<T extends TransitActivity> implements Unbinder {
  protected T target;

  public TransitActivity_ViewBinding(T target) {
    // The decor view covers the whole window, so both views are found wherever they sit in the
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  public TransitActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredView throws when the id is absent, naming the field in its message.
    target.mapView = Utils.findRequiredView(source, R.id.map, "field 'mapView'");
    target.mapTouchHelper = Utils.findRequiredView(source, R.id.focus_helper, "field 'mapTouchHelper'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mapView = null;
    target.mapTouchHelper = null;

    this.target = null;
  }
}
