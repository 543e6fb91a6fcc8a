/*
 * Builds a subscription plan from JSON on top of the base plan's fields, such as id, name, end
 * time, bike count and price. It adds status, payment strategy, first-key and shipping flags, and
 * the minimum delay between rentals. ApiErrors reads that delay to word the wait-time message.
 */
package com.calvalio.CTPM.model.eightd;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class Plan extends com.calvalio.CTPM.model.pbsc.Plan {
    private static final long serialVersionUID = -7782945315287025432L;

    private String status;
    private String paymentStrategy;
    private boolean firstBikeKeyFree;
    private boolean requireShipping;
    private int delayBetweenRentals;

    public Plan(JSONObject obj) {
        id = obj.optString("id");
        // A nested "type" object supplies the name when present. Otherwise the top-level "name" is
        // used.
        JSONObject type = obj.optJSONObject("type");
        if (type != null) {
            name = type.optString("name");
        } else {
            name = obj.optString("name");
        }

        status = obj.optString("status");
        // -1 marks a missing end date, so endTime stays unset rather than becoming the epoch.
        long endMs = obj.optLong("endDateMs", -1);
        if (endMs != -1) {
            endTime = new Date(endMs);
        }

        // "numberOfConcurrentBikes" is preferred, then "maximumNumberOfConcurrentBikes", then 1.
        maxBikes = obj.optInt("numberOfConcurrentBikes", obj.optInt("maximumNumberOfConcurrentBikes", 1));
        JSONArray configs = obj.optJSONArray("configurations");
        if (configs != null && configs.length() > 0) {
            // Only the first configuration is read. The price arrives in hundredths, so 1500
            // becomes 15.0, and a missing price stays NaN.
            price = configs.optJSONObject(0).optDouble("price") / 100;
            paymentStrategy = configs.optJSONObject(0).optString("paymentStrategy", "o");
        }

        firstBikeKeyFree = obj.optBoolean("firstBikeKeyFree");

        JSONArray required = obj.optJSONArray("requiredMemberFields");
        if (required != null) {
            for (int i = 0; i < required.length(); i++) {
                // The match ignores case. Any matching entry sets the flag, and it is never
                // cleared.
                if ("shippingAddress".equalsIgnoreCase(required.optString(i))) {
                    requireShipping = true;
                }
            }
        }
        // This value is in milliseconds, and 0 when absent. ApiErrors shows 0 as a default of 3
        // minutes.
        delayBetweenRentals = obj.optInt("minimumDelayBetweenRentalsMs", 0);
    }
}
