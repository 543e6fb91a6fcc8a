/*
 * Butter Knife binding for GiftCodeView. The constructor assigns the container, the continue
 * button and the text field to the target, and routes continue clicks to onContinueClick through a
 * debouncing listener. unbind nulls those fields and detaches the listener, and it must be called
 * only once.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class GiftCodeView_ViewBinding<T extends GiftCodeView> implements Unbinder {
  protected T target;

  private View clickView;

  public GiftCodeView_ViewBinding(final T target, View source) {
    this.target = target;

    // giftCode is bound as a plain View, with no type cast.
    target.giftCode = Utils.findRequiredView(source, R.id.pbsc_gift_code, "field 'giftCode'");
    View clickView;
    clickView = Utils.findRequiredView(source, R.id.gift_code_continue, "field 'giftCodeContinue' and method 'onContinueClick'");
    target.giftCodeContinue = Utils.castView(clickView, R.id.gift_code_continue, "field 'giftCodeContinue'", TextView.class);
    this.clickView = clickView;
    clickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueClick();
      }
    });
    target.giftCodeText = Utils.findRequiredViewAsType(source, R.id.gift_code_text, "field 'giftCodeText'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end of unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.giftCode = null;
    target.giftCodeContinue = null;
    target.giftCodeText = null;

    // Removing the listener stops later clicks from reaching the unbound target.
    clickView.setOnClickListener(null);
    clickView = null;

    this.target = null;
  }
}
