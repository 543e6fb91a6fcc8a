/*
 * Connects a SignupCreditCardView to its inflated layout. title and postalCode are looked up with
 * their expected types. The signup button is stored and given a DebouncingOnClickListener that
 * passes the clicked view to onSignUpClick. unbind() clears the three fields and the listener, and
 * throws if the bindings were already cleared.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SignupCreditCardView_ViewBinding<T extends SignupCreditCardView> implements Unbinder {
  protected T target;

  private View viewSignupButton;

  public SignupCreditCardView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.signup_step2_title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.signup_button, "field 'signupButton' and method 'onSignUpClick'");
    target.signupButton = Utils.castView(view, R.id.signup_button, "field 'signupButton'", TextView.class);
    // The button is kept in its own field so unbind can still remove its listener after
    // target.signupButton is cleared.
    viewSignupButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSignUpClick(clicked);
      }
    });
    target.postalCode = Utils.findRequiredViewAsType(source, R.id.postal_code, "field 'postalCode'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.signupButton = null;
    target.postalCode = null;

    viewSignupButton.setOnClickListener(null);
    viewSignupButton = null;

    this.target = null;
  }
}
