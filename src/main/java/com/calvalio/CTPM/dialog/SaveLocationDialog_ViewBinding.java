/*
 * Binds the dialog's name field: the constructor finds the required location_name EditText in the
 * source view and assigns it to the target, and unbind nulls it again; a second unbind throws
 * IllegalStateException.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SaveLocationDialog_ViewBinding<T extends SaveLocationDialog> implements Unbinder {
  protected T target;

  public SaveLocationDialog_ViewBinding(T target, View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.location_name, "field 'name'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.name = null;

    this.target = null;
  }
}
