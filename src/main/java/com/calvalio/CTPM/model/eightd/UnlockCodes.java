/*
 * Reads the result of a rental request. PINs from accepted rentals are collected along with an
 * expiry time, and error lists from the other rentals become an ApiErrors. When neither appears,
 * an empty ApiErrors is attached, so callers can always ask for a message.
 */
package com.calvalio.CTPM.model.eightd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class UnlockCodes {
    private List<String> pins;
    private Date expire;
    private ApiErrors errors;

    /**
     * pins stays null here. The empty ApiErrors yields only the generic message.
     */
    public UnlockCodes() {
        errors = new ApiErrors();
    }

    public UnlockCodes(JSONObject obj) {
        pins = new ArrayList<>();
        expire = null;
        JSONArray rentals = obj.optJSONArray("rentals");
        if (rentals != null) {
            for (int i = 0; i < rentals.length(); i++) {
                JSONObject rental = rentals.optJSONObject(i);
                // A rental counts as accepted when its "result" equals "a", ignoring case.
                if (rental != null && "a".equalsIgnoreCase(rental.optString("result"))) {
                    JSONObject pin = rental.optJSONObject("rentalPin");
                    if (pin != null) {
                        pins.add(pin.optString("pin"));
                        // Each accepted PIN resets expire to now plus its duration, so the last
                        // one wins. A missing duration gives the current time.
                        expire = new Date(new Date().getTime() + pin.optLong("pinDurationMs", 0));
                    }
                } else if (rental != null && rental.has("errors")) {
                    JSONArray errors = rental.optJSONArray("errors");

                    if (errors != null && errors.length() > 0) {
                        // Each later non-empty errors array replaces the earlier one, so only the
                        // last is kept.
                        this.errors = new ApiErrors(errors);
                    }
                }
            }
        }

        // errors can still be non-null alongside pins when one rental failed and another
        // succeeded.
        if (pins.size() == 0 && errors == null) {
            errors = new ApiErrors();
        }
    }
}
