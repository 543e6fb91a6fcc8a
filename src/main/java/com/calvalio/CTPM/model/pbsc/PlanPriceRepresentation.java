/*
 * Turns a plan and its fee sum into display strings for price, taxes, discount, total and hold
 * amount, each formatted as currency with at least two decimals and a dollar sign.
 */
package com.calvalio.CTPM.model.pbsc;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class PlanPriceRepresentation {
    private String planPrice;
    private String taxAmount1;
    private String taxAmount2;
    private String discount;
    private String total;
    private String holdAmount;

    public PlanPriceRepresentation(Plan plan, PBSCFeeSum feeSum, int maxBikes) {
        NumberFormat currencyInstance = NumberFormat.getCurrencyInstance();
        currencyInstance.setMinimumFractionDigits(2);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Only the currency symbol is overridden, the other symbols come from the default locale,
        // and the override applies only when the formatter is a DecimalFormat.
        symbols.setCurrencySymbol("$");
        if (currencyInstance instanceof DecimalFormat) {
            ((DecimalFormat) currencyInstance).setDecimalSeparatorAlwaysShown(false);
            ((DecimalFormat) currencyInstance).setDecimalFormatSymbols(symbols);
        }
        this.planPrice = currencyInstance.format(feeSum.getCost());
        // Tax strings stay null when the fee sum lacks that tax, as when its taxes array had fewer
        // than two entries.
        if (feeSum.getPlanTax1() != null)
            this.taxAmount1 = currencyInstance.format(feeSum.getPlanTax1().getAmount());
        if (feeSum.getPlanTax2() != null)
            this.taxAmount2 = currencyInstance.format(feeSum.getPlanTax2().getAmount());

        this.total = currencyInstance.format(feeSum.getTotal());
        this.discount = currencyInstance.format(feeSum.getDiscount());

        // With multiplying on, a hold of 50 and maxBikes 3 shows as $150.00, otherwise $50.00; the
        // maxBikes argument is used, not the plan's own field.
        if (plan.isMultiplyHoldAmount())
            this.holdAmount = currencyInstance.format(plan.getHoldAmount() * maxBikes);
        else
            this.holdAmount = currencyInstance.format(plan.getHoldAmount());
    }
}
