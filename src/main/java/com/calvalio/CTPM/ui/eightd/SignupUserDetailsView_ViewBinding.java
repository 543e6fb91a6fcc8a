/*
 * Connects a SignupUserDetailsView to its inflated layout. title is looked up as a TextView. The
 * next button is stored and given a DebouncingOnClickListener that calls onNextClick without
 * passing the clicked view. unbind() clears both fields and the listener, and throws on a second
 * call.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SignupUserDetailsView_ViewBinding<T extends SignupUserDetailsView> implements Unbinder {
  protected T target;

  private View viewNextButton;

  public SignupUserDetailsView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.signup_step1_title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'onNextClick'");
    target.nextButton = Utils.castView(view, R.id.next_button, "field 'nextButton'", TextView.class);
    // Kept in its own field so unbind can still reach the button and remove its listener.
    viewNextButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onNextClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.nextButton = null;

    viewNextButton.setOnClickListener(null);
    viewNextButton = null;

    this.target = null;
  }
}
