/*
 * Holds one country read from JSON: its code, name, whether a postal code is required, and an
 * optional list of (code, name) region pairs.
 */
package com.calvalio.CTPM.model.eightd;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class EightDCountry {
    private String code;
    private String name;
    private boolean postalCodeMandatory;
    private List<Pair<String, String>> states;

    /**
     * This exposes the same list as the states field.
     */
    public List<Pair<String, String>> getRegions() { return states; }

    /**
     * states stays null when "regions" is absent or not an array. Region entries that are not
     * objects are skipped.
     */
    public EightDCountry(JSONObject obj) {
        code = obj.optString("code");
        name = obj.optString("name");
        postalCodeMandatory = obj.optBoolean("mandatoryPostalCode");
        JSONArray arr = obj.optJSONArray("regions");
        if (arr != null) {
            states = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) {
                    states.add(new Pair<>(item.optString("code"), item.optString("name")));
                }
            }
        }
    }
}
