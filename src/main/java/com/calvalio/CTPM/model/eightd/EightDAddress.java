/*
 * Drives an address form: it tints the fields with one color, fills the country and region
 * spinners, checks field lengths and writes the values as a JSONObject. One constructor wraps a
 * lone postal-code field and sets type to POSTAL_CODE. The other binds the full form through
 * ButterKnife and leaves type null until setType. The type string decides which fields validate
 * and toJson use: "complete" uses all of them, "none" makes toJson return null, and any other
 * value uses only the postal code. toJson and country selection index countries by spinner
 * position, so setCountries must come first.
 */
package com.calvalio.CTPM.model.eightd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

@Getter
@ToString
@EqualsAndHashCode
public class EightDAddress implements View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener {
    @BindView(R.id.street_number)
    protected EditText number;
    @BindView(R.id.street)
    protected EditText street;
    @BindView(R.id.city)
    protected EditText city;
    @BindView(R.id.state_choice)
    protected Spinner stateChoice;
    @BindView(R.id.state_text)
    protected EditText stateText;
    @BindView(R.id.country_choice)
    protected Spinner countryChoice;
    @BindView(R.id.postal_code)
    protected EditText postalCode;

    /**
     * Kept in the same order as the country spinner entries, so a spinner position indexes this
     * list.
     */
    private List<EightDCountry> countries;
    private final int color;
    @Setter
    private String type;

    /**
     * Only postalCode is set here; every other view field stays null.
     */
    public EightDAddress(EditText postalCodeEntry, int color) {
        this.postalCode = postalCodeEntry;
        this.color = color;
        type = "POSTAL_CODE";

        ColorStateList colorStateList = PBSCSignup.createColorStateList(postalCodeEntry.getContext(), color);
        ViewCompat.setBackgroundTintList(postalCode, colorStateList);
        postalCode.setOnFocusChangeListener(this);
    }

