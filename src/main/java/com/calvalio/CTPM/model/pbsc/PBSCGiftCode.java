/*
 * Parses a gift-code check reply into amount, message, validity, status code, plan id and
 * redemption number; only the redemption number can be changed after construction.
 */
package com.calvalio.CTPM.model.pbsc;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONObject;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class PBSCGiftCode {
    private double amount;
    private String message;
    private boolean valid;
    private int statusCode;
    private String planId;
    @Setter
    private String redemptionNo;

    public PBSCGiftCode(JSONObject object) {
        amount = object.optDouble("planName");
        message = object.optString("message");
        valid = object.optBoolean("isvalid");
        statusCode = object.optInt("statuscode");
        // A missing planid becomes the string "0".
        planId = String.valueOf(object.optInt("planid"));
        // amount takes its final value from total, since this assignment replaces the one above.
        amount = object.optDouble("total");
        redemptionNo = object.optString("redemptionNo");
    }
}
