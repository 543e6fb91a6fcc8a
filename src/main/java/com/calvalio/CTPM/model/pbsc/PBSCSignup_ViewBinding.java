/*
 * Butterknife binder that fills the signup screen's input fields from a view tree and clears them
 * again on unbind. The constructor looks up each view by id and assigns it straight into the
 * target's fields, so those fields must be reachable from this package. unbind nulls every field
 * and may run only once per binder.
 */
package com.calvalio.CTPM.model.pbsc;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.FixedCursorEditText;

public class PBSCSignup_ViewBinding<T extends PBSCSignup> implements Unbinder {
  protected T target;

  /**
   * Required lookups throw when the id is absent from source; zip, birthday and gender use
   * optional lookups and stay null when their view is missing, so code reading them must check for
   * null.
   */
  public PBSCSignup_ViewBinding(T target, View source) {
    this.target = target;

    target.firstName = Utils.findRequiredViewAsType(source, R.id.signup_first_name, "field 'firstName'", EditText.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.signup_last_name, "field 'lastName'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.signup_password, "field 'password'", EditText.class);
    target.phone = Utils.findRequiredViewAsType(source, R.id.signup_phone, "field 'phone'", EditText.class);
    target.zip = Utils.findOptionalViewAsType(source, R.id.signup_zip, "field 'zip'", EditText.class);
    target.email = Utils.findRequiredViewAsType(source, R.id.signup_email, "field 'email'", EditText.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.signup_username, "field 'username'", EditText.class);
    target.cardName = Utils.findRequiredViewAsType(source, R.id.signup_name, "field 'cardName'", EditText.class);
    target.cardNumber = Utils.findRequiredViewAsType(source, R.id.signup_card_number, "field 'cardNumber'", EditText.class);
    // The expiry view must really be a FixedCursorEditText in the layout for this typed lookup to
    // succeed.
    target.expires = Utils.findRequiredViewAsType(source, R.id.signup_expires, "field 'expires'", FixedCursorEditText.class);
    target.cvv = Utils.findRequiredViewAsType(source, R.id.signup_cvv, "field 'cvv'", EditText.class);
    target.birthday = Utils.findOptionalViewAsType(source, R.id.birthday, "field 'birthday'", EditText.class);
    target.gender = Utils.findOptionalViewAsType(source, R.id.gender, "field 'gender'", Spinner.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because target was set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.firstName = null;
    target.lastName = null;
    target.password = null;
    target.phone = null;
    target.zip = null;
    target.email = null;
    target.username = null;
    target.cardName = null;
    target.cardNumber = null;
    target.expires = null;
    target.cvv = null;
    target.birthday = null;
    target.gender = null;

    this.target = null;
  }
}
