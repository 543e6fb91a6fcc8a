/*
 * Binds SimilarTripScreen's three views from the inflated layout and clears them again on unbind.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HorizontalScrollView;

public class SimilarTripScreen_ViewBinding<T extends SimilarTripScreen> implements Unbinder {
  protected T target;

  public SimilarTripScreen_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails, naming the quoted field, if the id is missing or the view has
    // a different type.
    target.timebarsContainer = Utils.findRequiredViewAsType(source, R.id.timebar_container, "field 'timebarsContainer'", HorizontalScrollView.class);
    target.timebarBackground = Utils.findRequiredViewAsType(source, R.id.timebar_background, "field 'timebarBackground'", ScrollView.class);
    target.timebars = Utils.findRequiredViewAsType(source, R.id.timebars, "field 'timebars'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind nulls target, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.timebarsContainer = null;
    target.timebarBackground = null;
    target.timebars = null;

    this.target = null;
  }
}
