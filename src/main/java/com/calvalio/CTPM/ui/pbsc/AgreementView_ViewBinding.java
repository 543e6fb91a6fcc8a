/*
 * Butter Knife binding for AgreementView. The constructor looks up the two views in source, stores
 * them in the target's fields and routes clicks on the agree button to onAgreeClick through a
 * debouncing listener. unbind clears those fields and the listener and may run only once.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class AgreementView_ViewBinding<T extends AgreementView> implements Unbinder {
  protected T target;

  private View clickView;

  public AgreementView_ViewBinding(final T target, View source) {
    this.target = target;

    target.agreement = Utils.findRequiredViewAsType(source, R.id.plan_full_agreement_text_view, "field 'agreement'", TextView.class);
    View clickView;
    clickView = Utils.findRequiredView(source, R.id.i_agree_button, "field 'agreeButton' and method 'onAgreeClick'");
    target.agreeButton = Utils.castView(clickView, R.id.i_agree_button, "field 'agreeButton'", TextView.class);
    this.clickView = clickView;
    clickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgreeClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so a second call lands here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.agreement = null;
    target.agreeButton = null;

    clickView.setOnClickListener(null);
    clickView = null;

    this.target = null;
  }
}
