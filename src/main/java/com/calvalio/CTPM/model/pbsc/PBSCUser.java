/*
 * Serializable account holder read from JSON: id, first and last name, and a nested plan parsed
 * through Plan when present.
 */
package com.calvalio.CTPM.model.pbsc;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.json.JSONObject;

@Data
@NoArgsConstructor
public class PBSCUser implements Serializable {
    private static final long serialVersionUID = 1643474719883507114L;

    private int id;
    private String firstName;
    private String lastName;
    private Plan plan;

    public PBSCUser(JSONObject object) {
        id = object.optInt("id");
        firstName = object.optString("firstName");
        lastName = object.optString("lastName");
        JSONObject planObject = object.optJSONObject("plan");
        // Without a plan object, plan stays null.
        if (planObject != null) {
            plan = new Plan(planObject);
        }
    }

    public String getFullName() {
        // Names missing from JSON read as empty strings, giving a single space; null names set
        // through setters print as "null".
        return firstName + " " + lastName;
    }
}
