/*
 * Butter Knife binding for ConfirmationView. The constructor assigns the six text views to the
 * target's fields and wires the unlock and no-thanks buttons to their click methods through
 * debouncing listeners. unbind nulls the fields, detaches both listeners and can run only once.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class ConfirmationView_ViewBinding<T extends ConfirmationView> implements Unbinder {
  protected T target;

  /**
   * This and noThanksClickView are kept so that unbind can remove the listeners it set.
   */
  private View unlockClickView;

  private View noThanksClickView;

  public ConfirmationView_ViewBinding(final T target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.confirmation_title, "field 'title'", TextView.class);
    // One local is reused for both buttons. Each button is found once and then cast, so a single
    // lookup serves both the field and the listener.
    View clickView;
    clickView = Utils.findRequiredView(source, R.id.unlock_button, "field 'unlockButton' and method 'onUnlockClick'");
    target.unlockButton = Utils.castView(clickView, R.id.unlock_button, "field 'unlockButton'", TextView.class);
    this.unlockClickView = clickView;
    clickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUnlockClick();
      }
    });
    clickView = Utils.findRequiredView(source, R.id.no_thanks_button, "field 'noThanksButton' and method 'onNoThanksClick'");
    target.noThanksButton = Utils.castView(clickView, R.id.no_thanks_button, "field 'noThanksButton'", TextView.class);
    this.noThanksClickView = clickView;
    clickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoThanksClick();
      }
    });
    target.planExpires = Utils.findRequiredViewAsType(source, R.id.plan_expires, "field 'planExpires'", TextView.class);
    target.currentPlan = Utils.findRequiredViewAsType(source, R.id.current_plan, "field 'currentPlan'", TextView.class);
    target.unlockStation = Utils.findRequiredViewAsType(source, R.id.unlock_station, "field 'unlockStation'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end, so calling unbind twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.unlockButton = null;
    target.noThanksButton = null;
    target.planExpires = null;
    target.currentPlan = null;
    target.unlockStation = null;

    // Detaching the listeners stops them from calling into a target whose fields are now null.
    unlockClickView.setOnClickListener(null);
    unlockClickView = null;
    noThanksClickView.setOnClickListener(null);
    noThanksClickView = null;

    this.target = null;
  }
}
