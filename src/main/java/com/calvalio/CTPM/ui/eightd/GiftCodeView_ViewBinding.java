/*
 * Ties GiftCodeView's annotated fields to views found under a source view and routes clicks on the
 * continue button to onContinueClick through a debouncing listener. unbind reverses this by
 * nulling the fields and detaching the listener. A second unbind throws because target is already
 * null.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class GiftCodeView_ViewBinding<T extends GiftCodeView> implements Unbinder {
  protected T target;

  /**
   * Kept separately so unbind can still detach the click listener after it has nulled the target's
   * fields.
   */
  private View giftCodeContinueView;

  public GiftCodeView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.giftCode = Utils.findRequiredView(source, R.id.pbsc_gift_code, "field 'giftCode'");
    // findRequiredView throws if the id is missing from source, and the description names both the
    // field and the method in the message.
    view = Utils.findRequiredView(source, R.id.gift_code_continue, "field 'giftCodeContinue' and method 'onContinueClick'");
    target.giftCodeContinue = Utils.castView(view, R.id.gift_code_continue, "field 'giftCodeContinue'", TextView.class);
    giftCodeContinueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onContinueClick();
      }
    });
    target.giftCodeText = Utils.findRequiredViewAsType(source, R.id.gift_code_text, "field 'giftCodeText'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.giftCode = null;
    target.giftCodeContinue = null;
    target.giftCodeText = null;

    giftCodeContinueView.setOnClickListener(null);
    giftCodeContinueView = null;

    this.target = null;
  }
}
