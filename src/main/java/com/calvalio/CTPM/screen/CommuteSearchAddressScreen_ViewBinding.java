/*
 * Binds the six view fields of a CommuteSearchAddressScreen after the base binding has set the
 * banner. Each of these views is required, so a missing or wrongly typed view makes binding throw.
 * On unbind the target is kept in a local because the base unbind sets it to null, then each field
 * is cleared; a second unbind throws from the base.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RippleView;

public class CommuteSearchAddressScreen_ViewBinding<T extends CommuteSearchAddressScreen> extends BaseMapScreen_ViewBinding<T> {
    public CommuteSearchAddressScreen_ViewBinding(T target, View source) {
        super(target, source);

        target.backRipple = Utils.findRequiredViewAsType(source, R.id.back_ripple, "field 'backRipple'", RippleView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.address_recycler, "field 'recyclerView'", RecyclerView.class);
        target.addressText = Utils.findRequiredViewAsType(source, R.id.address_text, "field 'addressText'", EditText.class);
        target.clearRipple = Utils.findRequiredViewAsType(source, R.id.clear_ripple, "field 'clearRipple'", RippleView.class);
        target.typeImage = Utils.findRequiredViewAsType(source, R.id.type_image, "field 'typeImage'", ImageView.class);
        target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        super.unbind();

        target.backRipple = null;
        target.recyclerView = null;
        target.addressText = null;
        target.clearRipple = null;
        target.typeImage = null;
        target.loading = null;
    }
}
