/*
 * Holds a member account read from JSON. It accepts either the member-prefixed key names or the
 * shorter ones, and it builds the current subscription as a Plan when one is present. It is
 * Serializable and gets accessors from Lombok.
 */
package com.calvalio.CTPM.model.eightd;

import java.io.Serializable;

import org.json.JSONObject;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class EightDUser implements Serializable {
    private static final long serialVersionUID = -4061345599325993840L;

    private String id;
    private String type;
    private String status;
    private String firstName;
    private String lastName;
    private boolean needsFirstKey;
    private boolean shippingAddress;
    private Plan plan;

    public EightDUser(JSONObject obj) {
        // The member-prefixed key wins. The short key is read only as its fallback, and both
        // absent gives an empty string.
        id = obj.optString("memberId", obj.optString("id"));
        type = obj.optString("memberType", obj.optString("type"));
        status = obj.optString("accountStatus", obj.optString("status"));
        firstName = obj.optString("firstName");
        lastName = obj.optString("lastName");
        needsFirstKey = obj.optBoolean("needsFirstKey");
        // plan stays null unless "currentSubscription" is a JSON object.
        if (obj.optJSONObject("currentSubscription") != null) {
            plan = new Plan(obj.optJSONObject("currentSubscription"));
        }

        // The JSON form never sets this flag, so only a setter can make hasShippingAddress true.
        shippingAddress = false;
    }

    /**
     * An empty part still keeps the space, so a blank last name yields "Ann ".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public boolean hasShippingAddress() {
        return shippingAddress;
    }
}
