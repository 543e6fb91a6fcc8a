/*
 * Connects an EightDAddress to its layout. The constructor looks up the seven views by id and
 * stores each in the matching protected field, and unbind sets those fields back to null.
 */
package com.calvalio.CTPM.model.eightd;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class EightDAddress_ViewBinding<T extends EightDAddress> implements Unbinder {
    protected T target;

    public EightDAddress_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or the view has another type, and the quoted
        // field name goes into that error.
        target.number = Utils.findRequiredViewAsType(source, R.id.street_number, "field 'number'", EditText.class);
        target.street = Utils.findRequiredViewAsType(source, R.id.street, "field 'street'", EditText.class);
        target.city = Utils.findRequiredViewAsType(source, R.id.city, "field 'city'", EditText.class);
        target.stateChoice = Utils.findRequiredViewAsType(source, R.id.state_choice, "field 'stateChoice'", Spinner.class);
        target.stateText = Utils.findRequiredViewAsType(source, R.id.state_text, "field 'stateText'", EditText.class);
        target.countryChoice = Utils.findRequiredViewAsType(source, R.id.country_choice, "field 'countryChoice'", Spinner.class);
        target.postalCode = Utils.findRequiredViewAsType(source, R.id.postal_code, "field 'postalCode'", EditText.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.number = null;
        target.street = null;
        target.city = null;
        target.stateChoice = null;
        target.stateText = null;
        target.countryChoice = null;
        target.postalCode = null;

        // Clearing target makes any later unbind call fail the check above.
        this.target = null;
    }
}
