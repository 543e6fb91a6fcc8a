/*
 * Serializable purchase plan, built either from explicit values or from a JSON plan object, whose
 * equality and hash depend only on id. The JSON path turns the numeric planId into a string,
 * normalizes the multiply-hold flag, and converts the server's end time into a Date adjusted by
 * PbscAccessService.serverTimeOffset. PlanPriceRepresentation later uses holdAmount and the flag
 * to price holds.
 */
package com.calvalio.CTPM.model.pbsc;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.json.JSONObject;

import com.calvalio.CTPM.data.pbsc.PbscAccessService;

@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "id")
public class Plan implements Serializable {
    private static final long serialVersionUID = 10337276551766888L;

    protected String id;
    protected String name;
    protected double price;
    protected double holdAmount;
    protected int agreementId;
    protected String agreement;
    protected double amount;
    protected Date endTime;
    protected int maxBikes;
    protected boolean multiplyHoldAmount;

    private boolean isCurrent;

    /**
     * Leaves holdAmount, amount, endTime and the flag at their defaults, and maxBikes at 0 rather
     * than the 1 the JSON path uses.
     */
    public Plan(int planId, String name, double price, int agreementId, String agreement) {
        this.id = String.valueOf(planId);
        this.name = name;
        this.price = price;
        this.agreementId = agreementId;
        this.agreement = agreement;
    }

    public Plan(JSONObject object) {
        // A missing planId becomes the string "0".
        id = String.valueOf(object.optInt("planId"));
        name = object.optString("planName");
        holdAmount = object.optDouble("holdAmt");
        price = object.optDouble("cost");
        agreementId = object.optInt("agreementId");
        agreement = object.optString("summary");
        amount = object.optDouble("total");
        // Defaults to one bike when the key is absent.
        maxBikes = object.optInt("maxBikes", 1);

        String strEndDate = object.optString("endTime", null);
        String strMultiplyHold = object.optString("multiplyHoldAmt", null);
        // A present value sets the flag only when its string form equals "Y"; the optBoolean
        // branch runs only when the string lookup returns null.
        if (strMultiplyHold == null) {
            multiplyHoldAmount = object.optBoolean("multiplyHoldAmt");
        } else {
            multiplyHoldAmount = "Y".equals(strMultiplyHold);
        }

        if (strEndDate != null) {
            try {
                // Drops fractional seconds, so a value shaped like "yyyy-MM-dd HH:mm:ss.SSS" is
                // cut before the dot and matches the pattern below.
                int dotIndex = strEndDate.indexOf(".");
                if (dotIndex != -1) {
                    strEndDate = strEndDate.substring(0, dotIndex);
                }
                // A new formatter per call avoids sharing SimpleDateFormat, which is not
                // thread-safe, and parsing in UTC keeps the result independent of the device's
                // zone.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Shift the server's UTC time by the known server clock offset
                endTime = new Date(dateFormat.parse(strEndDate).getTime() - PbscAccessService.serverTimeOffset);
            } catch (ParseException e) {
                // On a parse failure endTime stays null.
                e.printStackTrace();
            }
        }
    }

    public String getTitle() {
        // The price is appended as a raw double, so a price of 5 shows as "5.0".
        return this.name + ": " + this.price;
    }
}
