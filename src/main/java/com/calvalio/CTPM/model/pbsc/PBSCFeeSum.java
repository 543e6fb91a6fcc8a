/*
 * Holds a fee breakdown with cost, discount, subtotal, total and up to two taxes, built in one of
 * three ways: from flat JSON with dollar amounts and numbered tax keys, from a reply whose amounts
 * are integer cents and whose taxes come as an array, or as a carrier of API errors.
 * PlanPriceRepresentation reads these amounts and tax objects to build display strings.
 */
package com.calvalio.CTPM.model.pbsc;

import com.calvalio.CTPM.model.eightd.ApiErrors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.json.JSONArray;
import org.json.JSONObject;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class PBSCFeeSum {
    private double cost;
    private double discount;
    private double subtotal;
    private double total;
    private PlanTax planTax1;
    private PlanTax planTax2;

    private ApiErrors eightDErrors;

    /**
     * Error-only instance: all amounts stay 0 and both taxes stay null.
     */
    public PBSCFeeSum(ApiErrors apiErrors) {
        this.eightDErrors = apiErrors;
    }

    /**
     * Missing amount keys give NaN here because optDouble has no fallback; both taxes are always
     * non-null because parseTax supplies defaults.
     */
    public PBSCFeeSum(JSONObject object) {
        cost = object.optDouble("cost");
        discount = object.optDouble("discount");
        total = object.optDouble("total");
        subtotal = object.optDouble("subtotal");

        planTax1 = parseTax(1, object);
        planTax2 = parseTax(2, object);
    }

    public static PBSCFeeSum parse(JSONObject response) {
        PBSCFeeSum pbscFeeSum = new PBSCFeeSum();
        // Cents become dollars, so totalAmount 1250 gives 12.5; an absent key reads as 0.
        pbscFeeSum.cost = response.optInt("totalOriginalAmount") / 100.0;
        pbscFeeSum.discount = response.optInt("totalDiscount") / 100.0;
        pbscFeeSum.subtotal = response.optInt("totalTaxableAmount") / 100.0;
        pbscFeeSum.total = response.optInt("totalAmount") / 100.0;

        // Only the first two array entries are used; with fewer entries, the matching tax field
        // stays null.
        JSONArray tax = response.optJSONArray("taxes");
        if (tax != null) {
            if (tax.length() > 0) {
                String code = tax.optJSONObject(0).optString("code");
                double total = tax.optJSONObject(0).optInt("taxAmount") / 100.0;
                double rate = tax.optJSONObject(0).optDouble("rate");
                pbscFeeSum.planTax1 = new PlanTax(code, total, rate);
            }
            if (tax.length() > 1) {
                String code = tax.optJSONObject(1).optString("code");
                double total = tax.optJSONObject(1).optInt("taxAmount") / 100.0;
                double rate = tax.optJSONObject(1).optDouble("rate");
                pbscFeeSum.planTax2 = new PlanTax(code, total, rate);
            }
        }

        return pbscFeeSum;
    }

    /**
     * Reads the keys tax<index>Name, tax<index>Amount and tax<index>Percent, so index 2 reads
     * tax2Amount; absent keys give an empty name and zeros.
     */
    public PlanTax parseTax(int index, JSONObject feeObject) {
        String taxName = feeObject.optString("tax" + index + "Name", "");
        double taxTotal = feeObject.optDouble("tax" + index + "Amount", 0);
        double taxPercent = feeObject.optDouble("tax" + index + "Percent", 0);

        return new PlanTax(taxName, taxTotal, taxPercent);
    }
}
