/*
 * Binds OptionScreen's powered-by footer view by id and routes clicks on its button to
 * openPlayStorePage(). unbind() clears the field, removes the click listener and drops the screen
 * reference.
 */
package com.calvalio.CTPM.screen;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class OptionScreen_ViewBinding<T extends OptionScreen> implements Unbinder {
  protected T target;
  /**
   * The button is kept so that unbind() can remove its click listener.
   */
  private View powerByButton;

  public OptionScreen_ViewBinding(final T target, View source) {
    this.target = target;

    target.poweredBy = Utils.findRequiredView(source, R.id.about_powered_by, "field 'poweredBy'");
    View powerByButton = Utils.findRequiredView(source, R.id.power_by_button, "method 'openPlayStorePage'");
    this.powerByButton = powerByButton;
    // DebouncingOnClickListener ignores a click that comes right after another one, so rapid taps
    // open the page once.
    powerByButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View source) {
        target.openPlayStorePage();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() throws, because the target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.poweredBy = null;

    powerByButton.setOnClickListener(null);
    powerByButton = null;

    this.target = null;
  }
}
