/*
 * Binds the code text field of an unlock code page holder to its view by id, and clears it on
 * unbind. Unbind throws if it is called again after the binding was cleared.
 */
package com.calvalio.CTPM.adapter.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class UnlockCodesAdapter$ViewHolder_ViewBinding<T extends UnlockCodesAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public UnlockCodesAdapter$ViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The required lookup fails with a message naming field 'code' if the view is missing.
    target.code = Utils.findRequiredViewAsType(source, R.id.pbsc_unlock_code_slide_text, "field 'code'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.code = null;

    this.target = null;
  }
}
