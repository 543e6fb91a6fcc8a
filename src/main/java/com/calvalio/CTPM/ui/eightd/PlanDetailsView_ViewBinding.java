/*
 * Binds each annotated field of PlanDetailsView to its view under a source view, and attaches
 * debouncing click listeners to the buy button, the gift code button and both agreement checks.
 * Views that carry a listener are also kept in private fields, so unbind can detach the listeners
 * after nulling the target's fields. Calling unbind a second time throws IllegalStateException,
 * because the first call clears target.
 */
package com.calvalio.CTPM.ui.eightd;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanDetailsView_ViewBinding<T extends PlanDetailsView> implements Unbinder {
  /**
   * Cleared by unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * These four fields hold only the views that have click listeners, so unbind can remove those
   * listeners.
   */
  private View buyButtonView;

  private View giftCodeButtonView;

  private View oldEnoughCheckView;

  private View tutorCheckView;

  /**
   * Views are looked up in this order, and each lookup throws if its id is missing from source, so
   * a missing view stops binding partway through. The layout must therefore contain every bound
   * id.
   */
  public PlanDetailsView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title = Utils.findRequiredViewAsType(source, R.id.pbsc_plan_details_title, "field 'title'", TextView.class);
    // buyButton is cast to TextView, while giftCodeButton, oldEnoughCheck and tutorCheck are
    // stored as plain Views.
    view = Utils.findRequiredView(source, R.id.buy_button, "field 'buyButton' and method 'onClick'");
    target.buyButton = Utils.castView(view, R.id.buy_button, "field 'buyButton'", TextView.class);
    buyButtonView = view;
    // ButterKnife's debouncing listener lets a rapid double tap reach onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick();
      }
    });
    target.passName = Utils.findRequiredViewAsType(source, R.id.pbsc_details_pass_name, "field 'passName'", TextView.class);
    target.passCount = Utils.findRequiredViewAsType(source, R.id.pbsc_details_pass_count, "field 'passCount'", TextView.class);
    target.passPrice = Utils.findRequiredViewAsType(source, R.id.pbsc_details_pass_price, "field 'passPrice'", TextView.class);
    target.tax1Layout = Utils.findRequiredViewAsType(source, R.id.pbsc_price_taxline1, "field 'tax1Layout'", LinearLayout.class);
    target.tax1 = Utils.findRequiredViewAsType(source, R.id.pbsc_tax1, "field 'tax1'", TextView.class);
    target.tax1Name = Utils.findRequiredViewAsType(source, R.id.pbsc_tax1_name, "field 'tax1Name'", TextView.class);
    target.tax2Layout = Utils.findRequiredViewAsType(source, R.id.pbsc_price_taxline2, "field 'tax2Layout'", LinearLayout.class);
    target.tax2 = Utils.findRequiredViewAsType(source, R.id.pbsc_tax2, "field 'tax2'", TextView.class);
    target.tax2Name = Utils.findRequiredViewAsType(source, R.id.pbsc_tax2_name, "field 'tax2Name'", TextView.class);
    target.discountLayout = Utils.findRequiredViewAsType(source, R.id.pbsc_price_discount, "field 'discountLayout'", LinearLayout.class);
    target.discount = Utils.findRequiredViewAsType(source, R.id.pbsc_discount_amount, "field 'discount'", TextView.class);
    target.totalPrice = Utils.findRequiredViewAsType(source, R.id.pbsc_details_total_price, "field 'totalPrice'", TextView.class);
    // The gift code button needs no cast because its field is a plain View; the click goes to
    // onGiftCodeClick.
    view = Utils.findRequiredView(source, R.id.enter_gift_code_button, "field 'giftCodeButton' and method 'onGiftCodeClick'");
    target.giftCodeButton = view;
    giftCodeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onGiftCodeClick();
      }
    });
    target.giftCodeArrow = Utils.findRequiredViewAsType(source, R.id.gift_code_arrow, "field 'giftCodeArrow'", ImageView.class);
    target.oldEnough = Utils.findRequiredView(source, R.id.agreement_old_enough, "field 'oldEnough'");
    view = Utils.findRequiredView(source, R.id.agreement_old_enough_check, "field 'oldEnoughCheck' and method 'onAgreeClick'");
    target.oldEnoughCheck = view;
    oldEnoughCheckView = view;
    // Both agreement checks call onAgreeClick. castParam casts the clicked view to ImageView and
    // throws if it is another type, so these ids must be ImageViews in the layout.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAgreeClick(Utils.castParam(clicked, "doClick", 0, "onAgreeClick", 0, ImageView.class));
      }
    });
    target.oldEnoughText = Utils.findRequiredViewAsType(source, R.id.agreement_old_enough_text, "field 'oldEnoughText'", TextView.class);
    target.tutor = Utils.findRequiredView(source, R.id.agreement_tutor, "field 'tutor'");
    view = Utils.findRequiredView(source, R.id.agreement_tutor_check, "field 'tutorCheck' and method 'onAgreeClick'");
    target.tutorCheck = view;
    tutorCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAgreeClick(Utils.castParam(clicked, "doClick", 0, "onAgreeClick", 0, ImageView.class));
      }
    });
    target.tutorText = Utils.findRequiredViewAsType(source, R.id.agreement_tutor_text, "field 'tutorText'", TextView.class);
  }

  /**
   * Nulls every bound field, then removes the four click listeners, then drops target; after this
   * the binding cannot be reused.
   */
  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title = null;
    target.buyButton = null;
    target.passName = null;
    target.passCount = null;
    target.passPrice = null;
    target.tax1Layout = null;
    target.tax1 = null;
    target.tax1Name = null;
    target.tax2Layout = null;
    target.tax2 = null;
    target.tax2Name = null;
    target.discountLayout = null;
    target.discount = null;
    target.totalPrice = null;
    target.giftCodeButton = null;
    target.giftCodeArrow = null;
    target.oldEnough = null;
    target.oldEnoughCheck = null;
    target.oldEnoughText = null;
    target.tutor = null;
    target.tutorCheck = null;
    target.tutorText = null;

    // Removing the listeners stops later taps from calling into a target whose fields are now
    // null.
    buyButtonView.setOnClickListener(null);
    buyButtonView = null;
    giftCodeButtonView.setOnClickListener(null);
    giftCodeButtonView = null;
    oldEnoughCheckView.setOnClickListener(null);
    oldEnoughCheckView = null;
    tutorCheckView.setOnClickListener(null);
    tutorCheckView = null;

    this.target = null;
  }
}
