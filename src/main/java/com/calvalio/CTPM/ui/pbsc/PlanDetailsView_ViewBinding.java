/*
 * Connects a PlanDetailsView to the views of its inflated layout. The constructor looks up every
 * bound id under source, checks its type and assigns it to the matching field, and it sends clicks
 * on the terms and buy buttons to onClick. unbind() reverses this once by nulling the fields,
 * removing both click listeners and dropping the target; a second call throws.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class PlanDetailsView_ViewBinding<T extends PlanDetailsView> implements Unbinder {
    /**
     * Stays set from construction until unbind(), and its null value marks the bindings as
     * cleared.
     */
    protected T target;

    /**
     * Both button views are kept so unbind() can remove their listeners after the target's fields
     * are nulled.
     */
    private View termsButtonView;
    private View buyButtonView;

    public PlanDetailsView_ViewBinding(final T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is absent from source or its view is not a
        // TextView; the quoted name only labels that error.
        target.title = Utils.findRequiredViewAsType(source, R.id.pbsc_plan_details_title, "field 'title'", TextView.class);
        target.agreement = Utils.findRequiredViewAsType(source, R.id.plan_agreement, "field 'agreement'", TextView.class);
        // The terms view is looked up once, then both stored as the field and wired to onClick, so
        // field and listener refer to the same view.
        termsButtonView = Utils.findRequiredView(source, R.id.terms_button, "field 'terms' and method 'onClick'");
        target.terms = Utils.castView(termsButtonView, R.id.terms_button, "field 'terms'", TextView.class);
        ((View) termsButtonView).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The clicked view is passed on, which lets onClick tell the terms button from the
                // buy button by id.
                target.onClick(p0);
            }
        });
        target.disclaimer = Utils.findRequiredViewAsType(source, R.id.plan_disclaimer, "field 'disclaimer'", TextView.class);
        buyButtonView = Utils.findRequiredView(source, R.id.buy_button, "field 'buyButton' and method 'onClick'");
        target.buyButton = Utils.castView(buyButtonView, R.id.buy_button, "field 'buyButton'", TextView.class);
        ((View) buyButtonView).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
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
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind() fails here because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.agreement = null;
        target.terms = null;
        target.disclaimer = null;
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

        // Listeners are removed so the views no longer call into the target after unbinding.
        termsButtonView.setOnClickListener(null);
        termsButtonView = null;
        buyButtonView.setOnClickListener(null);
        buyButtonView = null;

        this.target = null;
    }
}
