/*
 * Connects the login dialog's views. The constructor finds five required views in the source view,
 * assigns them to the target's fields, and gives the forgot-password view a debouncing click
 * listener that calls onLostPasswordClick. The view is also kept here, so after unbind nulls the
 * fields it can still detach that listener; a second unbind throws IllegalStateException.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SharingServiceLoginDialog_ViewBinding<T extends SharingServiceLoginDialog> implements Unbinder {
  protected T target;

  /**
   * Kept separately so unbind can remove the listener even after target.lostPassword has been
   * nulled.
   */
  private View forgotPasswordView;

  public SharingServiceLoginDialog_ViewBinding(final T target, View source) {
    this.target = target;

    target.logo = Utils.findRequiredViewAsType(source, R.id.login_logo, "field 'logo'", ImageView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.login_message, "field 'message'", TextView.class);
    target.user = Utils.findRequiredViewAsType(source, R.id.login_username, "field 'user'", EditText.class);
    target.pass = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'pass'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.login_forgot_password, "field 'lostPassword' and method 'onLostPasswordClick'");
    target.lostPassword = Utils.castView(view, R.id.login_forgot_password, "field 'lostPassword'", TextView.class);
    forgotPasswordView = view;
    // The debouncing listener ignores repeated taps in quick succession, so a double tap posts a
    // single web view event.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLostPasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.logo = null;
    target.message = null;
    target.user = null;
    target.pass = null;
    target.lostPassword = null;

    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;

    this.target = null;
  }
}