    public EightDAddress(View view, final int color) {
        // Binding has to come first because applyColorStates and the adapter setup read the bound
        // fields.
        ButterKnife.bind(this, view);
        this.color = color;

        applyColorStates(view.getContext());

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner_item);
        countryAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        countryChoice.setAdapter(countryAdapter);
        // Each country selection rebuilds the state list through onItemSelected.
        countryChoice.setOnItemSelectedListener(this);

        ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(view.getContext(), R.layout.spinner_item);
        stateAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        stateChoice.setAdapter(stateAdapter);
    }

    /**
     * The spinners are only tinted; only the EditTexts get the focus listener.
     */
    private void applyColorStates(Context context) {
        ColorStateList colorStateList = PBSCSignup.createColorStateList(context, color);
        ViewCompat.setBackgroundTintList(number, colorStateList);
        number.setOnFocusChangeListener(this);

        ViewCompat.setBackgroundTintList(street, colorStateList);
        street.setOnFocusChangeListener(this);

        ViewCompat.setBackgroundTintList(city, colorStateList);
        city.setOnFocusChangeListener(this);

        ViewCompat.setBackgroundTintList(stateText, colorStateList);
        stateText.setOnFocusChangeListener(this);

        ViewCompat.setBackgroundTintList(stateChoice, colorStateList);
        ViewCompat.setBackgroundTintList(countryChoice, colorStateList);

        ViewCompat.setBackgroundTintList(postalCode, colorStateList);
        postalCode.setOnFocusChangeListener(this);
    }

    public void copyFrom(EightDAddress eightDAddress) {
        if (eightDAddress != null) {
            number.setText(eightDAddress.number.getText());
            street.setText(eightDAddress.street.getText());
            city.setText(eightDAddress.city.getText());
            stateText.setText(eightDAddress.stateText.getText());
            postalCode.setText(eightDAddress.postalCode.getText());

            EightDCountry eightDCountry = null;
            // The country is matched by display name. The region search below runs only when a
            // country matched, since regions come from that country.
            String country = (String) eightDAddress.getCountryChoice().getSelectedItem();
            if (country != null && countries != null) {
                for (int i = 0; i < countries.size(); ++i) {
                    if (countries.get(i).getName().equals(country)) {
                        countryChoice.setSelection(i);
                        eightDCountry = countries.get(i);
                        break;
                    }
                }
            }

            String state = (String) eightDAddress.getStateChoice().getSelectedItem();
            if (state != null && eightDCountry != null) {
                for (int i = 0; i < eightDCountry.getRegions().size(); ++i) {
                    // Each region pair holds a code in first and a display name in second;
                    // matching uses the display name.
                    if (eightDCountry.getRegions().get(i).second.equals(state)) {
                        stateChoice.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    public void clear() {
        number.setText(null);
        street.setText(null);
        city.setText(null);
        stateText.setText(null);
        stateChoice.setSelection(0);
        countryChoice.setSelection(0);
        postalCode.setText(null);
    }

    public void setCountries(List<EightDCountry> countries) {
        this.countries = countries;

        // Appends names without clearing existing entries. Positions line up with the list only if
        // the adapter started empty.
        for (EightDCountry country : countries) {
            ((ArrayAdapter<String>) countryChoice.getAdapter()).add(country.getName());
        }

        // Leaves the first country selected.
        countryChoice.setSelection(0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ArrayAdapter<String> stateAdapter = (ArrayAdapter<String>) stateChoice.getAdapter();
        stateAdapter.clear();

        // position indexes countries. A country whose regions are null gets the free-text state
        // field instead of the spinner.
        EightDCountry country = countries.get(position);
        if (country.getRegions() != null) {
            stateChoice.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.GONE);
            for (Pair<String, String> pair : country.getRegions()) {
                stateAdapter.add(pair.second);
            }
        } else {
            stateChoice.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public boolean validate() {
        boolean isValid;
        // Checks run in order: number, street, city, state, postal code. Each check tints its
        // field; the first failure takes focus and returns false.
        if ("complete".equalsIgnoreCase(type)) {
            isValid = number.getText().length() > 0 && number.getText().length() <= 10;
            PBSCSignup.applyValidTint(number, isValid, color);
            if (!isValid) {
                number.requestFocus();
                return false;
            }

            isValid = street.getText().length() > 0 && street.getText().length() <= 64;
            PBSCSignup.applyValidTint(street, isValid, color);
            if (!isValid) {
                street.requestFocus();
                return false;
            }

            isValid = city.getText().length() > 0 && city.getText().length() <= 64;
            PBSCSignup.applyValidTint(city, isValid, color);
            if (!isValid) {
                city.requestFocus();
                return false;
            }

            // The state check passes whenever the spinner has any entries, whatever the text field
            // holds.
            isValid = stateChoice.getAdapter().getCount() > 0 || stateText.getText().length() > 0;
            PBSCSignup.applyValidTint(stateText, isValid, color);
            if (!isValid) {
                stateText.requestFocus();
                return false;
            }
        }

        // The postal code must be 1–24 characters for every type.
        isValid = postalCode.getText().length() > 0 && postalCode.getText().length() <= 24;
        PBSCSignup.applyValidTint(postalCode, isValid, color);
        if (!isValid) {
            postalCode.requestFocus();
            return false;
        }

        return true;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = null;

        // For "none" no fields are written and null is returned.
        if ("none".equalsIgnoreCase(type)) {
            return result;
        } else {
            result = new JSONObject();
        }

        if ("complete".equalsIgnoreCase(type)) {
            // The country comes from the spinner position, and the region code sent is the pair's
            // first value, not the shown name.
            EightDCountry country = countries.get(countryChoice.getSelectedItemPosition());
            result.put("houseNumber", number.getText().toString().trim());
            result.put("street", street.getText().toString().trim());
            result.put("city", city.getText().toString().trim());
            result.put("country", country.getCode());

            if (country.getRegions() != null) {
                String regionCode = country.getRegions().get(stateChoice.getSelectedItemPosition()).first;
                result.put("countryRegion", regionCode);
            } else {
                result.put("countryRegion", stateText.getText().toString().trim());
            }
        }

        // Added for every type except "none".
        result.put("postalCode", postalCode.getText().toString().trim());
        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When a field loses focus, an empty EditText gets the invalid tint. Gaining focus always
        // restores the valid tint.
        if (!hasFocus) {
            if (v instanceof EditText) {
                EditText editText = (EditText) v;
                PBSCSignup.applyValidTint(v, editText.getText().length() > 0, color);
            }
        } else {
            PBSCSignup.applyValidTint(v, true, color);
        }
    }

    public void disableFields() {
        number.setEnabled(false);
        street.setEnabled(false);
        city.setEnabled(false);
        stateChoice.setEnabled(false);
        stateText.setEnabled(false);
        countryChoice.setEnabled(false);
        postalCode.setEnabled(false);
    }

    public void enableFields() {
        number.setEnabled(true);
        street.setEnabled(true);
        city.setEnabled(true);
        stateChoice.setEnabled(true);
        stateText.setEnabled(true);
        countryChoice.setEnabled(true);
        postalCode.setEnabled(true);
    }
}
